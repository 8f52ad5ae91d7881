/*
 * Fetches a range of recommended books for a knowledge point and passes them to a MessageHandler
 * as a list of ScanChoose. The constructor fixes the point ID, the index range and the endpoint
 * URL. request() signs pointID plus a timestamp, adds the POST to the app's Volley queue, and
 * parseBooks turns the productDetailList array into beans. Results are what 0 with a non-empty
 * list, -1 for empty, refused or unparsable replies (obj holds the server message when one
 * exists), and -2 on network error.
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
import com.obdera.chinaacc.ebook.scan.bean.ScanChoose;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommBooksRequest {

	private String pointId;
	private String url;
	/**
	 * Used without a null check in both callbacks, so it must be non-null.
	 */
	private MessageHandler listener;
	private Context context;
	/**
	 * Set by parseBooks when the server refuses and read by onResponse; it is never cleared, so it
	 * carries over between calls on the same instance.
	 */
	private String errorMsg;
	private String startIndex;
	private String endIndex;

	public RecommBooksRequest(Context context, String pointId,String startIndex,String endIndex,MessageHandler listener) {
		this.context = context;
		this.pointId = pointId;
		this.listener = listener;
		url = AppUrls.getBaseUrl() + ApiConstants.SCAN_RECOMM_BOOKS;
		this.startIndex = startIndex;
		this.endIndex  = endIndex;
	}

	public void request() {
		StringRequestWithBody request = new StringRequestWithBody(Request.Method.POST,
				url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						LogHelper.debug("ScanRecommBooksRequest", response);
						ArrayList<ScanChoose> chooses = parseBooks(response);
						Message msg = Message.obtain();
						// An empty list and a server refusal both give -1; only a refusal sets
						// errorMsg, so obj may be null.
						if (chooses != null && chooses.size() != 0) {
							msg.what = 0;
							msg.obj = chooses;
						} else {
							// 返回失败
							msg.what = -1;
							if (!StringUtil.isEmpty(errorMsg)) {
								msg.obj = errorMsg;
							}
						}
						listener.handleMessage(msg);
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Message msg = Message.obtain();
						msg.what = -2;
						listener.handleMessage(msg);
					}
				});

		try {
			Map<String, String> paramMap = request.getParams();
			String time = DateUtils.formatDate(new Date());
			// The hash covers pointID and time only; startIndex and endIndex are sent but are not
			// part of it.
			String pkey = HashUtil.hash(pointId + time
							+ AppUrls.getSignKey());
			paramMap.put("pkey", pkey);
			paramMap.put("time", time);
			paramMap.put("startIndex", startIndex);
			paramMap.put("endIndex", endIndex);

			paramMap.put("pointID", pointId);
			paramMap.put("platformSource", "1");
			paramMap.put("version", PageExtra.getSessionToken());

			LogHelper.debug("ScanRecommBooksRequest", url);

		} catch (AuthFailureError e) {
			e.printStackTrace();
		}

		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	private ArrayList<ScanChoose> parseBooks(String response) {
		ArrayList<ScanChoose> choose = null;
		// An empty or null body skips parsing and returns null, which onResponse reports as -1.
		if (!StringUtil.isEmpty(response)) {
			try {
				JSONObject json = new JSONObject(response);
				if (json != null) {
					if ("1".equals(json.optString("code"))) {
						JSONArray array = json.optJSONArray("productDetailList");
						// A missing or empty array leaves choose null rather than an empty list.
						if (array != null && array.length() > 0) {
							choose = new ArrayList<ScanChoose>();
							int length = array.length();
							for (int i = 0; i < length; i++) {
								JSONObject obj = array.optJSONObject(i);
								ScanChoose book = new ScanChoose();
								book.setBookId(obj.optString("productID"));
								book.setBookMajorId(obj.optString("classID"));
								book.setBookName(obj.optString("productName"));
								book.setBookPrice(obj.optString("price"));
								book.setBookInitPrice(obj.optString("initPrice"));
								book.setGoodRepPer(obj.optString("accountRat")) ;
								book.setCommentCount(obj.optString("accountSal"));
								book.setChooseCount(obj.optString("uidCnt"));
                                book.setBookUrl(obj.optString("picPath"));
								choose.add(book);
							}
						}
					} else {
						// 返回失败
						errorMsg = json.optString("msg");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return choose;
	}

}
