/*
 * A Volley GET request whose parse step ignores the body. parseNetworkResponse always reports
 * success with a null result and the response's cache headers, and deliverResponse passes that
 * null to the constructor's listener, so callers learn only that the request completed.
 */
package com.obdera.chinaacc.ebook.app.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;

public class PlainTextRequest extends Request {

    @Override
    protected void deliverResponse(Object response) {
        notifyResponse((String) response);

    }

    private Response.Listener<String> responseListener;

    public PlainTextRequest(String url, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        this.responseListener = responseListener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        if (response != null) {
            new ByteArrayInputStream(response.data);
        }
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * With no listener set, delivery does nothing.
     */
    protected void notifyResponse(String parsedResponse) {
        if (responseListener != null) {
            responseListener.onResponse(parsedResponse);
        }
    }

}
