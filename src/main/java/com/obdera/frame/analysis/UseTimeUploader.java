/*
 * Sends the accumulated usage time, in seconds as AppService passes it. The stored total in
 * UserPrefs is zeroed once the server accepts it, and a failure leaves the total in place for the
 * next send.
 */
package com.obdera.frame.analysis;

import static com.obdera.frame.api.ApiRequestType.REQUEST_USEITME;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyErrorHelper;
import com.obdera.frame.api.RequestCallback;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.UserPrefs;
import com.obdera.frame.request.RequestTask;
import com.obdera.frame.request.TaskListener;
import com.obdera.frame.request.params.ParamsBuilder;
import com.obdera.frame.util.NetworkUtil;

/**
 * 提交使用时间
 *
 */
public class UseTimeUploader {
	private Context context;

	public UseTimeUploader(Context context) {
		this.context = context;
	}

	public void upload(String useTime) {
		upload(useTime, null);
	}

	public void upload(String useTime, final RequestCallback<String> callback) {

		// An empty string stops here before the network check, so no callback fires.
		if (TextUtils.isEmpty(useTime)) {
			return;
		}
		// 网络可用检查
		if (NetworkUtil.isNetworkAvailable(context)) {

			if (callback != null) {
				callback.onStart();
			}
			LogHelper.error("AUseTime", "upload  AUseTime=" + useTime);
			REQUEST_USEITME.arg = new ParamsBuilder().setData(useTime).build();
			final RequestTask<String> task = new RequestTask<String>(REQUEST_USEITME);
			task.addListener(new TaskListener() {

				@Override
				public void onSuccess() {
					String json = task.getResult();
					LogHelper.info("AUseTime", "提交使用时长成功：" + json);
					// Reset only on success: when "3600" is sent and accepted, 0 is stored.
					UserPrefs.setUseTime(0);
					if (callback != null) {
						callback.onSuccess(json);
					}
				}

				@Override
				public void onFailure(Throwable t) {
					String msg = VolleyErrorHelper.getMessage(t, context);
					if (callback != null) {
						callback.onFailure(msg);
					}
				}

			});
			task.execute();
		}
	}
}
