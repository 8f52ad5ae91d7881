/*
 * Writes the outcome of a practice run to the local exam database in the background: the favorite
 * state of one chosen question, qualifying questions into the mistake table, and a practice
 * record. syncQuestions first sorts questions into lists to mark deleted, to insert as favorites
 * and to insert as mistakes. It then performs those writes in that order and returns whether a
 * practice record was added.
 */
package com.obdera.chinaacc.ebook.exam.sync;

import android.os.AsyncTask;
import android.os.Bundle;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.faq.ExamDbHelper;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.service.ExamDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏提交数据库
 */
public class FavSyncTask extends AsyncTask<List<MemberQuestion>, Integer, Boolean> {
	/**
	 * 练习记录参数
	 */
	private Bundle params;
	/**
	 * 需要同步的题的位置
	 */
	private int position;
	/**
	 * 考试dbservice
	 */
	private ExamDataService dataService;
	/**
	 * 是否要同步错题
	 */
	private boolean syncMistakes;

	@Override
	protected Boolean doInBackground(List<MemberQuestion>... questions) {
		return syncQuestions(questions);
	}

	/**
	 * position selects the one question whose favorite state is synced, or -1 to skip that step.
	 * syncMistakes gates both the mistake table and the practice record; when it is true, params
	 * must hold the ebookID, chapterID, sectionID, paperID and questionID keys.
	 */
	public FavSyncTask(boolean syncMistakes, Bundle params, int position) {
		this.syncMistakes = syncMistakes;
		this.params = params;
		this.position = position;
	}

	/**
	 * 同步到本地数据库
	 */
	protected Boolean syncQuestions(List<MemberQuestion>... items) {
		boolean recordInserted = false;
		if (null == items || null == items[0]) {
			return false;
		}
		ExamDbHelper helper = new ExamDbHelper();
		dataService = new ExamDataService();
		List<MemberQuestion> questions = items[0];
		List<MemberQuestion> syncFavs = new ArrayList<MemberQuestion>();
		List<MemberQuestion> delSyncFavs = new ArrayList<MemberQuestion>();
		// 获得设置中相关信息,例如错题本
		AppPreferences prefs = AppPreferences.getInstance();
		boolean autoCollectMistake = prefs.isAutoCollectMistake();

		List<MemberQuestion> mistakes = null;
		if (autoCollectMistake) {
			mistakes = new ArrayList<MemberQuestion>();
		}

		// 题目记在做题页面的用户下(未登录时为 "0"), 查找与写入都用它
		String accountId = questions.get(0).getUid();
		if (position != -1) {// 对该收藏题进行本地同步
			MemberQuestion memquestion = questions.get(position);
			// A question already in the favorite table is queued for insertion when isFav and
			// isDelete are both true, and is marked deleted otherwise. A question not yet in the
			// table is inserted only if isFav.
			if (helper.hasQuestion(accountId, memquestion.getQuestionID(), "QZ_MEMBER_FAV_QUES")) {
				if (memquestion.isFav()
						&& memquestion.isDelete()) {
					syncFavs.add(memquestion);
				} else {
					delSyncFavs.add(memquestion);
				}
			}
			if (!helper.hasQuestion(accountId, memquestion.getQuestionID(), "QZ_MEMBER_FAV_QUES") && memquestion.isFav()) {
				syncFavs.add(memquestion);
			}
		}

		if (autoCollectMistake && syncMistakes) {
			// 对错题本表进行更新操作
			for (MemberQuestion question : questions) {
				// Only questions whose checkAnswerStatus() returns 4 are saved through dataService
				// and considered for the mistake table.
				int state = question.checkAnswerStatus();
				if (4 == state) {
					dataService.saveQuestion(question);
					// These lookups run before any insert below, so they see the tables as they
					// stood before this pass. A question already queued as a favorite, or already
					// in either table, is updated in place instead of being added to the mistake
					// table.
					if (!syncFavs.contains(question)
							&& !helper.hasQuestion(accountId, question.getQuestionID(), "QZ_MEMBER_MIS_QUES")
							&& !helper.hasQuestion(accountId, question.getQuestionID(), "QZ_MEMBER_FAV_QUES")) {
						mistakes.add(question);
					} else {
						helper.updateQuestion(question);
					}
				}
			}
		}
		// A failure in any write stops the remaining writes and returns recordInserted as it
		// stood. Writes already done are not rolled back here.
		try{
			// 取消收藏的题标记为删除
			for (MemberQuestion memquestion : delSyncFavs) {
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				Map<String, String> maps = new HashMap<String, String>();
				maps.put("key", "isDelete");
				maps.put("value", "1");
				list.add(maps);
				helper.updateFields("QZ_MEMBER_FAV_QUES", accountId, memquestion.getQuestionID(), list);

			}
			// 保存收藏的题
			for (MemberQuestion memquestion : syncFavs) {
				helper.insertQuestion("QZ_MEMBER_FAV_QUES", memquestion, false, false);
			}
			if (autoCollectMistake && syncMistakes) {
				for (MemberQuestion mem : mistakes) {
					helper.insertQuestion("QZ_MEMBER_MIS_QUES", mem, false,
							false);
				}
			}
			if (syncMistakes) {
				String ebookId = params.getString("ebookID");
				String chapterId = params.getString("chapterID");
				String sectionId = params.getString("sectionID");
				String paperId = params.getString("paperID");
				String questionId = params.getString("questionID");
				// recordInserted ends true only when a practice record was missing and is now inserted; it
				// is always false when syncMistakes is false.
				recordInserted = !helper.hasPracticeRecord(accountId, ebookId, chapterId,
						sectionId, paperId, questionId);
				if (recordInserted) {
					helper.insertPracticeRecord(accountId, ebookId, chapterId,
							sectionId, paperId, questionId);
				}
			}
		}catch (Exception e){
			// 写入失败时返回当前结果
			return recordInserted;
		}

		return recordInserted;
	}
}
