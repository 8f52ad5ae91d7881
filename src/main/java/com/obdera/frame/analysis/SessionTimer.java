/*
 * Asks the server, through the application's Volley queue, whether this device's login is still
 * valid, at a set interval. start schedules a check after one interval on a main-thread handler,
 * and each check schedules the next through next. The chain stops when no uid is stored or the
 * server answers code 0, which sends a kick broadcast. Code 2 opens the warning page and keeps
 * checking. Calling start again clears any pending check, so only one chain runs.
 */
package com.obdera.frame.analysis;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.ui.UserWarningWebActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.AppPrefs;
import com.obdera.frame.net.UserPrefs;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录看门狗：登录后按设定的间隔查询本设备的登录是否仍然有效；账号被别的设备挤下线时
 * 发出踢出广播（KickReceiver接收），并停止查询；账号被警告时打开用户警告页面
 */
public class SessionTimer {

	/**
	 * Receivers must match this exact string to get the kick broadcast.
	 */
	public static final String ACTION_KICK = "android.intent.action.BRAOADCAST_ACTION_KICK";
	/**
	 * 用户警告页面
	 */
	public static String BASE_URL = "http://member.ebook.example/mobilewap/wap/moniexam/login/logWarning.shtm";
	/**
	 * 登录状态查询
	 */
	private static final String CHECK_URL = "http://member.ebook.example/mobilewap/wap/moniexam/login/checkLogin.shtm";
	private static final String TAG = "SessionTimer";

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Default two minutes (120000 ms); a change applies from the next scheduled check.
	 */
	private long interval = 2 * 60 * 1000;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			checkLogin();
		}
	};

	public SessionTimer(Context context) {
		this.context = context;
	}

	/**
	 * 查询间隔（毫秒）
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * 开始（或重新开始）计时，一个间隔后第一次查询
	 */
	public void start() {
		// Removing first stops repeated starts from running two chains at once.
		handler.removeCallbacks(check);
		handler.postDelayed(check, interval);
	}

	/**
	 * Unlike start it clears nothing; it is called only after a check has run.
	 */
	private void next() {
		handler.postDelayed(check, interval);
	}

	private void checkLogin() {
		String uid = UserPrefs.getUid();
		// 没有登录过的账号，不再查询
		if (StringUtil.isEmpty(uid)) {
			// The chain ends here until start is called again.
			return;
		}
		if (!NetworkUtil.isNetworkAvailable(context)) {
			// When offline, this round is skipped and retried after one interval.
			next();
			return;
		}
		String time = DateUtil.format(new Date());
		String mid = DeviceInfo.getDeviceId(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("mid", mid);
		params.put("sid", AppPrefs.getInstance().getString("sid", ""));
		params.put("platformSource", "1");
		params.put("time", time);
		// pkey is the lowercase hex MD5 of uid, mid and time joined with a constant string, in
		// that order, matching the values sent.
		params.put("pkey", HashUtil.hash(uid + mid + time + "YOUR_PKEY_SALT"));
		StringRequest request = new StringRequest(StringUtil.buildUrl(CHECK_URL, params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							// Code 0 kicks and returns without next, ending the chain.
							if ("0".equals(json.optString("code"))) {
								kick(json.optString("msg", "您的账号已在其他设备登录，请重新登录"));
								return;
							}
							// Code 2 warns and falls through to next; any other code only
							// schedules the next check.
							if ("2".equals(json.optString("code"))) {
								warn(json.optString("username"));
							}
						} catch (Exception e) {
							LogHelper.error(TAG, e.toString());
						}
						next();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogHelper.error(TAG, "查询登录状态失败：" + error);
						// Network failures also keep the chain going.
						next();
					}
				});
		BaseApplication.getInstance().addToRequestQueue(request, TAG);
	}

	private void warn(String userName) {
		LogHelper.info(TAG, "账号被警告：" + userName);
		Intent intent = new Intent(context, UserWarningWebActivity.class);
		// Needed because the stored context is the application context, not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("uid", UserPrefs.getUid());
		intent.putExtra("username", userName);
		context.startActivity(intent);
	}

	private void kick(String message) {
		LogHelper.info(TAG, "账号被踢出：" + message);
		Intent intent = new Intent(ACTION_KICK);
		// 指定包名，清单中注册的接收者才能收到
		intent.setPackage(context.getPackageName());
		// The extras carry the package name and the message for the receiver.
		intent.putExtra("pakagename", context.getPackageName());
		intent.putExtra("WatchDog_message", message);
		context.sendBroadcast(intent);
	}
}
