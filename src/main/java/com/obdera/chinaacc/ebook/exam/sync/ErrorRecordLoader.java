/*
 * Requests, for the account held by PageExtra and one question id, the server's list of earlier
 * answers to that question, and hands them to the caller's callback as PaperMeta objects. The
 * constructor captures the ids, the callback and the application's shared Volley queue.
 * fetchErrorRecords builds a signed query and enqueues a string request, and that request's
 * listener parses the JSON. Without a network connection only a toast is shown and the callback is
 * not invoked.
 */
package com.obdera.chinaacc.ebook.exam.sync;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppStringUtils;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.model.entity.PaperMeta;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.widget.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorRecordLoader {
    private Context context;
    private String userId;
    private String questionId;
    private RequestQueue requestQueue;
    private ErrorRecordCallback callback;

    public interface ErrorRecordCallback {
        void onResult(String code, ArrayList<PaperMeta> records, String msg);
    }

    public ErrorRecordLoader(Context context, String questionId, ErrorRecordCallback callback) {
        this.context = context;
        // userId is read once here, so a later account change is not seen by an existing loader.
        userId = PageExtra.getAccountId();
        this.questionId = questionId;
        this.callback = callback;
        requestQueue = BaseApplication.getInstance().getRequestQueue();
    }

    public void fetchErrorRecords() {
        boolean network = NetworkUtil.isNetworkAvailable(context);
        if (network) {
            Map<String, String> params = new HashMap<>();
            String time = DateUtils.getCurrentTime();
            // The hash input is userId, questionId, platform source, version name, time and sign
            // key, joined in that order. The time string hashed here is the one sent as "time", so
            // both come from the single call above.
            params.put("pkey", HashUtil.hash(
                    userId + questionId + AppUrls.getPlatformSource() + DeviceInfo.getVersionName(context) + time + AppUrls.getSignKey()));
            params.put("time", time);
            params.put("userID", userId);
            params.put("platformSource", AppUrls.getPlatformSource());
            params.put("version", DeviceInfo.getVersionName(context));
            params.put("questionID", questionId);
            // All parameters go into the URL built by StringUtil.buildUrl, and the request is a
            // plain StringRequest with no body.
            String url = StringUtil.buildUrl(AppUrls.getBaseUrl() + ApiConstants.QUESTION_ERROR_RECORD, params);
            StringRequest request = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseResponse(response);
                }

                // The callback runs only from here. An empty response, malformed JSON or a missing
                // "code" field (getString throws) ends with nothing reported, and since no error
                // listener is passed, a failed request reports nothing either.
                private void parseResponse(String response) {
                    LogHelper.debug("QuestionErrorRecordTask", response);
                    if (StringUtil.isNotEmpty(response)) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.getString("code");
                            String msg = jsonObject.optString("msg");
                            if ("1".equals(code)) {
                                JSONArray objects = jsonObject.optJSONArray("errorList");
                                // records stays null when errorList is absent, but becomes an
                                // empty list when errorList is present and every entry is dropped;
                                // callers see these two cases differently.
                                ArrayList<PaperMeta> records = null;
                                if (objects != null) {
                                    records = new ArrayList<>();
                                    for (int index = 0; index < objects.length(); index++) {
                                        JSONObject ob = objects.optJSONObject(index);
                                        if (ob != null) {
                                            PaperMeta r = new PaperMeta();
                                            r.setTitle(questionId);
                                            r.setContent(ob.optString("userAnswer"));
                                            r.setDateTime(ob.optString("time"));
                                            // Entries with an empty userAnswer are skipped: an
                                            // errorList of three objects where one has an empty
                                            // userAnswer yields two records, each titled with this
                                            // loader's questionId.
                                            if (AppStringUtils.isNotEmpty(r.getContent())) {
                                                records.add(r);
                                            }
                                        }
                                    }
                                }
                                callback.onResult(code, records, msg);
                            } else {
                                // Any code other than "1" is passed through with null records and
                                // the server's msg.
                                callback.onResult(code, null, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, null);
            requestQueue.add(request);
        } else {
            ToastUtil.show(context, "网络连接失败，请联网重试!");
        }
    }
}
