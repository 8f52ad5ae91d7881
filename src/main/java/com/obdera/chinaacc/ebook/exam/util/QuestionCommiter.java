/*
 * Builds an ExamRecord for one finished session and stores it through ExamRecordService. When the
 * user is logged in, it then starts ExamSubmitTask with every record the service returns for uid.
 * The setters choose the record type and the ids used to fill each answer item, and they must be
 * called before recordDoQuestion. The session timer starts when the object is constructed.
 */
package com.obdera.chinaacc.ebook.exam.util;

import android.content.Context;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.model.entity.ExamRecord;
import com.obdera.chinaacc.ebook.exam.model.entity.UserAnswerItem;
import com.obdera.chinaacc.ebook.exam.service.ExamRecordService;
import com.obdera.chinaacc.ebook.exam.sync.ExamSubmitTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 交卷时保存做题记录, 登录时随即上传未提交的记录
 * recordType: 1 章, 2 节, 3 试卷, 4 题目ID
 */
public class QuestionCommiter {
	private String uid;
	private String ebookID;
	private int recordType;
	private String chapterID;
	private String sectionID;
	private String paperID;
	private String[] questionIDs;
	/**
	 * Taken at construction, so the spent time runs from creation to the call of recordDoQuestion.
	 */
	private long startTime = System.currentTimeMillis();

	public QuestionCommiter(String uid, String ebookID) {
		this.uid = uid;
		this.ebookID = ebookID;
	}

	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	public void setChapterID(String chapterID) {
		this.chapterID = chapterID;
	}

	public void setSectionID(String sectionID) {
		this.sectionID = sectionID;
	}

	public void setPaperID(String paperID) {
		this.paperID = paperID;
	}

	public void setQuestionIDs(String[] questionIDs) {
		this.questionIDs = questionIDs;
	}

	/**
	 * 保存本次做题记录(得分为答对题的分值之和)
	 */
	public void recordDoQuestion(Context context, List<MemberQuestion> questions) {
		String createTime = DateUtils.formatDateTime(new Date());
		// Whole seconds, truncated: 95,400 ms gives "95". Every item and the record share this
		// value.
		String spendTime = String.valueOf((System.currentTimeMillis() - startTime) / 1000);
		ArrayList<UserAnswerItem> items = new ArrayList<UserAnswerItem>();
		float total = 0;
		for (MemberQuestion q : questions) {
			// Only status 3 earns the question's score. For example, two such questions worth 2.0
			// and 1.5, plus one with another status, give a total of "3.5".
			float score = q.checkAnswerStatus() == 3 ? q.getScore() : 0;
			total += score;
			UserAnswerItem item = new UserAnswerItem();
			item.setQuestionId(q.getQuestionID());
			// Types 1 and 2 take each question's own chapter. Other types use the set chapterID,
			// which stays null unless setChapterID was called.
			item.setChapterId(recordType == 1 || recordType == 2 ? q.getChapterid() : chapterID);
			// Only type 2 uses the set sectionID. Every other type keeps each question's own
			// section.
			item.setSectionId(recordType == 2 ? sectionID : q.getSectionID());
			item.setPaperId(paperID);
			item.setUserAnswer(q.getUserAnswer());
			item.setUserScore(String.valueOf(score));
			item.setUserId(uid);
			item.setCreateTime(createTime);
			item.setSpendTime(spendTime);
			items.add(item);
		}
		ExamRecord record = new ExamRecord();
		record.setUserId(uid);
		record.setEbookId(ebookID);
		record.setCreateTime(createTime);
		record.setSpendTime(spendTime);
		record.setUserScore(String.valueOf(total));
		record.setExamUserAnswerBeans(items);
		final ExamRecordService service = new ExamRecordService();
		service.saveRecord(record);
		// The record is saved locally first, so it is stored even when the user is not logged in.
		if (PageExtra.isLoggedIn()) {
			new ExamSubmitTask(context, service.getRecordsByUser(uid)).start();
		}
	}
}
