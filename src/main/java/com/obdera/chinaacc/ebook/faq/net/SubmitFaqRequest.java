/*
 * Posts a new question or answer with Volley and reports the server's reply as a map.
 * parseNetworkResponse decodes the body and calls parseSubmitResult. deliverResponse forwards the
 * map to the listener via notifyListener, while deliverError keeps Volley's default handling.
 * FaqSubmitHelper fills the map returned by getParams before the request is queued.
 */
package com.obdera.chinaacc.ebook.faq.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.log.LogHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 提交问答请求
 */
public class SubmitFaqRequest extends Request<Map<String, Object>> {

	private Response.Listener<Map<String, Object>> listener;
	Map<String, String> params = null;

	@Override
	protected void deliverResponse(Map<String, Object> response) {
		notifyListener(response);
	}

	public SubmitFaqRequest(String url, Response.Listener<Map<String, Object>> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		params = new HashMap<String, String>();
	}

	@Override
	protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
		Map<String, Object> responseResult = null;
		try {
			String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			LogHelper.info("FaqSubmitRequest", parsed);
			if (!TextUtils.isEmpty(parsed)) {
				responseResult = parseSubmitResult(parsed);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The request is always reported as a success, so an empty body gives the listener null,
		// and callers must check the map and its code.
		return Response.success(responseResult, HttpHeaderParser.parseCacheHeaders(response));
	}

	protected void notifyListener(Map<String, Object> map) {
		if (listener != null) {
			listener.onResponse(map);
		}
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	/**
	 * 提交问题之后，返回的信息
	 */
	private Map<String, Object> parseSubmitResult(String json) {
		// With code "1" the map holds createTime, topicID, faqID and code. Otherwise it holds msg
		// and code: {"code":"0","msg":"m"} gives msg=m and code=0. A body that is not JSON returns
		// an empty map with no code.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject obj = new JSONObject(json);
			String result = obj.optString("code");
			if (result != null && result.equals("1")) {
				String createTime = obj.optString("createTime");
				String topicID = obj.optString("topicID");
				String faqID = obj.optString("faqID");
				map.put("createTime", createTime);
				map.put("topicID", topicID);
				map.put("faqID", faqID);
				map.put("code", result);
			} else {
				String msg = obj.optString("msg");
				map.put("msg", msg);
				map.put("code", result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
}
