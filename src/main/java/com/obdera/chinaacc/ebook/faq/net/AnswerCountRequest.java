/*
 * Fetches per-book question counts with a Volley GET request and hands them to a listener.
 * parseNetworkResponse decodes the body on Volley's worker thread and calls parseFaqCounts to
 * build FaqAnswer items. deliverResponse then passes that list, or null, to the listener through
 * notifyListener. getParams hands out the params map, which starts empty, so callers can fill it
 * before the request is queued.
 */
package com.obdera.chinaacc.ebook.faq.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.faq.entity.FaqAnswer;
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
 * 问答问题数量请求
 */
public class AnswerCountRequest extends Request<List<FaqAnswer>> {

	private Response.Listener<List<FaqAnswer>> listener;
	Map<String, String> params = null;
	private String tag = "FaqAnswerCountRequest";

	@Override
	protected void deliverResponse(List<FaqAnswer> response) {
		notifyListener(response);
	}

	public AnswerCountRequest(String url, Response.Listener<List<FaqAnswer>> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
		params = new HashMap<String, String>();
	}

	@Override
	protected Response<List<FaqAnswer>> parseNetworkResponse(NetworkResponse response) {
		List<FaqAnswer> responseResult = null;
		try {
			// Decodes the body with the charset from the Content-Type header, falling back to
			// UTF-8 when the header gives none.
			String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			LogHelper.info(tag, "response result = " + parsed);
			if (!TextUtils.isEmpty(parsed)) {
				responseResult = parseFaqCounts(parsed);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The request is always reported as a success, so a null result from an empty body or a
		// code other than "1" reaches the listener, not the error listener.
		return Response.success(responseResult, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void notifyListener(List<FaqAnswer> list) {
		if (listener != null) {
			listener.onResponse(list);
		}
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	/**
	 * 解析各科目的问题数量
	 */
	private List<FaqAnswer> parseFaqCounts(String json) {
		// Code "1" without faqCntList gives an empty list, and any other code gives null. A JSON
		// error partway through returns the items already added. For example
		// {"code":"1","faqCntList":[{"productID":"7","faqCnt":"3"}]} yields one FaqAnswer with
		// book id 7 and count 3.
		List<FaqAnswer> faqList = new ArrayList<FaqAnswer>();
		try {
			if (StringUtil.isNotEmpty(json)) {
				JSONObject obj = new JSONObject(json);
				String result = obj.optString("code");
				if (result != null && result.equals("1")) {
					if (obj.has("faqCntList")) {
						JSONArray faqarr = obj.getJSONArray("faqCntList");
						int count = faqarr.length();
						for (int i = 0; i < count; i++) {
							JSONObject itemobj = faqarr.getJSONObject(i);
							FaqAnswer faq = new FaqAnswer();
							faq.setBookId(itemobj.optString("productID"));
							faq.setFaqCnt(itemobj.optString("faqCnt"));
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

}
