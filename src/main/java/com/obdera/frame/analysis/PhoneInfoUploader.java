/*
 * Uploads device details plus per-app run times as one JSON payload. upload() turns the key#value
 * string into JSON through buildJson and stores it as REQUEST_PHONE's arg. It then runs a
 * RequestTask whose request is replaced by a POST CallbackRequest. The URL is fixed when upload()
 * runs, while the form params are rebuilt from REQUEST_PHONE when the request is sent. On success
 * the cache time for that URL is stamped and UserPrefs.addAppRun is called with an empty string.
 */
package com.obdera.frame.analysis;

import static com.obdera.frame.api.ApiRequestType.REQUEST_PHONE;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyErrorHelper;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.api.RequestCallback;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.ApiCache;
import com.obdera.frame.net.ApiRequestBuilder;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.net.UserPrefs;
import com.obdera.frame.parser.ParserFactory;
import com.obdera.frame.request.CallbackRequest;
import com.obdera.frame.request.ParseableRequest;
import com.obdera.frame.request.RequestTask;
import com.obdera.frame.request.TaskListener;
import com.obdera.frame.request.params.ParamsBuilder;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * 上传手机信息
 */
public class PhoneInfoUploader {
    Context context;

    public PhoneInfoUploader(Context context) {
        this.context = context;
    }

    public void upload(String appKeys) {
        upload(appKeys,null);
    }

    /**
     * 上传手机信息
     *
     * @param appKeys 包含应用KEY值，使用时长的字符串 格式:key1#value,key2#value...
     */
    public void upload(String appKeys, final RequestCallback<String> callback) {

        // No network means an early return before onStart, so a callback sees no events at all.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return;
        }
        if (callback != null) {
            callback.onStart();
        }
        LogHelper.error("APhoneInfo", "upload  APhoneInfo=" + appKeys);
        // This must be set before the task runs, because getParams rebuilds the form params from
        // REQUEST_PHONE at send time.
        REQUEST_PHONE.arg = new ParamsBuilder().setData(buildJson(appKeys)).build();

        final ApiRequestBuilder requestBuilder = new ApiRequestBuilder(context);
        final String url = requestBuilder.buildUrl(REQUEST_PHONE);
        final RequestTask<String> task = new RequestTask<String>(REQUEST_PHONE) {
            @Override
            protected ParseableRequest<String> createRequest() {
                // The task passes itself as both listener arguments, so a parsed success and a
                // Response.error both come back through the TaskListener added below.
                return new CallbackRequest<String>(Request.Method.POST, PhoneInfoUploader.this.context, url, this, this) {

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String json = null;
                        try {
                            json = (String) ParserFactory.getInstance().getParser(ParserFactory.NO_TYPE)
                                    .parse(PhoneInfoUploader.this.context, null, decodeBody(response));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse exception becomes an empty VolleyError, which reaches
                            // onFailure. If VolleyErrorHelper then returns an empty message, the
                            // fixed text below is used.
                            return Response.error(new VolleyError());
                        }
                        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
                    }

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        return requestBuilder.buildParams(REQUEST_PHONE);
                    }
                };
            }
        };

        task.addListener(new TaskListener() {

            @Override
            public void onSuccess() {
                String json = task.getResult();
                LogHelper.info("APhoneInfo", "提交手机信息成功：" + json);
                // This runs only after a successful reply, so a failed upload leaves the app-run
                // prefs untouched.
                UserPrefs.addAppRun("");
                // The stamp uses the same url the request was sent to, as computed before the task
                // was created.
                ApiCache.updateCacheTime(url);
                if (callback != null) {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                String msg = VolleyErrorHelper.getMessage(t, context);
                if (TextUtils.isEmpty(msg))
                    msg = "提交手机信息失败：";
                LogHelper.error("APhoneInfo", msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
        task.execute();

    }

    /**
     * Builds {"phone":{deviceid, platform, version, brand, resolution}, "apprun":[...]}. Pairs are
     * split on ',' and then on '#', and only pieces with at least two parts are kept. For example,
     * "a#30,b#,c#5" gives entries for a (runtime 30) and c (runtime 5), because "b#" splits to
     * just ["b"]. Parts after the second are dropped. Any exception returns "" instead of partial
     * JSON.
     */
    private String buildJson(String appKeys) {
        String deviceid = DeviceInfo.getDeviceId(context);
        String version = DeviceInfo.getVersionName(context);
        String brand = DeviceInfo.getBrand(context);
        String resolution = DeviceInfo.getResolution(context);
        String operator = DeviceInfo.getOperator(context);
        String appVersion = DeviceInfo.getVersionName(context);

        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject phone = new JSONObject();
            phone.put("deviceid", deviceid);
            // platform is written only when AppConfig has properties loaded; otherwise the key is
            // absent.
            if (AppConfig.getInstance().getProperties() != null) {
                phone.put("platform", "1");
            }
            phone.put("version", version);
            phone.put("brand", brand);
            phone.put("resolution", resolution);
            jsonObject.put("phone", phone);

            JSONArray array = new JSONArray();
            JSONObject apprun;
            String values[] = appKeys.split(",");
            for (String value : values) {
                String k_v[] = value.split("#");
                if (k_v.length > 1) {
                    apprun = new JSONObject();
                    String appid = k_v[0];
                    String runtime = k_v[1];
                    apprun.put("network", appid);
                    apprun.put("runtime", runtime);
                    // operator and appVersion are read once per call, so every apprun entry
                    // repeats the same two values.
                    apprun.put("operatorer", operator);
                    apprun.put("appversion", appVersion);
                    array.put(apprun);

                }
            }
            jsonObject.put("apprun", array);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.error("APhoneInfo", e.toString());
            return "";
        }
        return jsonObject.toString();
    }

}
