/*
 * A Volley POST request that registers an account with username, password, real name and mobile
 * number, then parses the XML reply into ContentValues with code, uid and sid. The address parts,
 * the domain and the signing key come from AppConfig properties captured at construction. When the
 * reply's code is "0", a token upload for the new uid starts inside parseNetworkResponse, on
 * Volley's worker thread, before the listener is called.
 */
package com.obdera.frame.net;

import android.content.ContentValues;
import android.content.Context;
import android.util.Xml;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.analysis.TokenUploader;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;

/**
 * 注册请求
 *
 */
public class RegisterRequest extends Request {
    private Context context;
    private String username;
    private String password;
    private String realName;
    private String mobile;
    private String bind;
    private String flag;
    private Response.Listener<ContentValues> listener;
    private Properties properties;

    @Override
    protected void deliverResponse(Object response) {
        notifyResult((ContentValues) response);
    }

    public RegisterRequest(Context context, String username, String password,
                           String realName, String mobile,
                           Response.ErrorListener errorListener, Response.Listener<ContentValues> listener) {
        super(Method.POST, "", errorListener);
        this.context = context;
        this.username = username;
        this.password = password;
        this.realName = realName;
        this.mobile = mobile;
        // bind and flag are always "1" here. flag is both sent and appended to the hash input, so
        // the two stay equal.
        this.bind = "1";
        this.flag = "1";
        this.listener = listener;
        // Read once; null properties make getUrl and getParams throw NullPointerException.
        this.properties = AppConfig.getInstance().getProperties();
    }

    protected void notifyResult(ContentValues result) {
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    @Override
    public String getUrl() {
        return this.properties.getProperty("courseapi") + this.properties.getProperty("USER_REGISTER");
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> map = new HashMap<String, String>();
        String privateStr = this.properties.getProperty("PERSONAL_KEY");
        String domain = properties.getProperty("domain");
        // The hash input is the trimmed username, the domain, the password, the word android, the
        // PERSONAL_KEY property and flag, in that order. The domain and the trimmed username are
        // the same values sent below.
        String key = username.trim() + domain + password + "android"
                + privateStr + flag;
        String pKey = HashUtil.hash(key);
        map.put("pkey", pKey);
        map.put("username", username.trim());
        map.put("domain", domain);
        map.put("passwd", password);
        map.put("memberlevel", "android");
        // realName and username are trimmed, so they must be non-null; mobile and password are
        // sent unchanged.
        map.put("realname", realName.trim());
        map.put("mobile", mobile);
        map.put("memberkey", "MEMBER_KEY");
        map.put("level", DeviceInfo.getLevel(this.context));
        map.put("mid", DeviceInfo.getDeviceId(this.context));
        map.put("version", DeviceInfo.getVersionName(this.context));
        map.put("platformSource", DeviceInfo.getPlatformSource(this.context));
        map.put("appkey", DeviceInfo.getAppKey(this.context));
        map.put("bind", bind);
        map.put("flag", flag);
        return map;
    }

    @Override
    protected Response<ContentValues> parseNetworkResponse(
            NetworkResponse response) {
        Response<ContentValues> result = null;
        // With a null response, the method returns null rather than a Response object.
        if (response != null) {
            try {
                ContentValues resultValues = parseXml(new ByteArrayInputStream(
                        response.data));
                // The code check runs before success is decided, so a reply with code "0" starts
                // the upload before the listener runs. If the ssouid tag is missing, null is
                // passed as the uid.
                if (resultValues != null && "0".equals(resultValues.getAsString("code"))) {
                    new TokenUploader(context).uploadToken(resultValues.getAsString("uid"));
                }
                if (resultValues != null) {
                    result = Response.success(resultValues, HttpHeaderParser
                            .parseCacheHeaders(response));
                } else {
                    result = Response.error(new VolleyError());
                }
            } catch (Exception e) {
                result = Response.error(new VolleyError(e));
            }
        }
        return result;
    }

    private ContentValues parseXml(InputStream is) {
        ContentValues cv = null;
        XmlPullParser xp = Xml.newPullParser();
        try {
            xp.setInput(is, "UTF-8");
            int event = xp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        // Created on the first event. If setInput throws, cv stays null and the
                        // caller reports an error. A failure partway through the document keeps
                        // the values read so far.
                        cv = new ContentValues();
                        break;
                    case XmlPullParser.START_TAG:
                        if (xp.getName().equalsIgnoreCase("code")) {
                            cv.put("code", xp.nextText());
                        } else if (xp.getName().equalsIgnoreCase("ssouid")) {
                            cv.put("uid", xp.nextText());
                        } else if (xp.getName().equalsIgnoreCase("sid")) {
                            cv.put("sid", xp.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = xp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cv;
    }
}
