/*
 * Asks the update server whether a newer build exists and, if so, shows a dialog whose confirm
 * button opens the download url with ACTION_VIEW. check() sends a Volley request tagged TAG
 * through BaseApplication, and handleResponse() compares the reply's versionCode with
 * FrameConfig.versionCode. stop() sets stopped and cancels the requests under that tag, so a reply
 * that arrives afterwards shows nothing.
 */
package com.obdera.frame.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.config.FrameConfig;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 检查新版本：服务器版本号大于本地（FrameConfig.versionCode）时提示下载。
 * 来源SETTING（设置里手动检查）时，没有新版本或检查失败也会提示。
 */
public class UpdateChecker {

	private static final String TAG = "UpdateChecker";

	private final Activity activity;
	private final String source;
	private boolean stopped;

	public UpdateChecker(Activity activity, String source) {
		this.activity = activity;
		this.source = source;
	}

	public void check() {
		if (!FrameConfig.updateEnabled)
			return;
		// Reset here so a checker that was stopped earlier can run again.
		stopped = false;
		Map<String, String> params = new HashMap<String, String>();
		params.put("appkey", DeviceInfo.getAppKey(activity));
		params.put("version", DeviceInfo.getVersionName(activity));
		params.put("platformSource", "1");
		// The base url comes from the analysisapi property; StringUtil.buildUrl appends the params
		// url-encoded.
		String url = StringUtil.buildUrl(AppConfig.getInstance().getProperties().getProperty("analysisapi")
				+ "/getUpdateInfo.shtm", params);
		StringRequest request = new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogHelper.error(TAG, "检查更新失败：" + error);
				if (!stopped && "SETTING".equals(source))
					ToastUtil.show(activity, "检查更新失败，请稍后重试");
			}
		});
		BaseApplication.getInstance().addToRequestQueue(request, TAG);
	}

	private void handleResponse(String response) {
		// Returning when the activity is finishing avoids showing a dialog on a screen that is
		// going away.
		if (stopped || activity.isFinishing())
			return;
		try {
			JSONObject json = new JSONObject(response);
			// Both conditions must hold. For example, code "1" with a server versionCode of 12
			// against a local 11 shows the dialog, while 11 against 11, or a missing versionCode
			// (read as 0), falls through to the SETTING toast.
			if ("1".equals(json.optString("code")) && json.optInt("versionCode") > FrameConfig.versionCode) {
				final String downloadUrl = json.optString("downloadUrl");
				new AlertDialog.Builder(activity).setTitle("发现新版本 " + json.optString("versionName"))
						.setMessage(json.optString("info"))
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
							}
						}).setNegativeButton("以后再说", null).show();
			} else if ("SETTING".equals(source)) {
				ToastUtil.show(activity, "当前已是最新版本");
			}
		} catch (Exception e) {
			LogHelper.error(TAG, e.toString());
		}
	}

	/**
	 * 停止检查，不再提示
	 */
	public void stop() {
		stopped = true;
		// cancelAll(TAG) cancels every request carrying this tag, including requests started by
		// other UpdateChecker instances.
		BaseApplication.getInstance().getRequestQueue().cancelAll(TAG);
	}
}
