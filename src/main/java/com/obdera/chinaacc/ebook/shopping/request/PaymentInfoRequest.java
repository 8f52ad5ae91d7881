/*
 * Fetches order payment details with a GET request and flattens every top-level field of the JSON
 * reply into a map of strings. Parsing happens in parseNetworkResponse on Volley's worker thread.
 * Results reach the listener through deliverResponse, and malformed JSON becomes a ParseError.
 */
package com.obdera.chinaacc.ebook.shopping.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 订单信息：code、orderid、countMoney、payMoney、cardMoney、usercard、msg，值都是字符串
 */
public class PaymentInfoRequest extends Request<Map<String, Object>> {

    private Response.Listener<Map<String, Object>> listener;

    public PaymentInfoRequest(String url, Response.Listener<Map<String, Object>> listener,
                              Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject json = new JSONObject(new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            // Every top-level key is copied, not just the documented ones, so unexpected keys from
            // the server also appear in the map.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString stores numbers and booleans as their text, so a payMoney of 12.5
                // arrives as "12.5".
                map.put(key, json.optString(key));
            }
        } catch (Exception e) {
            // Only unparseable JSON or an unknown charset reaches this branch, and then the error
            // listener receives a ParseError.
            return Response.error(new ParseError(e));
        }
        return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Map<String, Object> response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
