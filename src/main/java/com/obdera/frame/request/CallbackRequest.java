/*
 * A Volley request that hands its parsed result to a listener and offers a helper to decode the
 * raw body as text; subclasses supply the parsing.
 */
package com.obdera.frame.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public abstract class CallbackRequest<T> extends Request<T> implements ParseableRequest<T> {

	protected Response.Listener<T> listener;

	/**
	 * This constructor always issues a GET, and the context argument is not kept.
	 */
	public CallbackRequest(Context pContext, String url,
			Response.ErrorListener errorListener, Response.Listener<T> listener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	public CallbackRequest(int method, Context pContext, String url,
						   Response.ErrorListener errorListener, Response.Listener<T> listener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected void deliverResponse(T response) {
		// With a null listener, a successful response is dropped.
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	public String decodeBody(NetworkResponse response) {
		String data = "";
		try {
			// The charset comes from the response's Content-Type header, or UTF-8 when none is
			// given. If decoding throws, the empty string is returned.
			data = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

}
