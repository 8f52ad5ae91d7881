/*
 * Fetches the results for the current scan and parses them into a ScanBook: page numbers, book
 * name, and lists of papers, questions and knowledge points. request() signs the account and
 * device fields with a timestamp, using a different hash input for logged-in users, and adds the
 * request to the Volley queue. The reply handler calls parseResult and reports what 0 with the
 * ScanBook, -1 when nothing was parsed, or -2 on network failure.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.bean.ScanBook;
import com.obdera.chinaacc.ebook.scan.bean.ScanPaper;
import com.obdera.chinaacc.ebook.scan.bean.ScanPoint;
import com.obdera.chinaacc.ebook.scan.bean.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanResultRequest {

	/**
	 * When null, replies are still parsed but no Message is sent.
	 */
	private MessageHandler listener;

	public ScanResultRequest(MessageHandler listener) {
		this.listener = listener;
	}

	/**
	 * 请求扫描结果
	 */
	public void request() {
		String url = AppUrls.getBaseUrl() + ApiConstants.SCAN_RESULT;

		StringRequestWithBody request = new StringRequestWithBody(
				url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						LogHelper.debug("ScanResultRequest", "response: " + response);
						ScanBook result = parseResult(response);
						if (listener != null) {
							Message msg = Message.obtain();
							if (result == null) {
								msg.what = -1;
							} else {
								msg.what = 0;
								msg.obj = result;
							}
							listener.handleMessage(msg);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if(listener != null){
						    Message msg = Message.obtain();
						    msg.what = -2;
						    listener.handleMessage(msg);
						}
					}
				});
		
		try {
			Map<String, String> paramMap = request.getParams();

			String pkey = null;
			String time = DateUtils.formatDate(new Date());
			// Logged-in users add the account ID to the front of the hash input and also send it
			// as uid; guests leave out both. Example input for a logged-in user: accountId + phone
			// + loginType + time + sign key.
			if (PageExtra.isLoggedIn()) {
				
				pkey = HashUtil.hash(PageExtra.getAccountId() + PageExtra.getAccountPhone() + PageExtra.getLoginType() + time + AppUrls.getSignKey());
				paramMap.put("uid", PageExtra.getAccountId());
			} else {
				
				pkey = HashUtil.hash(PageExtra.getAccountPhone() + PageExtra.getLoginType() + time + AppUrls.getSignKey());
			}

			// guid and pageid are the same values that went into pkey, so they must stay in step
			// with the hash input above.
			paramMap.put("guid", PageExtra.getAccountPhone());

			paramMap.put("pageid", PageExtra.getLoginType() + "");

			paramMap.put("platformSource", "1");

			paramMap.put("time", time);

			paramMap.put("version", PageExtra.getSessionToken());

			paramMap.put("pkey", pkey);

			LogHelper.debug("ScanResultRequest", url);
			
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}		

		BaseApplication.getInstance().getRequestQueue().add(request);

	}

	/**
	 * 解析返回结果
	 */
	private ScanBook parseResult(String response) {
		// Stays null unless the code is 1, and the caller maps null to -1.
		ScanBook result = null;
		List<ScanQuestion> questions = new ArrayList<ScanQuestion>();
		List<ScanPaper> papers = new ArrayList<ScanPaper>();
		List<ScanPoint> points = new ArrayList<ScanPoint>();
		JSONObject json = null;
		try {
			json = new JSONObject(response);
			// optInt returns 0 for a missing or non-numeric code, so such replies count as
			// failures.
			if (json.optInt("code") == 1) {
				result = new ScanBook();
				result.setPage(json.optInt("page"));
				result.setPageCount(json.optInt("pageCount"));
				result.setScanningCount(json.optInt("scanningCount"));

				result.setBookName(json.optString("bookname"));
				// codeID is set to the same value sent as guid; FaqUploadRequest later sends it as
				// cardID unless it is empty or "0".
				result.setCodeID(PageExtra.getAccountPhone());

				// Missing arrays leave the lists empty, never null, so users of the ScanBook can
				// iterate without null checks.
				JSONArray paperJArr = json.optJSONArray("paperList");
				if (paperJArr != null) {
					for (int i = 0; i < paperJArr.length(); i++) {

						JSONObject paperJObj = paperJArr.optJSONObject(i);
						// Array entries that are not objects are skipped.
						if (paperJObj != null) {
							ScanPaper paper = new ScanPaper();
							paper.setPaperType(paperJObj.optInt("paperType"));
							paper.setBoardID(paperJObj.optInt("boardID"));
							paper.setCreateTime(paperJObj
									.optString("createTime"));
							paper.setPaperID(paperJObj.optInt("paperID"));
							paper.setPaperParam(paperJObj
									.optString("paperParam"));
							paper.setStatus(paperJObj.optInt("status"));

							paper.setContestEndTime(paperJObj
									.optString("contestEndTime"));
							paper.setContestTimes(paperJObj
									.optInt("contestTimes"));
							paper.setIscontest(paperJObj
									.optBoolean("iscontest"));
							paper.setCreator(paperJObj.optInt("creator"));

							paper.setContestTimeLimit(paperJObj
									.optString("contestTimeLimit"));
							paper.setDescription(paperJObj
									.optString("description"));
							paper.setExplainURL(paperJObj
									.optString("explainURL"));
							paper.setPaperViewCatID(paperJObj
									.optInt("paperViewCatID"));
							paper.setOpenStatus(paperJObj.optInt("openStatus"));
							paper.setPaperViewName(paperJObj
									.optString("paperViewName"));
							paper.setContestStartTime(paperJObj
									.optString("contestStartTime"));
							papers.add(paper);
						}
					}
				}
				result.setPaperList(papers);

				JSONArray questionJArr = json.optJSONArray("questionList");
				if (questionJArr != null) {
					for (int i = 0; i < questionJArr.length(); i++) {
						JSONObject questionJObj = questionJArr.optJSONObject(i);

						if (questionJObj != null) {
							ScanQuestion question = new ScanQuestion();
							question.setContent(questionJObj
									.optString("content"));
							question.setQuesTypeID(questionJObj
									.optInt("quesTypeID"));
							question.setCreateTime(questionJObj
									.optString("createTime"));
							question.setQuesviewtype(questionJObj
									.optInt("quesviewtype"));
							question.setStatus(questionJObj.optInt("status"));
							// The numeric ID is stored as text; a missing questionID becomes "0".
							question.setQuestionID(questionJObj
									.optInt("questionID") + "");
							question.setScore(questionJObj.optInt("score"));
							question.setAnswer(questionJObj.optString("answer"));
							question.setAnalysis(questionJObj
									.optString("analysis"));
							question.setBoardID(questionJObj.optInt("boardID"));
							questions.add(question);
						}
					}
				}
				result.setQuestionList(questions);

				JSONArray points_json = json.optJSONArray("pointList");
				if (points_json != null) {
					for (int i = 0; i < points_json.length(); i++) {
						JSONObject point_json = points_json.optJSONObject(i);
						if (point_json != null) {
							ScanPoint point = new ScanPoint();
							point.setPointName(point_json
									.optString("pointName"));
							// Point boardID is read as a string, while question and paper boardIDs
							// are read as ints.
							point.setBoardID(point_json.optString("boardID"));
							point.setCreateTime(point_json
									.optString("createTime"));
							point.setCourseId(point_json.optInt("courseID"));
							point.setFaqCnt(point_json.optInt("faqCnt"));
							point.setPointLevel(point_json
									.optInt("pointLevel"));
							// pointID and chapterID are converted to strings the same way; missing
							// values become "0".
							point.setPointID((point_json.optInt("pointID"))
									+ "");
							point.setEbookCnt(point_json.optInt("ebookCnt"));
							point.setChapterID((point_json.optInt("chapterID"))
									+ "");
							point.setPointYear(point_json.optInt("pointYear"));
							point.setCourseCnt(point_json.optInt("courseCnt"));
							points.add(point);
						}
					}
				}
				result.setPointList(points);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.debug("QuestionAnalysisRequest", e.toString());
		}
		return result;
	}

}
