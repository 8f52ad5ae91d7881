/*
 * Loads the questions of a chapter or section, of a paper, or for explicit ids, and marks each
 * with the user's favourite state. For a chapter or section, fetch first asks the server when the
 * network is up and saves every returned question through ExamDataService. It then always reads
 * the result back from local storage, so an offline or failed call still returns whatever was
 * saved earlier. Problems are not thrown; they are sent to handler as empty messages, and the
 * method still returns a list. The network wait blocks for up to 30 seconds on a RequestFuture, so
 * calls must stay off the main thread.
 */
package com.obdera.chinaacc.ebook.exam.util;

import android.content.Context;
import android.os.Handler;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.faq.ExamDbHelper;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.model.QuestionOption;
import com.obdera.chinaacc.ebook.exam.service.ExamDataService;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 取一章(节)的题目: 联网时从服务器取并存入本地, 否则用本地保存的。须在后台线程调用。
 * 断网发 233, 网络错误发 402, 服务器没有题目发 404
 */
public class QuestionFetcher {
	private Context context;
	private String uid;
	private String ebookID;
	private String chapterID;
	private Handler handler;

	public QuestionFetcher(Context context, String uid, String ebookID, String chapterID, Handler handler) {
		this.context = context;
		this.uid = uid;
		this.ebookID = ebookID;
		this.chapterID = chapterID;
		this.handler = handler;
	}

	public List<MemberQuestion> fetchQuestionsBySectionId(String sectionID) {
		return fetch(sectionID);
	}

	/**
	 * An empty sectionID stands for the whole chapter, both in the request and in the local query.
	 */
	public List<MemberQuestion> fetchQuestionsByChapterId() {
		return fetch("");
	}

	/**
	 * 试卷的题目(取本地保存的)
	 */
	public List<MemberQuestion> fetchQuestionsByPaperId(String paperId) {
		return markFavorites(new ExamDataService().getQuestionsByPaper(paperId));
	}

	/**
	 * 逗号分隔的题目ID(取本地保存的)
	 */
	public List<MemberQuestion> fetchQuestionsByQuestionId(String questionIds) {
		List<MemberQuestion> questions = new ArrayList<MemberQuestion>();
		ExamDataService dataService = new ExamDataService();
		// Ids with no stored question are skipped, so the result may be shorter than the id list.
		// The order follows the ids.
		for (String id : questionIds.split(",")) {
			MemberQuestion q = dataService.getQuestion(id);
			if (q != null) {
				questions.add(q);
			}
		}
		return markFavorites(questions);
	}

	private List<MemberQuestion> fetch(String sectionID) {
		ExamDataService dataService = new ExamDataService();
		if (!NetworkUtil.isNetworkAvailable(context)) {
			// Offline, the method only reports NO_INTERNET and then falls through to the local
			// query.
			handler.sendEmptyMessage(ExamExerciseAct.NO_INTERNET);
		} else {
			String time = DateUtils.formatTime(new Date());
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", uid);
			params.put("ebookID", ebookID);
			params.put("chapterID", chapterID);
			params.put("sectionID", sectionID);
			params.put("time", time);
			// The pkey hash covers ebookID, chapterID, time and the app key, but not uid or
			// sectionID.
			params.put("pkey", HashUtil.hash(ebookID + chapterID + time + AppUrls.getKey()));
			String url = StringUtil.buildUrl(AppUrls.getBaseUrl() + ApiConstants.EXAM_QUESTIONS, params);
			// The future acts as both the success and the error listener, so get returns the body
			// or throws with the request's error.
			RequestFuture<String> future = RequestFuture.newFuture();
			BaseApplication.getInstance().getRequestQueue().add(new StringRequest(url, future, future));
			try {
				JSONObject obj = new JSONObject(future.get(30, TimeUnit.SECONDS));
				// Any code other than "1" sends NO_QUESTION_IDS and saves nothing, and the local
				// read below still runs.
				if ("1".equals(obj.optString("code"))) {
					JSONArray array = obj.getJSONArray("questionList");
					for (int i = 0; i < array.length(); i++) {
						dataService.saveQuestion(parse(array.getJSONObject(i)));
					}
				} else {
					handler.sendEmptyMessage(ExamExerciseAct.NO_QUESTION_IDS);
				}
			} catch (Exception e) {
				LogHelper.error("QuestionFetcher", "fetch failed: " + e);
				handler.sendEmptyMessage(402);
			}
		}
		// Every path reaches this line, so the return value is the local data after any saving.
		return markFavorites(dataService.getQuestions(ebookID, chapterID, sectionID));
	}

	private List<MemberQuestion> markFavorites(List<MemberQuestion> questions) {
		ExamDbHelper dbHelper = new ExamDbHelper();
		for (MemberQuestion q : questions) {
			q.setUid(uid);
			q.setFav(dbHelper.isFavorite(uid, q.getQuestionID()));
			// delete is true only when isFavorite reports false yet a row for this user and
			// question exists in QZ_MEMBER_FAV_QUES.
			q.setDelete(!q.isFav() && dbHelper.hasQuestion(uid, q.getQuestionID(), "QZ_MEMBER_FAV_QUES"));
		}
		return questions;
	}

	private MemberQuestion parse(JSONObject o) throws Exception {
		MemberQuestion q = new MemberQuestion();
		// questionID is required, and getString throws if it is missing. Every other field falls
		// back to the opt default; for example, a missing score gives 0.
		q.setQuestionID(o.getString("questionID"));
		q.setEbookid(o.optString("ebookID"));
		q.setChapterid(o.optString("chapterID"));
		q.setSectionID(o.optString("sectionID"));
		q.setQuesTypeID(o.optInt("quesTypeID"));
		q.setQuesViewType(o.optInt("quesViewType"));
		q.setQuestionType(o.optString("questionType"));
		q.setQuesTypeIndex(o.optInt("quesTypeIndex"));
		q.setScore((float) o.optDouble("score", 0));
		q.setContent(o.optString("content"));
		q.setAnswer(o.optString("answer"));
		q.setAnalysis(o.optString("analysis"));
		q.setSequence(o.optString("sequence"));
		ArrayList<QuestionOption> options = new ArrayList<QuestionOption>();
		JSONArray array = o.optJSONArray("optionList");
		// A missing optionList gives an empty options list. Each option gets the parent question's
		// id.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			QuestionOption option = new QuestionOption();
			option.setQuesValue(item.optString("quesValue"));
			option.setQuesOption(item.optString("quesOption"));
			option.setSequence(item.optString("sequence"));
			option.setQuestionId(q.getQuestionID());
			options.add(option);
		}
		q.setOptions(options);
		return q;
	}
}
