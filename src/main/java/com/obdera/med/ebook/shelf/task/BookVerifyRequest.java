/*
 * Asks the server for the user's card and recharge balance with a Volley GET and passes the result
 * to the success listener as a string map. With code "1" the map holds code, cardMoney and
 * recharegeMoney; with any other code it holds code and msg. Parse failures are caught inside
 * parseBalance, so the listener sees an empty map instead of an error.
 */
package com.obdera.med.ebook.shelf.task;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookVerifyRequest extends Request<Map<String, Object>> {
	private Response.Listener<Map<String, Object>> successListener;

	public BookVerifyRequest(String url,
			Response.Listener<Map<String, Object>> successListener,
			Response.ErrorListener listener) {
		super(Method.GET, url, listener);
		this.successListener = successListener;
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(
			NetworkResponse response) {
		// This is null only for an empty body or an unsupported charset. Otherwise parseBalance
		// returns a map, which may be empty.
		Map<String, Object> balance = null;
		try {
			// The charset comes from the Content-Type header, with UTF-8 as the fallback.
			String result = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			if (!TextUtils.isEmpty(result)) {
				balance = parseBalance(result);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Response.success(balance,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(Map<String, Object> response) {
		// A null listener discards the result.
		if (successListener != null) {
			successListener.onResponse(response);
		}
	}

	/**
	 * In each branch every getString call comes before the puts, so a missing key throws before
	 * anything is stored and the map comes back empty, not half filled. Example: {"code":"0"} with
	 * no msg yields an empty map.
	 */
	private Map<String, Object> parseBalance(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			String code = jsonObj.getString("code");
			if (code != null && code.equals("1")) {
				code = jsonObj.getString("code");
				String cardMoney = jsonObj.getString("cardMoney");
				String recharegeMoney = jsonObj.getString("recharegeMoney");
				map.put("code", code);
				map.put("cardMoney", cardMoney);
				map.put("recharegeMoney", recharegeMoney);
			} else {
				String msg = jsonObj.getString("msg");
				map.put("code", code);
				map.put("msg", msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
