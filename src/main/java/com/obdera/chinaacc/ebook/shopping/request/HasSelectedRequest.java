/*
 * Checks the shopping cart against the server with a GET request and parses the reply into a
 * HashMap holding an Integer code and a list of book id strings. Parsing happens in
 * parseNetworkResponse on Volley's worker thread. The map reaches the listener through
 * deliverResponse, or the error listener when parsing fails.
 */
package com.obdera.chinaacc.ebook.shopping.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 购物车与服务器核对：code(Integer 18 成功 / 19 失败 / 39 用户商城信息错误)，books(仍可购买的书籍 id)
 */
public class HasSelectedRequest extends Request<HashMap<String, Object>> {

    private Response.Listener<HashMap<String, Object>> listener;

    public HasSelectedRequest(String url, Response.Listener<HashMap<String, Object>> listener,
                              Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<HashMap<String, Object>> parseNetworkResponse(NetworkResponse response) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject json = new JSONObject(new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            // Unlike the opt calls, getInt throws when code is missing or not a number, which
            // turns the whole reply into a ParseError. A numeric string such as "18" is still
            // accepted.
            map.put("code", json.getInt("code"));
            List<String> books = new ArrayList<String>();
            JSONArray array = json.optJSONArray("books");
            // A missing books array leaves the list empty. getString turns numeric ids into their
            // text form.
            for (int i = 0; array != null && i < array.length(); i++) {
                books.add(array.getString(i));
            }
            map.put("books", books);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
        return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(HashMap<String, Object> response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
