/*
 * Sends a GET request and reduces the JSON reply to a single Boolean. parseNetworkResponse never
 * fails the request: unreadable or non-JSON bodies produce false. As a result, bad replies reach
 * the normal listener, not the error listener.
 */
package com.obdera.chinaacc.ebook.shopping.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

/**
 * 校验请求：返回的 code 为 "1" 时为 true
 */
public class CodeCheckRequest extends Request<Boolean> {

    private Response.Listener<Boolean> listener;

    public CodeCheckRequest(String url, Response.Listener<Boolean> listener,
                            Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        boolean ok = false;
        try {
            JSONObject json = new JSONObject(new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            // The comparison is done on strings, so a numeric code of 1 also matches, because
            // optString converts it to "1".
            ok = "1".equals(json.optString("code"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Response.success(ok, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Boolean response) {
        // A null listener just drops the result.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
