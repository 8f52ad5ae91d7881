/*
 * A Volley GET request that asks whether a username exists. It signs the query with a hash of a
 * domain constant, the current date, the command name and the trimmed username. All parameters go
 * into the URL, which is rebuilt on each getUrl call, so the date and pkey reflect the moment of
 * that call. The XML reply is parsed into ContentValues, but only its "code" value reaches the
 * listener.
 */
package com.obdera.frame.net;

import android.content.ContentValues;
import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 用户是否存在请求
 *
 */
public class CheckUserExistRequest extends Request {

    private String username;
    private Response.Listener<String> listener;


    @Override
    protected void deliverResponse(Object response) {
        notifyResult((String) response);
    }

    public CheckUserExistRequest(String username, Response.ErrorListener errorListener, Response.Listener<String> listener){
        super(Method.GET, "", errorListener);

        this.username = username;
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> result = null;
        // With a null response, the method returns null rather than a Response object.
        if(response != null) {
            try {
                ContentValues resultValues = parseXml(new ByteArrayInputStream(
                        response.data));

                if(resultValues != null) {
                    // A reply without a code tag still succeeds, and the listener receives null.
                    result = Response.success((String) resultValues.get("code"), HttpHeaderParser
                            .parseCacheHeaders(response));
                } else {
                    result =Response.error(new VolleyError());
                }
            } catch (Exception e) {
                result = Response.error(new VolleyError(e));
            }
        }
        return result;
    }


    /**
     * 验证是否存在的结果监听
     * @param code code
     */
    protected void notifyResult(String code) {
        if (listener != null) {
            listener.onResponse(code);
        }
    }

    @Override
    public String getUrl() {
        String mainUrl_cn = "http://portal.example/api/index.php";
        return StringUtil.buildUrl(mainUrl_cn, buildParams());
    }

    private Map<String, String> buildParams() {
        Map<String, String> map = new HashMap<String, String>();
        String domain = "DOMAIN_KEY";
        String cmd = "ucChkExist";
        final String dateStr = DateUtil.formatDate(new Date());
        // username must be non-null because it is trimmed here. The trimmed form is used both in
        // the hash and in the sent parameter, so the two always match.
        String name = username.trim();
        // The hash input order is domain, date, command, name. For example, name "amy" with date
        // string D gives the key domain + D + "ucChkExist" + "amy".
        String key = domain + dateStr + cmd + name;
        String pKey = HashUtil.hash(key);
        map.put("cmd", cmd);
        map.put("username", name);
        map.put("pkey", pKey);
        map.put("time", dateStr);
        return map;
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
                        // Created on the first event so that later tags can be stored. If setInput
                        // throws, null is returned and parseNetworkResponse reports an error.
                        cv = new ContentValues();
                        break;
                    case XmlPullParser.START_TAG:
                        // Tag names match ignoring case. count and domainlist are collected too,
                        // but parseNetworkResponse never reads them.
                        if (xp.getName().equalsIgnoreCase("code")) {
                            cv.put("code", xp.nextText());
                        } else if (xp.getName().equalsIgnoreCase("msg")) {
                            cv.put("msg", xp.nextText());
                        } else if (xp.getName().equalsIgnoreCase("count")) {
                            cv.put("count", xp.nextText());
                        } else if (xp.getName().equalsIgnoreCase("domainlist")) {
                            cv.put("domainlist", xp.nextText());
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
