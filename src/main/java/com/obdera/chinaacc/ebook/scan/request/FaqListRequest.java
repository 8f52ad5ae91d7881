/*
 * Fetches the FAQ list for either a question (type "0") or a knowledge point (type "1") and
 * delivers it through a MessageHandler. The constructor picks the endpoint and keeps only the
 * question or point that matches the type. send() signs and fills the POST parameters for that
 * branch and queues the request on the shared Volley queue. On a reply, parseFaqList stores the
 * list and the server code in fields. The listener then copies them into a Message: what 0 with
 * the list in obj and the code in arg1, -1 when parsing fails, and -2 on a network error.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.content.Context;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.chinaacc.ebook.scan.bean.ScanFaq;
import com.obdera.chinaacc.ebook.scan.bean.ScanPoint;
import com.obdera.chinaacc.ebook.scan.bean.ScanQuestion;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * ClassName: FaqListRequest <br/>
 * Description: 获取知识点和试题的Faq列表请求 <br/>
 */
public class FaqListRequest {

	/**
	 * Set only by parseFaqList when the server returns a non-empty array; an empty array leaves
	 * the previous value, null on a fresh instance.
	 */
	private ArrayList<ScanFaq> faqList;

	private String requestUrl;

	/**
	 * Numeric form of the server "code"; it keeps its previous value when the code is not an
	 * integer.
	 */
	private int resultCode;

	private Context context;

	private MessageHandler callback;

	public String type; // 0表示是获取试题的提问列表，1是获取知识点的提问列表

	private ScanQuestion question;

	private ScanPoint point;

	private String startIndex; // 起始下标

	private String endIndex; // 结束下标

	/**
	 * 
	 * 获取知识点和试题的提问列表请求
	 * 
	 * @param context
	 * @param type
	 * @param question
	 * @param point
	 * @param startIndex
	 * @param endIndex
	 * @param callback
	 */
	public FaqListRequest(Context context, String type, ScanQuestion question,
			ScanPoint point, String startIndex, String endIndex,
			MessageHandler callback) {
		this.type = type;
		// Any type other than "0" or "1" leaves requestUrl, question and point all null.
		if ("0".equals(type)) {
			requestUrl = AppUrls.getBaseUrl()
					+ ApiConstants.QUESTION_FAQ_LIST;
			this.question = question;
		} else if ("1".equals(type)) {
			requestUrl = AppUrls.getBaseUrl()
					+ ApiConstants.POINT_FAQ_LIST;
			this.point = point;
		}
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.context = context;
		this.callback = callback;
	}

	public void send() {

		StringRequestWithBody request = new StringRequestWithBody(Request.Method.POST,
				requestUrl, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogHelper.debug("ScanFaqGetListRequest", response);
						if (null != callback) {
							Message msg = Message.obtain();
							boolean result = parseFaqList(response);
							if (!result) {
								msg.what = -1;
							} else {
								msg.what = 0;
								// faqList can be null here when the server returned an empty list,
								// so handlers get what 0 with a null obj in that case.
								msg.obj = faqList;
								msg.arg1 = resultCode;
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
			String pkey = null;
			String time = DateUtils.formatDate(new Date());
			// The two branches sign different inputs: type "0" hashes "1"+questionID+time+key,
			// while type "1" puts startIndex and endIndex between the point id and the time. For
			// example, point "P" with indices 0 and 9 gives "1P09"+time+key. The paging indices
			// are sent in both cases but signed only for points.
			if ("0".equals(type)) {
				pkey = "1" + question.getQuestionID() + time + AppUrls.getKey();
				pkey = HashUtil.hash(pkey);
				map.put("questionID", question.getQuestionID()); // 试题id
				map.put("boardID", question.getBoardID() + ""); // 板块id
			} else if ("1".equals(type)) {
				pkey = "1" + point.getPointID() + startIndex + endIndex + time
						+ AppUrls.getKey();
				pkey = HashUtil.hash(pkey);
				map.put("pointID", point.getPointID()); // 知识点id
				map.put("boardID", point.getBoardID() + ""); // 板块id
			}

			map.put("startIndex", startIndex);
			map.put("endIndex", endIndex);
			map.put("pkey", pkey);
			map.put("time", time);
			map.put("platformSource", "1");
			map.put("version", DeviceInfo.getVersionName(context));
			// uid is sent only for a logged-in user and is not part of the signature.
			if (PageExtra.isLoggedIn()) {
				map.put("uid", PageExtra.getAccountId());
			}
			LogHelper.debug("ScanFaqGetListRequest",
					StringUtil.buildUrl(requestUrl, map));
		} catch (AuthFailureError e1) {
			e1.printStackTrace();
		}

		// 发送请求
		BaseApplication baseApplication = BaseApplication.getInstance();
		RequestQueue requestQueue = baseApplication.getRequestQueue();
		requestQueue.add(request);
	}

	// 解析响应
	private boolean parseFaqList(String response) {
		boolean result = false;
		try {
			JSONObject obj = new JSONObject(response);
			String code = obj.optString("code");
			try {
				resultCode = Integer.parseInt(code);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only codes "1" and "2" count as success; any other code, including a missing one,
			// returns false, so the caller gets what -1.
			if ("1".equals(code) || "2".equals(code)) {
				JSONArray faqListArray = obj.optJSONArray("EssentialFaqList");
				// A success code without an EssentialFaqList array is still treated as a failure.
				if (faqListArray != null) {
					// 列表为空时也视为成功，只是不更新列表
					if (faqListArray.length() != 0) {
						// The field is replaced before the loop. If getJSONObject throws on a
						// non-object element, the parse stops with the list partly filled and
						// returns false.
						faqList = new ArrayList<ScanFaq>();
						for (int i = 0; i < faqListArray.length(); i++) {
							JSONObject faqObj = faqListArray.getJSONObject(i);
							ScanFaq faq = new ScanFaq();
							// Missing fields become empty strings through optString.
							faq.setFaqId(faqObj.optString("faqID"));
							faq.setContent(faqObj.optString("content"));
							faq.setTitle(faqObj.optString("title"));
							faq.setCategoryId(faqObj.optString("categoryID"));
							faq.setTopicId(faqObj.optString("topicID"));
							faq.setBoardId(faqObj.optString("boardID"));
							faq.setAnswer(faqObj.optString("answer"));
							faq.setAnswerTime(faqObj.optString("answerTime"));
							faq.setAnswererName(faqObj.optString("answererName"));
							faq.setIsAnswer(faqObj.optString("isAnswer"));
							faq.setUserName(faqObj.optString("userName"));
							faqList.add(faq);
						}
					}
					result = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
