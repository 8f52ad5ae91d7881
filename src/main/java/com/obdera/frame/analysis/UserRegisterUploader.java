/*
 * Registers a user with the analysis server by queueing a single form POST on the application-wide
 * Volley queue. registerUser fills the request's params with time, appKey, uid, memberid,
 * channelID and a pkey hash built from those values. The reply is left to the listeners, which
 * only log it.
 */
package com.obdera.frame.analysis;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.NetworkUtil;

import java.util.Date;
import java.util.Map;

/**
 * 提交注册用户
 */
public class UserRegisterUploader {

    private Context context;
    private final String insertUserPath = "/user/insertUser.shtm";

    public UserRegisterUploader(Context context) {
        this.context = context;
    }

    /**
     * 注册用户
     * <p/>
     * uids[0] 为 uid，uids[1] 为 memberid；pkey 由 uid、channelID、appKey、time 与固定串拼接后计算
     */
    public void registerUser(final String... uids) {

        // A null context or null uids returns quietly. Fewer than two uids throws at uids[1], and
        // the catch below logs it.
        if (context == null || uids == null) {
            return;
        }
        try {

            if (context != null && NetworkUtil.isNetworkAvailable(context)) {

                StringRequestWithBody request = new StringRequestWithBody("http://analysis.example/analysisApi" + insertUserPath,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                logSuccess(s);
                            }

                            public void logSuccess(final String json) {
                                LogHelper.info("AUserRegister", "提交注册用户成功：" + json);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        LogHelper.error("AUserRegister", "提交注册用户失败：" + volleyError.toString());
                    }
                });


                // Entries are put into the map that getParams returns, and all of them are added
                // before the request is queued.
                Map<String, String> params = request.getParams();
                // One time string is both sent as "time" and hashed into pkey, so the two match.
                String time = DateUtil.format(new Date());
                params.put("time", time);

                String uid = uids[0];
                String channelID = DeviceInfo.getChannelId(context);
                String appKey = DeviceInfo.getAppKey(context);
                params.put("appKey", appKey);
                params.put("uid", uid);
                params.put("memberid", uids[1]);
                params.put("channelID", channelID);
                // The parts are joined in the order uid, channelID, appKey, time, then the fixed
                // string. For uid u1, channel c, key k and time T, the hashed text is u1ckT
                // followed by that string. Changing the order or any of these values changes pkey.
                String pkey = HashUtil.hash(uid + channelID + appKey + time + "YOUR_PKEY_SALT");
                params.put("pkey", pkey);
                // The request is tagged "AUserRegister" in the queue.
                BaseApplication.getInstance().addToRequestQueue(request, "AUserRegister");

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.error("AUserRegister", "提交用户购课失败" + e.toString());
        }
    }

}
