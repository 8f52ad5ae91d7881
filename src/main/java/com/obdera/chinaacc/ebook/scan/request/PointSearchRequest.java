/*
 * Sends a knowledge-point search to the server through a Volley request queue and reports the
 * parsed reply to a MessageHandler. A caller creates it with a handler, calls setQuery, then send.
 * send signs the query parameters and queues the request. The response callback runs parseResponse
 * and wraps its outcome in a Message: what 0 with the ScanResult, -1 when parsing yields null, and
 * -2 on a Volley error.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.bean.ScanPoint;
import com.obdera.chinaacc.ebook.scan.bean.ScanResult;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索知识点的请求
 */
public class PointSearchRequest {

    /**
     * May be null; in that case both callbacks discard the outcome without notifying anyone.
     */
    private MessageHandler listener;
    private String pointName;
    private int rowStart;

    public PointSearchRequest(MessageHandler listener) {
        this.listener = listener;
    }

    /**
     * send reads these fields directly, so set them first. A null pointName becomes the text
     * "null" in both the parameter map and the signature.
     */
    public void setQuery(String pointName, int rowStart) {
        this.pointName = pointName;
        this.rowStart = rowStart;
    }

    public void send() {

        // 获取URL
        String url = AppUrls.getHost() + ApiConstants.SEARCH_POINT;
        StringRequestWithBody request = new StringRequestWithBody(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogHelper.debug("ScanCourseRequest", "response: " + response);
                ScanResult result = parseResponse(response);
                if (listener != null) {
                    Message msg = Message.obtain();
                    // A null result covers a reply that is not JSON and a code other than 1 or 2,
                    // so both reach the handler as -1.
                    if (result == null) {
                        msg.what = -1;
                    } else {
                        msg.what = 0;
                        msg.obj = result;
                    }
                    listener.handleMessage(msg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    Message msg = Message.obtain();
                    msg.what = -2;
                    listener.handleMessage(msg);
                }
            }
        });

        Map<String, String> params = null;
        try {
            // All parameters are written into this map before the request is handed to the queue
            // at the end of send.
            params = request.getParams();
            String time = DateUtils.format(new Date());
            // The signature concatenates the name, start row, end row (start + 4), time and sign
            // key with no separators. For example, name "tax" with rowStart 0 hashes "tax04"
            // followed by the time and key. The same time string is also sent as the time
            // parameter.
            String pkey = HashUtil.hash(pointName + String.valueOf(rowStart) + String.valueOf(rowStart + 4) + time + AppUrls.getSignKey());
            params.put("pointName", pointName);
            params.put("rowNumStart", String.valueOf(rowStart));
            params.put("rowNumEnd", String.valueOf(rowStart + 4));

            params.put("platformSource", "1");
            params.put("version", PageExtra.getSessionToken());

            params.put("time", time);
            params.put("pkey", pkey);

            LogHelper.debug("ScanCourseRequest", StringUtil.buildUrl(url, params));
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        BaseApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Returns a ScanResult only when the reply's code is 1 or 2. A missing code reads as 0 through
     * optInt, so it returns null, as any parsing exception does.
     */
    private ScanResult parseResponse(String result) {
        ScanResult scanResult = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");

            // 如果解析成功
            if (code == 1 || code == 2) {
                ScanResult parsed = new ScanResult();
                parsed.setCode(code);

                // 命中知识点列表解析
                ArrayList<ScanPoint> points = new ArrayList<ScanPoint>();
                // A missing or non-array pointList leaves the list empty rather than null. Entries
                // that are not objects are skipped.
                JSONArray pointList = jsonObject.optJSONArray("pointList");
                if (pointList != null)
                    for (int i = 0; i < pointList.length(); i++) {
                        JSONObject optJSONObject = pointList.optJSONObject(i);
                        if (optJSONObject != null) {

                            ScanPoint point = new ScanPoint();
                            point.setPointName(optJSONObject.optString("pointName"));
                            // IDs are read as ints and then turned into strings, so a missing or
                            // non-numeric ID becomes "0".
                            point.setBoardID(String.valueOf(optJSONObject.optInt("boardID")));

                            point.setCreateTime(optJSONObject.optString("createTime"));
                            point.setCourseId(optJSONObject.optInt("courseID"));
                            point.setFaqCnt(optJSONObject.optInt("faqCnt"));
                            point.setPointLevel(optJSONObject.optInt("pointLevel"));
                            point.setPointID(String.valueOf(optJSONObject.optInt("pointID")));
                            point.setChapterID(String.valueOf(optJSONObject.optInt("chapterID")));
                            point.setEbookCnt(optJSONObject.optInt("ebookCnt"));
                            point.setPointYear(optJSONObject.optInt("pointYear"));
                            point.setCourseName(optJSONObject.optString("courseName"));
                            point.setCourseCnt(optJSONObject.optInt("courseCnt"));
                            points.add(point);
                        }
                    }

                ArrayList<ScanResult.PointTeachers> pointTeacherList = new ArrayList<ScanResult.PointTeachers>();
                // Same tolerant parsing as pointList: a missing array gives an empty teacher list.
                JSONArray pointTeachList = jsonObject.optJSONArray("pointTeachList");
                if (pointTeachList != null)
                    for (int i = 0; i < pointTeachList.length(); i++) {
                        JSONObject optJSONObject = pointTeachList.optJSONObject(i);
                        if (optJSONObject != null) {

                            // PointTeachers is an inner class of ScanResult, so it must be created
                            // through the enclosing parsed instance.
                            ScanResult.PointTeachers pointTeachers = parsed.new PointTeachers();
                            pointTeachers.setPointID(String.valueOf(optJSONObject.optInt("pointID")));
                            // The teacher list is stored as the raw string value of teacherList
                            // and is not parsed further.
                            pointTeachers.setTeachers(optJSONObject.optString("teacherList"));
                            pointTeacherList.add(pointTeachers);
                        }
                    }
                parsed.setPointList(points);
                parsed.setTeacherList(pointTeacherList);
                // 全部解析完成后才返回结果
                scanResult = parsed;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.debug("SearchPointRequest", e.toString());
        }
        return scanResult;
    }
}
