/*
 * Extends Volley's StringRequest so form fields can travel in the body. The constructors only
 * choose the HTTP method, and getParams hands Volley this instance's own map. Volley encodes that
 * map when it builds the request body.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * A StringRequest that sends form parameters in its body (POST unless told otherwise). The caller fills
 * the map that {@link #getParams()} returns before queueing the request. (App class kept in Volley's
 * package, where the code imports it from.)
 */
public class StringRequestWithBody extends StringRequest {

    /**
     * The same map object is returned on every getParams call, so whatever is in it when Volley
     * reads the body is what gets sent. A second put for the same name replaces the first value.
     */
    private final Map<String, String> params = new HashMap<String, String>();

    public StringRequestWithBody(int method, String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public StringRequestWithBody(String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        this(Method.POST, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return params;
    }
}
