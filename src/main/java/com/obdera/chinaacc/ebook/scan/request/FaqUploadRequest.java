/*
 * Posts a user's question (FAQ) about a scanned question or knowledge point, then reports the
 * result to a MessageHandler. The constructor stores the FAQ, its target and the scanned book.
 * upload() fills the form fields and signs them with a hash over the account, board, timestamp and
 * sign key, then adds the request to the application's Volley queue. The reply is parsed into a
 * ScanFaq carried in a Message: what 0 on success, 1 when the server's code is not "1", and -2 for
 * network or JSON failures.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.content.Context;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.bean.ScanBook;
import com.obdera.chinaacc.ebook.scan.bean.ScanFaq;
import com.obdera.chinaacc.ebook.scan.bean.ScanPoint;
import com.obdera.chinaacc.ebook.scan.bean.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqUploadRequest {

	/**
	 * Receives every outcome; when it is null, replies are neither parsed nor reported.
	 */
	private MessageHandler listener;

	/**
	 * "3" signs with the question's board and sends the question fields; any other value uses the
	 * point. "3"/"4" and "5"/"6" also pick the card flag and the title suffix.
	 */
	private String type;

	private boolean isTopic;

	/**
	 * Read only when isTopic is true; otherwise it stays null and is never sent.
	 */
	private String topicId;

	/**
	 * Starts empty, so with no book the sent title is just the fixed suffix.
	 */
	private String title = "";
	private ScanQuestion question;
	private ScanPoint point;
	private ScanFaq faq;
	private String errorMsg;
	private Context context;
	private ScanBook result;

	public FaqUploadRequest(Context context, ScanFaq faq, String type,
			ScanQuestion question, ScanPoint point, boolean isTopic,
			MessageHandler listener, ScanBook result) {
		this.faq = faq;
		this.question = question;
		this.point = point;
		this.type = type;
		this.isTopic = isTopic;
		// faq must be non-null: it is read here for topics and in upload() for the content in
		// every case.
		if (isTopic) {
			topicId = faq.getTopicId();
		}
		this.result = result;
		// With a null result the title stays "" and no card or page fields are sent.
		if (result != null) {
			this.title = result.getBookName();
		}
		this.context = context;
		this.listener = listener;
	}

	public void upload() {
		String url = AppUrls.getBaseUrl() + ApiConstants.SCAN_FAQ_UPLOAD;

		StringRequestWithBody request = new StringRequestWithBody(
				Request.Method.POST, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						LogHelper.debug("ScanFaqUploadRequest", response);
						if (listener != null) {
							parseFaq(response);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (listener != null) {
							Message msg = Message.obtain();
							msg.what = -2;
							listener.handleMessage(msg);
						}
					}
				});

		// If getParams throws, the catch only prints the trace and the request is still queued
		// below, without these fields.
		try {
			Map<String, String> paramMap = request.getParams();

			String pkey = null;
			String time = DateUtils.formatDate(new Date());
			// For type "3" question must be non-null, for other types point must be. Topic
			// signatures leave out the question or point ID; the non-topic question signature
			// includes the question ID.
			if ("3".equals(type)) {
				if (isTopic) {
					pkey = HashUtil.hash(PageExtra.getAccountId()
							+ question.getBoardID() + time + "1"
							+ AppUrls.getSignKey());
					paramMap.put("topicID", topicId);
				} else {
					pkey = HashUtil.hash(PageExtra.getAccountId()
							+ question.getQuestionID() + question.getBoardID()
							+ time + "1" + AppUrls.getSignKey());
					paramMap.put("questionID", question.getQuestionID() + "");
					// qpFlag tells the server what the FAQ is about: "1" for a question, "2" for a
					// point.
					paramMap.put("qpFlag", "1");
				}
				paramMap.put("boardID", question.getBoardID() + "");
			} else {
				if (isTopic) {
					pkey = HashUtil.hash(PageExtra.getAccountId()
							+ point.getBoardID() + time + "1"
							+ AppUrls.getSignKey());
					paramMap.put("topicID", topicId);
				} else {
					pkey = HashUtil.hash(PageExtra.getAccountId()
							+ point.getBoardID() + time + "1"
							+ AppUrls.getSignKey());

					paramMap.put("pointID", point.getPointID() + "");
					paramMap.put("qpFlag", "2");
				}
				paramMap.put("boardID", point.getBoardID() + "");
			}
			// The pkey was hashed over the same time string that is sent in "time", so both must
			// come from the one value computed above.
			paramMap.put("pkey", pkey);

			paramMap.put("time", time);

			paramMap.put("uid", PageExtra.getAccountId());

			paramMap.put("userName", PageExtra.getAccountPsw());

			paramMap.put("content", faq.getContent());

			// Example: title "Accounting" is sent as "Accounting" plus the suffix; a title that
			// already ends with the suffix is sent unchanged, so the suffix is never doubled.
			if ("3".equals(type) || "4".equals(type)) {
				paramMap.put("peakCardFlag", "1");
				if (!StringUtil.isEmpty(title) && title.endsWith("二维码扫描")) {
					paramMap.put("title", title);
				} else {
					paramMap.put("title", title + "二维码扫描");
				}
				if (result != null) {
					// cardID is sent only when the book's codeID is non-empty and not "0".
					if (!StringUtil.isEmpty(result.getCodeID())
							&& !result.getCodeID().equals("0")) {
						paramMap.put("cardID", result.getCodeID());
					}
					// getPageCount() + "" is never empty, so only the non-zero test decides; a
					// page count of 0 leaves out pageNum and totleNum.
					if (!StringUtil.isEmpty(result.getPageCount() + "")
							&& result.getPageCount() != 0) {
						paramMap.put("pageNum", result.getPage() + "");
						paramMap.put("totleNum", result.getPageCount() + "");
					}
				}
			} else if ("5".equals(type) || "6".equals(type)) {
				paramMap.put("peakCardFlag", "2");
				if (!StringUtil.isEmpty(title) && title.endsWith("蜂博士知识点")) {
					paramMap.put("title", title);
				} else {
					paramMap.put("title", title + "蜂博士知识点");
				}
			}

			paramMap.put("platformSource", "1");

			paramMap.put("version", DeviceInfo.getVersionName(context));

			LogHelper.debug("ScanFaqUploadRequest", url);

		} catch (AuthFailureError e) {
			e.printStackTrace();
		}

		BaseApplication.getInstance().getRequestQueue().add(request);

	}

	/**
	 * Called only when listener is non-null; the caller ignores the returned ScanFaq and uses the
	 * Message instead.
	 */
	private ScanFaq parseFaq(String response) {

		ScanFaq faq = new ScanFaq();

		Message msg = Message.obtain();

		try {
			JSONObject json = new JSONObject(response);
			if (json != null) {
				if ("1".equals(json.optString("code"))) {

					faq.setTopicId(json.optString("topicID"));
					faq.setFaqId(json.optString("faqID"));
					faq.setCreateTime(json.optString("createTime"));

					msg.what = 0;
					msg.obj = faq;
				} else {
					// 返回失败
					msg.what = 1;
					// Kept in a field, so the catch below reports the last server message seen by
					// this instance, or null.
					errorMsg  = json.optString("msg");
					msg.obj =errorMsg;
				}
				listener.handleMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed body is reported as -2, the same code as a network error.
			msg.what = -2;
			msg.obj = errorMsg;
			listener.handleMessage(msg);
		}

		return faq;
	}

}
