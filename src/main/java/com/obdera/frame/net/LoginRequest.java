/*
 * A Volley POST request that logs a user in with username and password and turns the JSON reply
 * into ContentValues for the listener. The URL parts, the domain and the signing key come from
 * AppConfig properties read at construction, so AppConfig must be initialised first. Parsing also
 * has side effects. It saves the sid to AppPrefs, and on code "0" it reports the login, uploads a
 * token and stores the uid in UserPrefs, all before the listener is called.
 */
package com.obdera.frame.net;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.stats.StatisticsManager;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.analysis.TokenUploader;
import com.obdera.frame.config.FrameConfig;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录请求
 *
 */
public class LoginRequest extends Request {
    private Context context;
    private String username;
    private String appName;
    private String password;
    private String logTag = "LoginRequest";
    private Response.Listener<ContentValues> listener;
    /**
     * Read once in the constructor. If AppConfig had no properties, getUrl and buildParams throw
     * NullPointerException.
     */
    private Properties properties;

    @Override
    protected void deliverResponse(Object response){
        notifyResult((ContentValues) response);
    }

    public LoginRequest(Context context, String username, String password,
                        Response.ErrorListener errorListener, Response.Listener<ContentValues> listener) {
        super(Method.POST, "", errorListener);
        this.context = context;
        this.username = username;
        this.password = password;
        this.appName = BaseApplication.appName;
        this.listener = listener;
        this.properties = AppConfig.getInstance().getProperties();
    }

    @Override
    protected Response<ContentValues> parseNetworkResponse(
            NetworkResponse response) {
        Response<ContentValues> result;
        try {
            ContentValues resultValues = null;
            String jsonString = null;
            if (response != null) {
                jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                resultValues = parseResponse(jsonString);
            }
            // If parseResponse returns null, because the body is empty or not valid JSON, null is
            // still delivered as a success, so listeners must handle a null value.
            result = Response.success(resultValues,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            LogHelper.error(logTag, e.toString());
            result = Response.error(new VolleyError(e));
        }
        return result;
    }

    protected void notifyResult(ContentValues result) {
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    @Override
    public String getUrl() {
        // The two property values are joined directly, so a missing one appears as the text "null"
        // in the address.
        String baseUrl = properties.getProperty("courseapi") + properties.getProperty("USER_LOGIN");
        // 参数中含有密码，放在请求体中（getParams），不进地址
        LogHelper.info(logTag, baseUrl);
        return baseUrl;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return buildParams();
    }

    private Map<String, String> buildParams() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // The signature hashes username, domain, password, the word android and PERSONAL_KEY1 in
        // that order. It uses the same domain property that is sent as the domain parameter.
        String pKey = HashUtil.hash(this.username + properties.getProperty("domain")
                + this.password + "android" + properties.getProperty("PERSONAL_KEY1"));

        // In test mode, an empty string is sent instead of the device id.
        paramsMap.put("mid", FrameConfig.testMode ? "" : DeviceInfo
                .getDeviceId(this.context));
        paramsMap.put("username", this.username);
        paramsMap.put("passwd", this.password);
        paramsMap.put("pkey", pKey);
        paramsMap.put("mname", DeviceInfo.getModelName(this.context));
        paramsMap.put("appname", this.appName);
        paramsMap.put("version", DeviceInfo.getVersionName(this.context));
        paramsMap.put("appkey", DeviceInfo.getAppKey(this.context));
        paramsMap.put("domain", properties.getProperty("domain"));
        paramsMap.put("memberlevel", "android");
        paramsMap.put("memberkey", "MEMBER_KEY");
        // A new random number is drawn on each call, so two calls to getParams produce different
        // bodies.
        paramsMap.put("random", String.valueOf(new Random().nextLong()));

        return paramsMap;
    }

    private ContentValues parseResponse(String response) {
        ContentValues ret = null;
        LogHelper.info(logTag, response);
        if (StringUtil.isNotEmpty(response)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                // Created only after the JSON parses. optString turns any missing field into an
                // empty string, so every key is present. The reply fields "fullname", "iconUrl"
                // and "ssouid" are stored under fullName, imgurl and uid.
                ret = new ContentValues();
                String code = jsonObject.optString("code");
                String uid = jsonObject.optString("ssouid");
                ret.put("code", code);
                ret.put("uid", uid);
                String sid = jsonObject.optString("sid");
                ret.put("sid", sid);
                // The sid is saved for every parsed reply, whatever the code, so a rejected login
                // also overwrites it, possibly with an empty string.
                AppPrefs.getInstance().putString("sid", sid);
                ret.put("fullName", jsonObject.optString("fullname"));
                ret.put("imgurl", jsonObject.optString("iconUrl"));
                ret.put("schoolID", jsonObject.optString("schoolID"));
                ret.put("notify", jsonObject.optString("notify"));
                ret.put("mobilePhone", jsonObject.optString("mobilePhone"));
                ret.put("email", jsonObject.optString("email"));
                ret.put("result", response);
                // code is never null here, since optString returns an empty string for a missing
                // field.
                if (code.equals("0")) {
                    // 上报登录相关信息
                    try {
                        Log.d("test",
                                "collectLoginInfo=" + uid
                        );
                        // Exceptions from the statistics call are caught, so they cannot stop the
                        // token upload and the uid storage that follow.
                        StatisticsManager.onLogin(uid,jsonObject.optString("username"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new TokenUploader(context).uploadToken(uid);
                    UserPrefs.setUid(uid);

                } else if ("-12".equals(code)) {
                    // 登录被阻止时单独上报
                    try {
                        Log.d("test",
                                "preventUserLogin=" + uid);
                        // A code of -12 is reported separately; in this case no uid is stored and
                        // no token is uploaded.
                        StatisticsManager.onLoginDenied(
                                uid, jsonObject.optString("username"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogHelper.error(logTag, e.toString());
                return null;
            }
        }
        return ret;
    }

}
