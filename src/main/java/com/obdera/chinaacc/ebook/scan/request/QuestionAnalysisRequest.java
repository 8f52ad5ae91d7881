/*
 * Loads the analysis of one question and reports it through a MessageHandler. setQuestion must be
 * called before send(). send() signs with the question id, and parseQuestion fills that same
 * question object with answer, analysis, statistics, parent question text and related knowledge
 * points. The listener sends what 0 with the filled question in obj. It sends -1 when the server
 * code is not 1 or parsing throws, and -2 on a network error.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.chinaacc.ebook.scan.bean.ScanPoint;
import com.obdera.chinaacc.ebook.scan.bean.ScanQuestion;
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

/**
 * 
 * ClassName: QuestionAnalysisRequest <br/>
 * Description: 题目解析请求<br/>
 */
public class QuestionAnalysisRequest {

	private MessageHandler callback;

	/**
	 * Both the request input and the parse target; response fields are written into it in place.
	 */
	private ScanQuestion question;

	/**
	 * 
	 * 题目解析请求服务类
	 * 
	 * @param callback
	 */
	public QuestionAnalysisRequest(MessageHandler callback) {
		this.callback = callback;
	}

	public void setQuestion(ScanQuestion question) {
		this.question = question;
	}

	public void send() {

		String requestUrl = AppUrls.getBaseUrl() + ApiConstants.QUESTION_ANALYSIS;
		// 设置多类型API请求
		StringRequestWithBody request = new StringRequestWithBody(requestUrl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						LogHelper.debug("QuestionAnalysisRequest", "response: "
								+ response);
						if (null != callback) {
							Message msg = Message.obtain();
							// On success parseQuestion returns the question field itself, so
							// msg.obj is the same object as this local.
							ScanQuestion question = parseQuestion(response);
							if (question == null)
							{
								msg.what = -1;
							}else
							{
								msg.what = 0;
								msg.obj = QuestionAnalysisRequest.this.question;
							}
							callback.handleMessage(msg);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (null != callback) {
							Message msg = Message.obtain();
							msg.what = -2;
							callback.handleMessage(msg);
						}
					}
				});
		try {
			Map<String, String> map = request.getParams();
			String time = DateUtils.formatDate(new Date());
			// The signature input is question id, time and app key concatenated and then hashed;
			// for example, id "Q" yields "Q"+time+key.
			String pkey = question.getQuestionID() + time + AppUrls.getKey(); // 所有接口参数值都要加上密钥，然后再处理
			pkey = HashUtil.hash(pkey);
			map.put("questionid", question.getQuestionID() + "");
			map.put("version", PageExtra.getSessionToken());
			map.put("platformSource", "1");
			map.put("time", time);
			map.put("pkey", pkey);

			LogHelper.debug("QuestionAnalysisRequest",
					StringUtil.buildUrl(requestUrl, map));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication baseApplication = BaseApplication.getInstance();
		RequestQueue requestQueue = baseApplication.getRequestQueue();

		requestQueue.add(request);
	}

	private ScanQuestion parseQuestion(String response) {
		ScanQuestion result = null;
		List<ScanPoint> pointList = new ArrayList<ScanPoint>();
		try {
			JSONObject jsonobj = new JSONObject(response);

			int code = jsonobj.optInt("code");
			// A missing code reads as 0 through optInt and counts as failure, leaving the question
			// untouched.
			if (code != 1)
				return result;

			String analysis = jsonobj.optString("Analysist");
			String fallibilityOption = jsonobj.optString("fallibilityOption");
			// optInt yields 0 when DoQuestionCount is missing or not numeric.
			int doQuestionCount = jsonobj.optInt("DoQuestionCount");
			String answer = jsonobj.optString("answer");
			String accuracy = jsonobj.optString("Accuracy");

			question.setAnalysis(analysis);
			question.setFallibilityOption(fallibilityOption);
			question.setDoQuestionCount(doQuestionCount);
			question.setAnswer(answer);
			question.setAccuracy(accuracy);

			JSONObject parentQuestionObj = jsonobj
					.optJSONObject("parentQuestion");
			// Without a parentQuestion object, the parent text is reset to an empty string rather
			// than left at its old value.
			if (parentQuestionObj != null) {
				question.setParentQuestion(parentQuestionObj.optString("content"));
			} else {
				question.setParentQuestion("");
			}
			JSONArray ralatePointArray = jsonobj.optJSONArray("ralatePoint");
			// A missing related-point array leaves the list empty.
			for (int i = 0; ralatePointArray != null && i < ralatePointArray.length(); ++i) {
				// Entries that are not objects are skipped rather than aborting the parse.
				JSONObject obj = ralatePointArray.optJSONObject(i);
				if (obj != null) {
					ScanPoint point = new ScanPoint();
					point.setPointName(obj.optString("pointname"));
					// Point ids are read as numbers and stored as strings; a missing pointid
					// becomes "0".
					point.setPointID(String.valueOf(obj.optInt("pointid")));
					point.setPointYear(obj.optInt("pointYear"));
					point.setCourseId(obj.optInt("courseid"));
					point.setAnalysis(obj.optString("analysis"));
					point.setPointLevel(obj.optInt("pointlevel"));
					point.setBoardID(obj.optString("boardID"));
					pointList.add(point);
				}
			}
			// Every successful parse gives the question a new list, empty when no related points
			// came back, replacing any earlier one.
			question.setRalatePoint(pointList);
			result = question;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.debug("QuestionAnalysisRequest", e.toString());
		}
		return result;
	}
}
