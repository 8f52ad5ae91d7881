/*
 * Sends the ids of locally unsynced questions to the server and flags them as synced once it
 * replies with code "1". uploadUnsyncedFaqs returns early when the user is not logged in, when the
 * DAO throws or returns null or an empty list, or when no network is present; otherwise it posts
 * the ids with a time and a hash. The reply listener passes the same list to markUploaded.
 */
package com.obdera.chinaacc.ebook.faq.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.NetworkUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传未同步的问题
 */
public class FaqUploader {

	private static FaqUploader instance;
	private Context context;
	private FaqDao faqDao;
	
	public FaqUploader(Context context) {
		this.context = context;
		faqDao = new FaqDao();
	}
	
	public static FaqUploader getInstance(Context context) {
		if (instance == null) {
			instance = new FaqUploader(context);
		}
		return instance;
	}
	
	public void uploadUnsyncedFaqs() {
		if(!PageExtra.isLoggedIn()){// 判断用户是否登录
			return;
		}
		List<Faq> faqs = null;
		try {
			faqs = faqDao.getUnsyncedFaqs();
			if(faqs == null) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Ids are joined with commas and no trailing comma; e.g. "7" and "9" give "7,9".
		StringBuilder  ids = new StringBuilder();
		int length = faqs.size();
		if(length == 0) {
			return;
		}
		for(int i = 0; i < length; i++) {
			Faq faq = faqs.get(i);
			ids.append(faq.getFaqId());
			if(i != length -1) {
				ids.append(",");
			}
		}
		
		if(NetworkUtil.isNetworkAvailable(context.getApplicationContext())) {
			String time = DateUtils.format(new Date());
			// The hash input is the joined ids, then the time, then the app key, and the same time
			// string is sent as "time".
			String md5key = HashUtil.hash(ids.toString() + time + AppUrls.getKey());
			String url = AppUrls.getBaseUrl() + ApiConstants.MARK_FAQ_PATH;
			// A final copy is needed because faqs is reassigned above and so cannot be captured by
			// the listener.
			final List<Faq> uploadedFaqs = faqs;
			StringRequestWithBody request = new StringRequestWithBody(Request.Method.POST, url, new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					markUploaded(uploadedFaqs, response);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError volleyError) {
					volleyError.printStackTrace();
				}
			});
			try {
				// Parameters are added to the map the request returns, after the request is built
				// and before it is queued.
				Map<String, String> params = request.getParams();
				params.put("pkey", md5key);
				params.put("time", time);
				params.put("faqIDs", ids.toString());
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
				
			BaseApplication.getInstance().getRequestQueue().add(request);
		}
		
	}
	/**
	 * 服务器返回成功时把这些问题标记为已同步
	 * @param faqs
	 * @param result
	 */
	private void markUploaded(List<Faq> faqs, String result) {
		// optString yields "1" for either a string "1" or a numeric 1 in code. An unparseable
		// reply leaves isSuccess false, so nothing is marked.
		boolean isSuccess = false;
		try {
			JSONObject jo = new JSONObject(result);
			String code = jo.optString("code");
			if("1".equals(code)) {
				isSuccess = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(isSuccess) {
			for(Faq faq : faqs) {
				faqDao.setSynced(faq.getFaqId());
			}
		}
	}
}
