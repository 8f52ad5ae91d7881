/*
 * Loads the user's full question-and-answer list with a Volley POST and turns each JSON item into
 * a Faq. parseNetworkResponse decodes the body on Volley's worker thread and calls parseFaqList.
 * deliverResponse passes the resulting list, or null, to the listener via notifyListener. Callers
 * fill the map returned by getParams before queueing, since that same map is what Volley posts.
 * parseFaqList relies on isBlank to decide when the title replaces the book name and when the flag
 * is inferred from it.
 */
package com.obdera.chinaacc.ebook.faq.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取所有问答数据请求
 */
public class GetAllFaqRequest extends Request<List<Faq>> {

	private Response.Listener<List<Faq>> listener;
	Map<String, String> params = null;
	private String tag = "FaqGetAllListRequest";

	@Override
	protected void deliverResponse(List<Faq> response) {
		notifyListener(response);
	}

	public GetAllFaqRequest(String url, Response.Listener<List<Faq>> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		params = new HashMap<String, String>();
	}

	@Override
	protected Response<List<Faq>> parseNetworkResponse(NetworkResponse response) {
		List<Faq> responseResult = null;
		try {
			String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			LogHelper.info(tag, "response result = " + parsed);
			if (!TextUtils.isEmpty(parsed)) {
				responseResult = parseFaqList(parsed);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The request is always wrapped as a success, so a null list from an empty body or a code
		// other than "1" goes to the listener rather than the error listener.
		return Response.success(responseResult, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void notifyListener(List<Faq> list) {
		if (listener != null) {
			listener.onResponse(list);
		}
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	/**
	 * 解析问答列表
	 */
	private List<Faq> parseFaqList(String json) {
		// Starts as an empty list, so code "1" without faqList yields no items rather than null.
		// An exception while reading items returns those added before it.
		List<Faq> faqList = new ArrayList<Faq>();
		try {
			if (StringUtil.isNotEmpty(json)) {
				JSONObject obj = new JSONObject(json);
				String result = obj.optString("code");
				if (result != null && result.equals("1")) {
					if (obj.has("faqList")) {
						JSONArray faqarr = obj.getJSONArray("faqList");
						int count = faqarr.length();
						for (int i = 0; i < count; i++) {
							JSONObject itemobj = faqarr.getJSONObject(i);
							Faq faq = new Faq();
							faq.setSubmitDate(itemobj.optString("createTime"));		// 提交时间
							faq.setAnswerer(itemobj.optString("answerer"));			// 执行人
							faq.setFaqId(itemobj.optString("faqID"));
							faq.setFaqContent(itemobj.optString("content"));		// 问题内容
							faq.setIsTopic(itemobj.optString("isTopic"));
							faq.setBoardId(itemobj.optString("boardID"));
							faq.setTopicId(itemobj.optString("topicID"));
							faq.setCategoryId(itemobj.optString("categoryID"));
							faq.setIsAnswer(itemobj.optString("isAnswer"));			// 是否被回答
							faq.setBookId(itemobj.optString("productID"));			// 书籍id
							faq.setBookName(itemobj.optString("productName"));		// 书籍名称
							faq.setChapterId(itemobj.optString("chapterID"));
							faq.setChapterName(itemobj.optString("chapterName"));
							faq.setSectionId(itemobj.optString("sectionID"));
							faq.setSectionName(itemobj.optString("selectionName"));	// 问题选择内容
							faq.setQuestionId(itemobj.optString("questionID"));		// 题库ID
							faq.setQuoteContent(itemobj.optString("pointContext"));	// 引用内容
							faq.setIsRead(itemobj.optString("isRead"));
							faq.setAnswerDate(itemobj.optString("answerTime"));		// 回答时间
							faq.setFaqType(itemobj.optString("faqFlag"));			// 问答标识
							faq.setAnswerContent(itemobj.optString("answer1"));		// 答案内容
							faq.setStartPtag(itemobj.optString("startPtag"));
							faq.setStartPosition(itemobj.optString("startPosition"));
							faq.setEndPtag(itemobj.optString("endPtag"));
							faq.setEndPosition(itemobj.optString("endPosition"));
							faq.setPieceId(itemobj.optString("pieceID"));		// 分片id
							faq.setPieceName(itemobj.optString("pieceName"));	// 分片名称
							// Every item read here is stored as not a draft, unlike the "1" that
							// FaqSubmitHelper sets before saving a new entry locally.
							faq.setIsDraft("0");
							faq.setOldContent(itemobj.optString("preContext"));
							
							/** 二维码扫描、蜂博士知识点提问时用标题作为书名，并按标题确定问答标识 */
							if (isBlank(faq.getFaqType()) || "3456".contains(faq.getFaqType())) {
								faq.setBookName(itemobj.optString("title"));
								// Only a blank flag is inferred. Flags 3 to 6 keep their value,
								// and a title ending in neither suffix leaves the flag blank.
								if (isBlank(faq.getFaqType())) {
									if (faq.getBookName() != null && faq.getBookName().endsWith("二维码扫描")) {
										faq.setFaqType("4");
									} else if (faq.getBookName() != null && faq.getBookName().endsWith("蜂博士知识点")) {
										faq.setFaqType("6");
									}

								}
							}
							faqList.add(faq);
						}
					}
				} else {
					faqList = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return faqList;
	}
	
	/**
	 * Null, empty, the literal text "null" and strings made only of spaces, tabs, CR or LF count
	 * as blank. For example " \n" is blank and " a" is not.
	 */
	public boolean isBlank(String str) {
		if (str == null || "".equals(str) || "null".equals(str)) {
			return true;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c != ' ') && (c != '\t') && (c != '\r') && (c != '\n')) {
				return false;
			}
		}
		return true;
	}
}
