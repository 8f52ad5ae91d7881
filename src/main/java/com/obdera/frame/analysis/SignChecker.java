/*
 * Asks the server whether this installed package passes its signature check, and reacts to the
 * answer. checkSign() sends a POST CallbackRequest built from REQUEST_CHECKSIGN, but only when
 * ApiCache.isCacheValid(1, url) returns true and the network is up. A success stamps the cache
 * time for the same base URL, and that stamp feeds the next isCacheValid check. handleResponse
 * then reads the JSON code: "0" warns the user, opens the returned download path and calls
 * PackageUtil.installApk, "1" only logs, and any other code is ignored.
 */
package com.obdera.frame.analysis;

import static com.obdera.frame.api.ApiRequestType.REQUEST_CHECKSIGN;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.obdera.frame.parser.ParserFactory;
import com.obdera.frame.request.CallbackRequest;
import com.obdera.frame.request.ParseableRequest;
import com.obdera.frame.request.RequestTask;
import com.obdera.frame.request.TaskListener;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.PackageUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import org.json.JSONObject;

import java.util.Map;

/**
 * 签名检验
 */
public class SignChecker {
    Context context;

    public SignChecker(Context context) {
        this.context = context;
    }

    public void checkSign() {
        checkSign(null);
    }

    public void checkSign(final RequestCallback<String> callback) {
        final ApiRequestBuilder requestBuilder = new ApiRequestBuilder(context);
        // baseUrl serves as the key for both isCacheValid and updateCacheTime, and as the request
        // URL.
        final String url = requestBuilder.baseUrl(REQUEST_CHECKSIGN);
        // 判断缓存是否过期
        if (ApiCache.isCacheValid(1, url)) {
            try {
                // 网络可用检查
                if (NetworkUtil.isNetworkAvailable(context)) {
                    if (callback != null)
                        callback.onStart();
                    final RequestTask<String> task = new RequestTask<String>(REQUEST_CHECKSIGN) {
                        @Override
                        protected ParseableRequest<String> createRequest() {
                            // The task passes itself as both listener arguments, so a parsed reply
                            // and a Response.error both return through the TaskListener below.
                            return new CallbackRequest<String>(Request.Method.POST, SignChecker.this.context, url, this, this) {

                                @Override
                                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                    String json = null;
                                    try {
                                        json = (String) ParserFactory.getInstance().getParser("NO_TYPE")
                                                .parse(SignChecker.this.context, null, decodeBody(response));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A parse exception becomes an empty VolleyError and ends
                                        // in onFailure, where an empty message falls back to the
                                        // fixed text.
                                        return Response.error(new VolleyError());
                                    }
                                    return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
                                }

                                @Override
                                protected Map<String, String> getParams() throws AuthFailureError {
                                    return requestBuilder.buildParams(REQUEST_CHECKSIGN);
                                }
                            };
                        }
                    };

                    task.addListener(new TaskListener() {

                        @Override
                        public void onSuccess() {
                            String json = task.getResult();
                            // The cache time is stamped before the callback and handleResponse
                            // run, so any successful reply, even code "0", counts as a completed
                            // check.
                            ApiCache.updateCacheTime(url);
                            if (callback != null)
                                callback.onSuccess(json);
                            // The caller's callback gets the raw json before handleResponse acts
                            // on it.
                            handleResponse(json);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            String msg = VolleyErrorHelper.getMessage(t, context);
                            if (TextUtils.isEmpty(msg))
                                msg = "提交签名失败";
                            LogHelper.error("ASign", msg);
                            if (callback != null)
                                callback.onFailure(msg);
                        }
                    });
                    task.execute();
                }
            } catch (Exception e) {
                // This catches exceptions thrown while building or starting the task; errors
                // during the request itself come through onFailure instead.
                LogHelper.error("ASign", "提交签名失败" + e.toString());
                e.printStackTrace();

            }
        }
    }

    // 验签处理结果
    public void handleResponse(String json) {
        if (StringUtil.isNotEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // getString throws when "code" or "downloadpath" is missing; the catch below
                // handles it, and the failure is only logged.
                String code = jsonObject.getString("code");
                if ("0".equals(code)) {
                    // 下载apk包
                    String downloadPath = jsonObject.getString("downloadpath");
                    ToastUtil.show(context, "请使用官方客户端！");
                    if (StringUtil.isNotEmpty(downloadPath)) {
                        Uri uri = Uri.parse(downloadPath);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // The context can be an application context, as AppService passes one, and
                        // starting an activity from a non-Activity context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // installApk is called right after the view intent is started, in the same
                        // step, without waiting on anything from that intent.
                        PackageUtil.installApk(context);
                    } else {
                        LogHelper.error("ASign", "apk下载路径错误");
                    }
                } else if ("1".equals(code)) {
                    LogHelper.info("ASign", "验签通过");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.info("ASign", e.toString());
            }
        }
    }
}
