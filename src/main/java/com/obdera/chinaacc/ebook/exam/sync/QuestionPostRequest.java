/*
 * Volley POST request whose form fields come from a map that starts empty in the constructor and
 * is returned by getParams, so callers fill it through getParams before queueing. The reply is
 * reduced to a map holding code, msg and the raw body under result.
 */
package com.obdera.chinaacc.ebook.exam.sync;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.log.LogHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 提交题目操作（如删除）的网络请求, 参数由调用者放入 getParams() 返回的表中
 */
public class QuestionPostRequest extends Request<Map<String, Object>> {
  private Map<String, String> params = null;
  private Response.Listener<Map<String, Object>> listener = null;

  public QuestionPostRequest(String url, Response.Listener<Map<String, Object>> listener,
      Response.ErrorListener errorListener) {
    super(Method.POST, url, errorListener);
    this.listener = listener;
    this.params = new HashMap<String, String>();
  }

  @Override
  protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse responses) {
    Map<String, Object> result = new HashMap<String, Object>();
    try {
      String data = new String(responses.data, HttpHeaderParser.parseCharset(responses.headers, "UTF-8"));
      LogHelper.info("QuestionPost", data);
      // An empty body, or one that is not JSON, leaves the map empty; the listener still gets the
      // map, never null.
      if (!TextUtils.isEmpty(data)) {
        JSONObject obj = new JSONObject(data);
        result.put("code", obj.optString("code"));
        result.put("msg", obj.optString("msg"));
        result.put("result", data);
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return Response.success(result, HttpHeaderParser.parseCacheHeaders(responses));
  }

  @Override
  protected void deliverResponse(Map<String, Object> response) {
    // The listener may be null, in which case the reply is dropped.
    if (listener != null) {
      listener.onResponse(response);
    }
  }

  @Override
  public Map<String, String> getParams() throws AuthFailureError {
    return params;
  }
}
