/*
 * Posts a token to the server through REQUEST_TOKEN and reports start, success and failure to an
 * optional RequestCallback. Unlike the member-level and usage-time uploaders, it keeps no state in
 * UserPrefs, so a failed upload is not retried here.
 */
package com.obdera.frame.analysis;

import static com.obdera.frame.api.ApiRequestType.REQUEST_TOKEN;

import android.content.Context;

import com.android.volley.VolleyErrorHelper;
import com.obdera.frame.api.RequestCallback;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.request.RequestTask;
import com.obdera.frame.request.TaskListener;
import com.obdera.frame.request.params.ParamsBuilder;
import com.obdera.frame.util.NetworkUtil;

public class TokenUploader {

    private Context context;

    public TokenUploader(Context context) {
        this.context = context;
    }

    public void uploadToken(String token) {
        uploadToken(token, null);
    }

    public void uploadToken(String token, final RequestCallback<String> callback) {
        // 网络可用检查
        if (NetworkUtil.isNetworkAvailable(context)) {
            if (callback != null)
                callback.onStart();
            // 设置请求参数map
            REQUEST_TOKEN.arg = new ParamsBuilder().setData(token).build();
            // The task is built from REQUEST_TOKEN after its arg is set, so the token goes out
            // with it; the token is not checked for null or empty first.
            final RequestTask<String> task = new RequestTask<String>(REQUEST_TOKEN);
            task.addListener(new TaskListener() {
                @Override
                public void onSuccess() {
                    String json = task.getResult();
                    LogHelper.info("AToken", "提交token成功：" + json);
                    if (callback != null)
                        callback.onSuccess(json);
                }

                @Override
                public void onFailure(Throwable t) {
                    // The message is handed to the callback as returned, with no fallback text
                    // when it is empty.
                    String msg = VolleyErrorHelper.getMessage(t, context);
                    LogHelper.error("AToken", "提交Token失败" + msg);
                    if (callback != null)
                        callback.onFailure(msg);
                }
            });
            task.execute();
        }
    }
}
