/*
 * A plain Volley GET string request: StringRequest decodes the body, and the listener receives the
 * whole response text unparsed.
 */
package com.obdera.chinaacc.ebook.shopping.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * 图书密钥请求，原样返回服务器的 JSON 文本（code、key）
 */
public class BookKeyRequest extends StringRequest {

    public BookKeyRequest(String url, Response.Listener<String> listener,
                          Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }
}
