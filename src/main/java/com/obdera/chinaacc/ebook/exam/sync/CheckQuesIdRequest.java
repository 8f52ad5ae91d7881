/*
 * Posts to the given URL with Volley and turns the JSON reply into a map. parseNetworkResponse
 * decodes and parses the body off the main thread, then deliverResponse hands the map to the
 * listener given at construction. The map holds "code" and, when code is "1", the whole raw body
 * under "result". Any other code goes to the error listener instead.
 */
package com.obdera.chinaacc.ebook.exam.sync;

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
 * 验证试卷网络请求
 *
 */
public class CheckQuesIdRequest extends Request<Map<String, Object>> {
  private Map<String, String> params = null;
  private Response.Listener<Map<String, Object>> listener = null;

  @Override
  protected void deliverResponse(Map<String, Object> response) {
    deliverResult(response);
  }

  public CheckQuesIdRequest(String url, Response.Listener<Map<String, Object>> listener,
      Response.ErrorListener errorListener) {
    super(Method.POST, url, errorListener);
    this.listener = listener;
    // Starts empty, and nothing in this class adds to it, so getParams returns an empty map.
    this.params = new HashMap<String, String>();
  }

  @Override
  protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse responses) {
    Map<String, Object> result = null;
    try {
      // The charset comes from the Content-Type header, falling back to UTF-8 when the header
      // names none.
      String data = new String(responses.data, HttpHeaderParser.parseCharset(responses.headers, "UTF-8"));
      LogHelper.info("CheckQuesID",data);
      if (!TextUtils.isEmpty(data)) {
        result = parseResult(data);
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A code other than "1" goes to the error listener alone. Anything else is reported as success:
    // result is null for an empty body, so the listener must handle null.
    if (result != null && result.containsKey("code") && !"1".equals(result.get("code"))) {
      return Response.error(new VolleyError("code " + result.get("code")));
    }
    return Response.success(result, HttpHeaderParser.parseCacheHeaders(responses));
  }

  @Override
  public void deliverError(VolleyError volleyError) {
    super.deliverError(volleyError);
  }

  /**
   * A body that is not valid JSON leaves the map empty with no code, so parseNetworkResponse
   * reports it as success with an empty map. A JSON object without a code gets "" from optString;
   * that is not "1", so the map becomes an error reading "code ".
   */
  private Map<String, Object> parseResult(String data) {
    Map<String, Object> result = new HashMap<String, Object>();
    try {
      JSONObject obj = new JSONObject(data);
      String code = obj.optString("code");
      result.put("code", code);
      if (code != null) {
        if (!"1".equals(code)) {
          // The map holding only code: parseNetworkResponse turns it into an error.
          return result;
        }
        result.put("result", data);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  protected void deliverResult(Map<String, Object> result) {
    if (listener != null) {
      listener.onResponse(result);
    }
  }

  @Override
  public Map<String, String> getParams() throws AuthFailureError {
    return params;
  }
}
