/*
 * A Volley POST request for the user's offline use time, signed with a hash over a type value, the
 * current date string and the app version. Its address comes from AppConfig properties captured at
 * construction. Its JSON reply is reduced to code, result and msg strings for the listener.
 */
package com.obdera.frame.net;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.log.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户离线时长
 *
 */
public class OfflineUseTimeRequest extends Request {
    private Context context;
    private Properties properties;
    private Response.Listener<ContentValues> listener;
    private String logTag = "GetOffLineUseTime";

    @Override
    protected void deliverResponse(Object response) {
        notifyResult((ContentValues) response);
    }

    public OfflineUseTimeRequest(Context context,
                                 Response.ErrorListener errorListener, Response.Listener<ContentValues> listener) {
        super(Method.POST, "", errorListener);
        this.context = context;
        this.listener = listener;
        // Read once here; a null value makes getUrl throw NullPointerException when Volley asks
        // for the address.
        this.properties = AppConfig.getInstance().getProperties();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> map = new HashMap<String, String>();
        // The same time string is both hashed and sent, so the two match within one getParams
        // call.
        String time = DateUtil.formatDate(new java.util.Date());
        // The key starts with "2", the same value sent as type, followed by the time, the version
        // name and a fixed suffix.
        String key = "2" + time + DeviceInfo.getVersionName(context) + "1PKEY_SALT";
        String pkey = HashUtil.hash(key);
        map.put("time", time);
        map.put("type", "2");
        map.put("platformSource", "1");
        map.put("version", DeviceInfo.getVersionName(context));
        map.put("pkey", pkey);
        return map;
    }

    protected void notifyResult(ContentValues result) {
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    @Override
    public String getUrl() {

        // The two properties are joined as they are, so a missing one shows up as "null" in the
        // address.
        return properties.getProperty("analysisapi") + properties.getProperty("OFFLINE_USE_TIME");
    }

    @Override
    protected Response<ContentValues> parseNetworkResponse(
            NetworkResponse response) {
        Response<ContentValues> result;
        try {

            String jsonString = null;
            // If response is null, jsonString stays null, parseJson returns null, and the request
            // ends as an error.
            if (response != null)
                jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // parseJson returns null only for a null string or when the JSONObject constructor
            // throws, because contentValues is assigned after the constructor.
            ContentValues values = parseJson(jsonString);
            // 不是JSON的答复（解析得null）按失败交给errorListener
            result = values != null ? Response.success(values,
                    HttpHeaderParser.parseCacheHeaders(response)) : Response.error(new VolleyError());
        } catch (Exception e) {
            result = Response.error(new VolleyError(e));
        }
        return result;
    }

    private ContentValues parseJson(String jsonString) {
        ContentValues contentValues = null;
        if (jsonString != null) {
            JSONObject jsonObjectAll;
            try {
                jsonObjectAll = new JSONObject(jsonString);
                // optString yields an empty string for any missing field, so all three keys are
                // present whenever the JSON parses.
                contentValues = new ContentValues();
                String code = jsonObjectAll.optString("code");
                String result = jsonObjectAll.optString("result");
                String errortext = jsonObjectAll.optString("msg");

                contentValues.put("code", code);
                contentValues.put("result", result);
                contentValues.put("msg", errortext);
            } catch (JSONException e) {
                e.printStackTrace();
                LogHelper.error(logTag, e.getMessage().toString());
            }
        }
        return contentValues;
    }
}
