/*
 * Fetches the list of majors as XML through a Volley GET request. parseNetworkResponse runs on
 * Volley's worker thread, turns the raw body into MajorEntity objects with parseMajors, and wraps
 * the list with cache headers. deliverResponse later hands that list to the listener given to the
 * constructor. A body that fails to parse reaches the listener as null, not through the error
 * listener.
 */
package com.obdera.chinaacc.ebook.app.request;

import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.app.entity.MajorEntity;
import com.obdera.frame.log.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LeadMajorRequest extends Request {

    @Override
    protected void deliverResponse(Object response) {
        notifyResponse((List<MajorEntity>) response);

    }

    private Response.Listener<List<MajorEntity>> responseListener;

    public LeadMajorRequest(String url, Response.Listener<List<MajorEntity>> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        this.responseListener = responseListener;
    }

    @Override
    protected Response<List<MajorEntity>> parseNetworkResponse(NetworkResponse response) {
        List<MajorEntity> majorEntityList = null;
        try {
            // The decoded text is built only for the debug log; parsing below reads the raw bytes
            // as UTF-8 whatever charset the headers declare.
            String jsonStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            LogHelper.debug("LeadMajorRequest", jsonStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (response != null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(response.data);
            if (inputStream != null) {
                majorEntityList = this.parseMajors(inputStream);
            }
        }
        return Response.success(majorEntityList, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void notifyResponse(List<MajorEntity> parsedResponse) {
        if (responseListener != null) {
            responseListener.onResponse(parsedResponse);
        }
    }

    /**
     * Builds one MajorEntity per classType element, filling it from its classID, className,
     * classbgcolor, orderNum and picUrl children, and returns null on any parse error.
     */
    private List<MajorEntity> parseMajors(InputStream is) {
        MajorEntity major = null;
        XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
        List<MajorEntity> majors = null;
        try {
            parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The list exists from the start of the document, so a well-formed body
                        // with no classType elements yields an empty list.
                        majors = new ArrayList<MajorEntity>();
                        break;
                    case XmlPullParser.START_TAG:
                        // Once a start tag is seen, this inner loop consumes events until it meets
                        // a tag named res in any letter case. For example, with
                        // <res><classType><classID>5</classID></classType></res> the root res
                        // start tag skips the loop. The next start tag, classType, enters it,
                        // reads one entity with classId 5, and the loop stops at the closing res.
                        while (eventType != XmlPullParser.END_DOCUMENT && (eventType == XmlPullParser.TEXT || parser.getName() == null
                                || !parser.getName().equalsIgnoreCase("res"))) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    if (parser.getName() == null) {
                                        parser.next();
                                        continue;
                                    }
                                    if (parser.getName().equalsIgnoreCase("classType")) {
                                        major = new MajorEntity();
                                    } else if (parser.getName().equalsIgnoreCase("classID")) {
                                        // nextText reads the element's text and leaves the parser
                                        // on its end tag. A child tag that comes before any
                                        // classType finds major null, and the resulting exception
                                        // makes the whole method return null.
                                        major.setClassId(parser.nextText());
                                    } else if (parser.getName().equalsIgnoreCase("className")) {
                                        major.setClassName(parser.nextText());
                                    } else if (parser.getName().equalsIgnoreCase("classbgcolor")) {
                                        major.setClassBgColor(parser.nextText());
                                    } else if (parser.getName().equalsIgnoreCase("orderNum")) {
                                        // A non-numeric orderNum throws NumberFormatException,
                                        // caught below, so the whole list is discarded.
                                        major.setOrderNum(Integer.valueOf(parser.nextText()));
                                    } else if (parser.getName().equalsIgnoreCase("picUrl")) {
                                        major.setPicUrl(parser.nextText());
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    // The object that the opening classType created is added to
                                    // the list only when that element closes.
                                    if (parser.getName().equalsIgnoreCase("classType")) {
                                        majors.add(major);
                                    }
                                    break;
                            }
                            eventType = parser.next();
                        }

                        break;
                }
                eventType = parser.next();
            }
            return majors;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
}
