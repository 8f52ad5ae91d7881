/*
 * A Volley string request that hands its listener only the reply's "code" field as a string. It
 * passes "" when the body is not a JSON object or has no "code". An empty code therefore looks the
 * same to the listener as a malformed reply.
 */
package com.obdera.chinaacc.ebook.shelf.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeStringRequest extends StringRequest {
    public CodeStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected void deliverResponse(String response) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("code")) {
                result = jsonObject.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.deliverResponse(result);
    }
}
