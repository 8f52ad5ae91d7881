/*
 * Fetches the recommended-app list as JSON through a Volley GET request. parseNetworkResponse
 * decodes the body with the charset from the response headers. parseRecommendList turns it into
 * ExamAppInfo objects and stores the server's preTime in AppPreferences, and deliverResponse
 * passes the list to the constructor's listener. Parse failures reach that listener as null or as
 * a partial list, never the error listener.
 */
package com.obdera.chinaacc.ebook.app.request;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.ExamAppInfo;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppRequest extends Request {

    @Override
    protected void deliverResponse(Object response) {
        notifyResponse((List<ExamAppInfo>) response);

    }

    private Response.Listener<List<ExamAppInfo>> responseListener;

    public MoreAppRequest(String url, Response.Listener<List<ExamAppInfo>> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        this.responseListener = responseListener;
    }

    @Override
    protected Response<List<ExamAppInfo>> parseNetworkResponse(NetworkResponse response) {
        List<ExamAppInfo> moreAppList = null;
        try {
            String jsonStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            LogHelper.debug("MoreAppRequest", jsonStr);
            // An empty body skips parsing and delivers null.
            if (!TextUtils.isEmpty(jsonStr)) {
                moreAppList = this.parseRecommendList(jsonStr);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The list, possibly null, is always wrapped as a success with cache headers parsed from
        // the response.
        return Response.success(moreAppList, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void notifyResponse(List<ExamAppInfo> parsedResponse) {
        if (responseListener != null) {
            responseListener.onResponse(parsedResponse);
        }
    }


    private List<ExamAppInfo> parseRecommendList(String json) {
        List<ExamAppInfo> applist = null;
        if (!StringUtil.isNotEmpty(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String status = jsonObject.getString("code");
            // Any code other than "1" returns null before preTime is stored.
            if (!"1".equals(status)) {
                return applist;
            }
            // A missing code or preTime throws JSONException, caught below. The method then
            // returns null, because the list is created only after this point.
            String preTime = jsonObject.getString("preTime");
            AppPreferences.getInstance().setMoreAppTime(preTime);

            // From here on the list is non-null: a response without reccommendList yields an empty
            // list, and an error partway through the array returns the entries read so far.
            applist = new ArrayList<ExamAppInfo>();
            if (jsonObject.has("reccommendList")) {
                JSONArray jsonArray = jsonObject.getJSONArray("reccommendList");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    ExamAppInfo appRecommend = new ExamAppInfo();
                    // optString and optInt never throw; a missing field becomes an empty string or
                    // 0, so an entry holding only appName still produces an object with orderShow
                    // 0.
                    appRecommend.setRecomId(object.optString("recomid"));
                    appRecommend.setAppPackageName(object.optString("appPackageName"));
                    appRecommend.setAppName(object.optString("appName"));
                    appRecommend.setAppNameRecommend(object.optString("appNameRecommend"));
                    appRecommend.setPlatform(object.optString("platform"));
                    appRecommend.setSiteName(object.optString("siteName"));
                    appRecommend.setDownloadLink(object.optString("downloadlink"));
                    appRecommend.setAppUrl(object.optString("appUrl"));
                    appRecommend.setOrderShow(object.optInt("orderShow"));
                    applist.add(appRecommend);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return applist;
    }

}
