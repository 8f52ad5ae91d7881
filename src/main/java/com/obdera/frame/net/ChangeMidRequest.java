/*
 * A Volley POST request that sends a user id and a new mid with a hash signature, then parses the
 * XML reply into ContentValues holding "code" and "msg". The constructor takes the app name from
 * BaseApplication. getParams builds the form body when Volley sends the request.
 * parseNetworkResponse turns the bytes into ContentValues on Volley's worker thread, and
 * deliverResponse then hands them to the listener.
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
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 修改mid
 *
 */
public class ChangeMidRequest extends Request {
    private Context context;
    private String ssouid;
    private String mid;
    private String appName;
    /**
     * getUrl returns this fixed address, so it replaces the empty URL given to the superclass
     * constructor wherever getUrl is called.
     */
    private String url = "http://portal.example/interface/changeMid.php";
    private Response.Listener<ContentValues> listener;

    @Override
    protected void deliverResponse(Object response) {
        notifyResult((ContentValues) response);
    }

    public ChangeMidRequest(Context context, String ssouid, String mid,
            Response.ErrorListener errorListener, Response.Listener<ContentValues> listener) {
        super(Method.POST, "", errorListener);
        this.context = context;
        this.ssouid = ssouid;
        this.mid = mid;
        this.appName = BaseApplication.appName;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> map = new HashMap<String, String>();
        // The signature hashes ssouid, mid and appName in that order plus a fixed suffix, so
        // changing any of these values or their order changes pkey.
        String pKey = HashUtil.hash(ssouid + mid + appName + "androidPKEY_SALT");
            map.put("memberlevel", "android");
            map.put("memberkey", "MEMBER_KEY");
        map.put("ssouid", ssouid);
        map.put("mid", mid);
        map.put("appname", appName);
        map.put("version", DeviceInfo.getVersionName(context));
        map.put("pkey", pKey);
        return map;
    }

    protected void notifyResult(ContentValues result) {
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    protected Response<ContentValues> parseNetworkResponse(
            NetworkResponse response) {
        Response<ContentValues> result;
        try {

            String xmlString = null;
            if (response != null)
                xmlString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // parseXml swallows its own parse errors, so a malformed body can still yield success
            // with partial or null values. Only exceptions thrown here, such as from the charset
            // lookup, become an error response.
            result = Response.success(parseXml(xmlString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            result = Response.error(new VolleyError(e));
        }
        return result;
    }

    private ContentValues parseXml(String xmlString) {
        // cv is created on the START_DOCUMENT event, which comes first, so the START_TAG branch
        // can put into it. If setInput throws before that, null is returned.
        ContentValues cv = null;
        XmlPullParser xp = Xml.newPullParser();
        if (xmlString != null) {
            try {
                xp.setInput(new ByteArrayInputStream(xmlString.getBytes()),
                        "utf-8");
                int event = xp.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            cv = new ContentValues();
                            break;
                        case XmlPullParser.START_TAG:
                            // Tags are matched case-sensitively and at any depth. A repeated code
                            // or msg tag overwrites the earlier value, and all other tags are
                            // ignored.
                            if (xp.getName().equals("code")) {
                                cv.put("code", xp.nextText());
                            } else if (xp.getName().equals("msg")) {
                                cv.put("msg", xp.nextText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = xp.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cv;
    }
}
