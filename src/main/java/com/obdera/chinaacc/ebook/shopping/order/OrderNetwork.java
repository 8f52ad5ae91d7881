/*
 * Builds signed requests to the order API for submitting an order, submitting an external order
 * id, fetching order information and validating an order, and queues them on the application's
 * shared Volley queue. Each method stamps the current time and hashes a concatenation of request
 * fields, that time and the sign key into pkey. Everything is then encoded into the URL query.
 * Volley results become messages on the caller's Handler: code 11 for success and 10 for failure,
 * except the external-order call, which uses 21 and 20.
 */
package com.obdera.chinaacc.ebook.shopping.order;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.shopping.request.CodeCheckRequest;
import com.obdera.chinaacc.ebook.shopping.request.PaymentInfoRequest;
import com.obdera.chinaacc.ebook.shopping.util.ParamUtil;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 提交订单
 */
public class OrderNetwork implements com.obdera.pay.PayClient.OrderSubmitter, com.obdera.pay.PayManager.PayRequester,
        OrderManager.OrderRequester {

    private static final String TAG = OrderNetwork.class.getName();


    /**
     * 下订单
     */
    @Override
    public void submitOrder(final Context context, final Handler handler, final String uid,
                  String orderId, String totalMoney) {
        // The time string is computed once because the same value must appear both in the hash and
        // in the time parameter; a second call could format a different time.
        String time = DateUtils.formatDate(new Date());
        // The digest input order is orderId, totalMoney, uid, time, then the sign key; reordering
        // or changing any part changes pkey.
        String pkey = HashUtil.hash(orderId + totalMoney + uid + time + AppUrls.getSignKey());
        Map<String, String> params = new HashMap<String, String>();
        params.put("pkey", pkey);
        params.put("time", time);
        params.put("sid", uid);
        params.put("orderID", orderId);
        params.put("totalMoney", totalMoney);
        params.put("version", DeviceInfo.getVersionName(context));
        params.put("platformSource", "1");
        String orderUrl = AppUrls.getApiUrl() + ApiConstants.SUBMIT_ORDER;
        orderUrl = StringUtil.buildUrl(orderUrl, params);
        // The two-argument StringRequest constructor issues a GET request.
        StringRequest requestMethod = new StringRequest(orderUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String message) {
                handle(message);
            }

            public void handle(String message) {
                // An empty body counts as failure (10). Otherwise the raw response string is sent
                // as obj with code 11, not wrapped in a ResultBase.
                if (StringUtil.isNotEmpty(message)) {
                    Message msg = Message.obtain();
                    msg.what = 11;
                    msg.obj = message;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(10);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(10);
            }
        });
        // Enqueuing returns at once; the listeners run later, when Volley delivers the response.
        BaseApplication.getInstance().getRequestQueue().add(requestMethod);
    }

    /**
     * 提交外部订单号
     */
    @Override
    public void submitExternalOrder(final Context context, final Handler handler, final String uid,
                  final String externalId) {
        String time = DateUtils.formatDate(new Date());
        // Here the digest covers uid, time, externalId and the sign key, in that order.
        String pkey = HashUtil.hash(uid + time + externalId + AppUrls.getSignKey());
        Map params = ParamUtil.getParams(null);
        params.put("pkey", pkey);
        params.put("time", time);
        params.put("sid", uid);
        params.put("exterNalId", externalId);
        String externalUrl = AppUrls.getApiUrl() + ApiConstants.EXTERNAL_ORDER;
        externalUrl = StringUtil.buildUrl(externalUrl, params);
        StringRequest requestMethod = new StringRequest(Request.Method.GET,
                externalUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String string) {
                handle(string);
            }

            public void handle(String string) {
                // Any response, even an empty one, is reported as success code 21 with the raw
                // string; only a Volley error yields 20.
                Message msg = Message.obtain();
                msg.what = 21;
                msg.obj = string;
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handler.sendEmptyMessage(20);
            }
        });
        BaseApplication.getInstance().getRequestQueue().add(requestMethod);
    }

    /**
     * 获取订单信息
     */
    @Override
    public void request(final Context context, final Handler handler,
                        String uid, String bookIds) {
        Map<String, String> params = new HashMap<String, String>();
        // sid comes from PageExtra.getAccountName() rather than the uid argument, and that same
        // sid feeds the hash.
        String sid = PageExtra.getAccountName();
        String time = DateUtils.formatDate(new Date());
        // The digest order is bookIds, sid, time, then the sign key.
        String pkey1 = HashUtil.hash(bookIds + sid + time + AppUrls.getSignKey());
        params.put("pkey", pkey1);
        params.put("time", time);
        params.put("sid", sid);
        params.put("bookIDs", bookIds);
        params.put("phoneType", "1");
        params.put("version", DeviceInfo.getVersionName(context));
        params.put("platformSource", "1");
        String getorder = AppUrls.getApiUrl() + ApiConstants.GET_ORDER;
        getorder = StringUtil.buildUrl(getorder, params);
        BaseApplication.getInstance().getRequestQueue().add(new PaymentInfoRequest(getorder, new Response.Listener<Map<String, Object>>() {
            @Override
            public void onResponse(Map<String, Object> map) {
                handle(map);
            }

            public void handle(Map<String, Object> map) {
                Message msg = Message.obtain();
                // The message defaults to failure code 10 with no obj. Only a non-null map whose
                // "code" entry equals "1" becomes code 11, carrying a ResponseData with "code" set
                // to "1" and the whole response map under "map"; OrderManager's handler passes
                // that ResponseData to onSuccess.
                msg.what = 10;
                if (map != null) {
                    ResponseData data = new ResponseData();
                    if ("1".equals((String) map.get("code"))) {
                        data.setValue("code", "1");
                        data.setValue("map", map);
                        msg.what = 11;
                        msg.obj = data;
                    }
                }
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the error, then reports failure code 10 with no obj.
                Log.e("获取订单发生异常:", error.toString());
                handler.sendEmptyMessage(10);
            }
        }));
    }

    /**
     * 校验订单
     */
    @Override
    public void validateOrder(Context context, final Handler handler, String orderId) {
        String time = DateUtils.formatDate(new Date());
        String sid = PageExtra.getAccountName();
        // The validation digest covers only sid, time and the sign key; orderId is sent but not
        // hashed.
        String pkey = HashUtil.hash(sid + time + AppUrls.getSignKey());
        Map<String, String> params = new HashMap<String, String>();
        params.put("pkey", pkey);
        params.put("time", time);
        params.put("sid", sid);
        params.put("orderID", orderId);
        String validateUrl = AppUrls.getApiUrl() + ApiConstants.VALIDATE_ORDER;
        validateUrl = StringUtil.buildUrl(validateUrl, params);
        BaseApplication.getInstance().getRequestQueue().add(new CodeCheckRequest(validateUrl, new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean isSuccess) {
                handle(isSuccess);
            }

            public void handle(Boolean isSuccess) {
                Message msg = Message.obtain();
                // A true result from CodeCheckRequest maps to 11, while false maps to 10, as does
                // a Volley error.
                msg.what = 10;
                if (isSuccess) {
                    msg.what = 11;
                }
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(10);
            }
        }));
    }
}
