/*
 * Static device and app helpers used across screens: a custom toast, hiding the inline loading
 * view and the keyboard, SIM and network checks, exit and logout, and storage checks and deletes.
 * removeBookFile builds paths from getSdCardPath and the AppUrls directories, then clears them
 * with the recursive delete.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ActivityLifecycleTracker;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.faq.store.FaqStore;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.UserPrefs;

import java.io.File;

/**
 * 
 * 设备及应用相关的工具方法
 */
public class DeviceUtils {

	private static final String TAG = "DeviceUtils";

	/**
	 * 下载需要的最小剩余空间
	 */
	private static final long MIN_FREE_SPACE = 10 * 1024 * 1024;

	/**
	 * 带图标的提示
	 */
	public static void showTip(Context context, int iconId, int textId) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Padding values are raw pixels, not dp, so the toast looks smaller on dense screens.
		layout.setPadding(24, 16, 24, 16);
		layout.setBackgroundColor(0xCC000000);
		ImageView icon = new ImageView(context);
		icon.setImageResource(iconId);
		layout.addView(icon);
		TextView text = new TextView(context);
		text.setText(textId);
		text.setTextColor(0xFFFFFFFF);
		text.setPadding(16, 0, 0, 0);
		layout.addView(text);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 隐藏页面上的加载提示
	 */
	public static void hideLoading(Activity activity) {
		// The whole parent of iv_loading is hidden, so layouts must wrap the icon in its own
		// container. Screens without the icon are left untouched.
		View loading = activity.findViewById(R.id.iv_loading);
		if (loading != null) {
			loading.clearAnimation();
			((View) loading.getParent()).setVisibility(View.GONE);
		}
	}

	/**
	 * 登录请求返回后收起输入法
	 */
	public static void afterLogin(Activity activity) {
		// Nothing happens when no view has focus, since there is no window token to close the
		// keyboard against.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean isDebugMode() {
		return AppPreferences.getInstance().isDebugMode();
	}

	/**
	 * 是否有SIM卡
	 */
	public static boolean hasSimCard(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Every state other than absent or unknown counts as present, so a locked or not-ready
		// card still returns true.
		int state = tm.getSimState();
		return state != TelephonyManager.SIM_STATE_ABSENT
				&& state != TelephonyManager.SIM_STATE_UNKNOWN;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 退出应用
	 */
	public static void exitApp(Context context) {
		// The tracker is told first and the activity finished before the process is killed, since
		// nothing after killProcess runs.
		ActivityLifecycleTracker.getInstance().onAppExit(context);
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 注销：清除登录状态及保存的帐号
	 */
	public static void logout(Activity activity) {
		PageExtra.setLoggedIn(false);
		AppPreferences.getInstance().setUid("");
		// 登录看门狗不再查询注销的帐号
		UserPrefs.setUid("");
		// 书城列表随之改为未登录的
		PageExtra.setShelfChanged(true);
		// 答疑新回复数量属于注销的帐号
		FaqStore.clear(activity);
		activity.finish();
	}

	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 存储空间是否足够
	 */
	public static boolean hasEnoughSpace(Context context, String path) {
		// StatFs needs an existing path, so this climbs to the nearest existing ancestor. For
		// /sdcard/a/b where only /sdcard exists, /sdcard is measured. A path with no existing
		// ancestor returns false.
		File dir = new File(path);
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		if (dir == null) {
			return false;
		}
		StatFs stat = new StatFs(dir.getAbsolutePath());
		// Strictly more than 10 MiB (10485760 bytes) must be available.
		return stat.getAvailableBytes() > MIN_FREE_SPACE;
	}

	/**
	 * 删除文件或目录
	 */
	public static boolean deleteFile(String path) {
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		// File.delete fails on a non-empty directory, so children go first, and listFiles is null
		// for plain files. Only the top-level result is returned, so a child that could not be
		// deleted shows up here as false.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/**
	 * 删除图书在存储卡上的文件（已购及试读）
	 */
	public static void removeBookFile(Book book) {
		String sdcard = getSdCardPath() + File.separator;
		// Both copies of the book are removed: <sdcard>/<buybookdir>/<bookId> and
		// <sdcard>/<trialbookdir>/<bookId>. A missing copy just returns false, which is ignored.
		deleteFile(sdcard + AppUrls.getBuyBookDir() + File.separator + book.getBookId());
		deleteFile(sdcard + AppUrls.getTrialBookDir() + File.separator + book.getBookId());
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException.
			// It is logged and swallowed, so callers can call this unconditionally.
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			LogHelper.debug(TAG, "receiver not registered");
		}
	}
}
