/*
 * Volley POST request that uploads a log text to a fixed insertLog endpoint and hands the raw
 * response body, as a string, to the listener. The address comes from the getUrl override rather
 * than from the constructor. getParams builds the form body with a time-based pkey.
 */
package com.obdera.frame.net;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class LogUploadRequest extends Request<String> {

	private Context context;
	private String content;
	private Response.Listener<String> listener;

	@Override
	protected void deliverResponse(String result) {
		deliverResult(result);
	}

	public LogUploadRequest(Context context, String content,
			Response.ErrorListener errorListener, Response.Listener<String> listener) {
		// The URL passed here is empty; the address actually requested comes from the getUrl
		// override.
		super(Method.POST, "", errorListener);
		this.context = context;
		this.content = content;
		this.listener = listener;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> result;
		try {
			String str = "";
			if (response != null) {
				// Decodes with the charset from the Content-Type header and falls back to UTF-8
				// when none is given; any exception becomes a Response.error carrying a
				// VolleyError.
				str = new String(response.data,
						HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			}
			result = Response.success(str,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			result = Response.error(new VolleyError(e));
		}
		return result;
	}

	protected void deliverResult(String result) {
		if (listener != null) {
			listener.onResponse(result);
		}
	}

	private String insertLogUrl = "http://manage.mobile.vendor.example/analysisApi/log/insertLog.shtm";

	@Override
	public String getUrl() {
		return insertLogUrl;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		String deviceId = DeviceInfo.getDeviceId(context);
		String appKey = DeviceInfo.getAppKey(context);
		// time, and so pkey, is recomputed each time Volley asks for params; the hash covers
		// deviceid, appkey and time in that order, plus the fixed suffix.
		String time = DateUtil.format(new java.util.Date());
		String pkey = HashUtil
				.hash(deviceId + appKey + time + "YOUR_SALT");
		Map<String, String> params = new HashMap<String, String>();
		params.put("pkey", pkey);
		params.put("deviceid", deviceId);
		params.put("versionname", DeviceInfo.getVersionName(context));
		params.put("appkey", appKey);
		params.put("content", content);
		params.put("time", time);
		LogHelper.info("ak47", StringUtil.buildUrl(insertLogUrl, params));
		return params;
	}
}
