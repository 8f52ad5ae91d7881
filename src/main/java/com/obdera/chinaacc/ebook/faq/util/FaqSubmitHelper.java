/*
 * Saves a question or answer to the local database and, when the device is online, posts it to the
 * server. uploadFaq updates an existing draft or inserts a new row flagged as draft, then fills
 * the SubmitFaqRequest parameters from the Faq. It signs the request with a hash of account id,
 * time and secret key and queues it on the application's request queue. buildTitle joins the book,
 * chapter and section names into the posted title.
 */
package com.obdera.chinaacc.ebook.faq.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.net.SubmitFaqRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName FaqSubmitHelper
 * @Description 保存并提交问答
 */
public class FaqSubmitHelper {
	/**
	 * 提交问答
	 */
	public static String uploadFaq(Context context, Faq faq, Response.Listener<Map<String, Object>> listener,
			Response.ErrorListener errorListener) {
		// The returned row id is the Faq's own id, except for a newly inserted question-bank entry
		// (flag "1"), whose id is read back from the database by question id.
		String rowId = null;
		if (faq.getRowId() != null) {
			rowId = faq.getRowId();
		}
		FaqDao faqDao = new FaqDao();
		if ("1".equals(faq.getIsDraft())) {// 草稿箱
			faqDao.updateFaq(faq);
		} else {
			// New entries are saved with draft flag "1", so a later call with the same Faq takes
			// the update branch instead of inserting again.
			faq.setIsDraft("1");
			faqDao.insertFaq(faq);
			if ("1".equals(faq.getFaqType())) {// 题库问答
				rowId = new FaqDao().getFaqByQuestionId(faq.getQuestionId()).getRowId();
			}
		}
		// 如果有网络的情况下，就走网络去提交问答
		if (NetworkUtil.isNetworkAvailable(context)) {
			String time = DateUtils.formatTime(new Date());
			//生成|加密串|:参数"uid+时间戳+指定链接的密钥"；
			String pkey = HashUtil.hash(PageExtra.getAccountId() + time + AppUrls.getSecretKey());
			String urlStr = AppUrls.getBaseUrl() + ApiConstants.FAQ_SUBMIT;
			SubmitFaqRequest faqSubmitRequest = new SubmitFaqRequest(urlStr, listener, errorListener);
			try {
				// getParams returns the request's own map, so the entries put here are what Volley
				// posts. They must be added before the request is queued.
				Map<String, String> params = faqSubmitRequest.getParams();
				params.put("pkey", pkey);
				params.put("time", time);
				params.put("uid", PageExtra.getAccountId());
				params.put("userName", PageExtra.getAccountPsw());
				params.put("productID", faq.getBookId());
				params.put("platformSource", "1");
				params.put("content", faq.getFaqContent());
				params.put("title", buildTitle(faq));
				if ("0".equals(faq.getIsTopic())) {
					params.put("topicID", faq.getTopicId());
				}// 回答问题，1提问
				params.put("productName", faq.getBookName());
				params.put("chapterID", faq.getChapterId());
				params.put("chapterName", faq.getChapterName());
				if (!StringUtil.isEmpty(faq.getSectionId())) {
					params.put("selectionID", faq.getSectionId());// 选择id,可为空(小节)，【小节为空的时候为大节】
				}
				params.put("selectionName", faq.getSectionName());// 选择名称，为空【为大节】

				if ("1".equals(faq.getFaqType())) { // 题库
					params.put("questionID", faq.getQuestionId());
				} else {
					params.put("startPtag", faq.getStartPtag());
					params.put("startPosition", faq.getStartPosition());
					params.put("endPtag", faq.getEndPtag());
					params.put("endPosition", faq.getEndPosition());
					params.put("pieceID", faq.getPieceId());
					params.put("pieceName", faq.getPieceName());
				}
				params.put("pointContext", faq.getQuoteContent());
				params.put("faqFlag", faq.getFaqType());
				// The logged URL is built from a copy without userName, so that value stays out of
				// the log while the request still sends it.
				Map<String, String> logParams = new HashMap<String, String>(params);
				logParams.remove("userName");
				LogHelper.info("uploadFaq", "FaqSubmitRequest url = " + StringUtil.buildUrl(urlStr, logParams));
			} catch (AuthFailureError authFailureError) {
				authFailureError.printStackTrace();
			}
			BaseApplication.getInstance().getRequestQueue().add(faqSubmitRequest);
		} else {
			//主动回调
			errorListener.onErrorResponse(null);
		}
		return rowId;
	}
	
	private static String buildTitle(Faq faq) {
		StringBuilder sb = new StringBuilder();
		sb.append(faq.getBookName());
		sb.append("》");
		sb.append(faq.getChapterName());
		// Trace: book "B", chapter "C" and section "S" give "B》C》S". A null, "null" or empty
		// section gives "B》C".
		if (faq.getSectionName() != null && !"null".equals(faq.getSectionName())) {
			if (StringUtil.isEmpty(faq.getSectionName())) {
			} else {
				sb.append("》");
				sb.append(faq.getSectionName());
			}
		}
		return sb.toString();
	}

}
