/*
 * Sends the stored member id to the server only while a pending flag in UserPrefs is set. A
 * successful reply clears that flag, so later calls do nothing, including the one made on each
 * AppService start. A failed reply leaves the flag set, so the next call tries again. An optional
 * RequestCallback hears start, success and failure.
 */
package com.obdera.frame.analysis;

import static com.obdera.frame.api.ApiRequestType.REQUEST_MEMBERLEVEL;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyErrorHelper;
import com.obdera.frame.api.RequestCallback;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.UserPrefs;
import com.obdera.frame.request.RequestTask;
import com.obdera.frame.request.TaskListener;
import com.obdera.frame.request.params.ParamsBuilder;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.NetworkUtil;

/**
 * 上传联盟ID
 */
public class MemberLevelUploader {
    private Context context;

    public MemberLevelUploader(Context context) {
        this.context = context;
    }

    public void uploadMemberLevel() {
        uploadMemberLevel(null);
    }

    public void uploadMemberLevel(final RequestCallback<String> callback) {
        // 判断是否需要更新联盟ID
        if (UserPrefs.isUpdateLevel()) {
            String memberId = DeviceInfo.getMemberId(context);
            // A literal "null" in any letter case counts as missing, just like empty. This returns
            // before the network check, so a callback never hears onStart.
            if (TextUtils.isEmpty(memberId) || "null".equalsIgnoreCase(memberId)) {
                LogHelper.warn("AUpdateAppMemberLevel", "联盟ID为空！");
                return;
            }
            // 网络可用检查
            if (NetworkUtil.isNetworkAvailable(context)) {
                // arg is set on the shared request type before the task is created from it, and
                // before onStart is sent.
                REQUEST_MEMBERLEVEL.arg = new ParamsBuilder().setData(memberId).build();
                if (callback != null)
                    callback.onStart();
                final RequestTask<String> task = new RequestTask<String>(REQUEST_MEMBERLEVEL);
                task.addListener(new TaskListener() {
                    @Override
                    public void onSuccess() {
                        String json = task.getResult();
                        LogHelper.info("AUpdateAppMemberLevel", "提交联盟ID成功：" + json);
                        // The flag is cleared only here, after the server accepts the id.
                        UserPrefs.setUpdateLevel(false);
                        if (callback != null)
                            callback.onSuccess(json);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        String msg = VolleyErrorHelper.getMessage(t, context);
                        LogHelper.error("AUpdateAppMemberLevel", "提交联盟ID失败：" + msg);
                        if (callback != null)
                            callback.onFailure(msg);
                    }
                });
                task.execute();
            }
        }
    }
}
