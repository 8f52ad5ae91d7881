/*
 * Receives activity lifecycle callbacks to measure how long the app stays in the foreground and
 * stores the total through UserPrefs. Time runs from each resume to the following pause and adds
 * up in useTime. When every started activity has stopped, or onAppExit is called, the total is
 * turned into whole seconds, added to the stored use time and appended as a run record. The
 * counters and currentActivity are static, and the lazily created single instance must be
 * registered with the Application to get these calls.
 */
package com.obdera.chinaacc.ebook.app.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.UserPrefs;
import com.obdera.frame.util.DeviceInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 生命周期
 */
@SuppressLint("NewApi")
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	/**
	 * The start and stop counts only ever rise, and they are equal exactly when each started
	 * activity has also stopped.
	 */
	private static int startedCount;
	private static int resumedCount;
	private static int stoppedCount;
	private String logTag = this.getClass().getSimpleName() + "注入信息";
	private static ActivityLifecycleTracker instance;
	private ExecutorService executor = Executors.newFixedThreadPool(2);

	private String startedActivityName;
	private String resumedActivityName;
	private String stoppedActivityName;
	private long resumeTime;
	/**
	 * 本次在前台的使用时长（毫秒）
	 */
	private long useTime;

	/**
	 * The last activity resumed; it is not cleared on pause or destroy.
	 */
	public static Activity currentActivity;

	public static ActivityLifecycleTracker getInstance() {
		if (instance == null) {
			instance = new ActivityLifecycleTracker();
		}
		return instance;
	}

	@Override
	public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
		LogHelper.info(logTag,"=onActivityCreated=" + activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		startedActivityName = activity.getClass().getSimpleName();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumedCount++;
		currentActivity = activity;
		// Milliseconds since boot (elapsedRealtime) of the most recent resume.
		resumeTime = SystemClock.elapsedRealtime();
		resumedActivityName = activity.getClass().getSimpleName();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Adds the span since the matching resume; resumes and pauses alternate, so each span
		// counts once.
		useTime += SystemClock.elapsedRealtime() - resumeTime;
	}

	@Override
	public void onActivityStopped(final Activity activity) {
		// Example: A starts (1), B starts (2), A stops (1), B stops (2). The counts now match, so
		// the app is in the background. A stop during a configuration change is skipped, so a
		// rotation does not split the session.
		stoppedCount++;
		stoppedActivityName = activity.getClass().getSimpleName();
		// 所有界面都已停止，应用退到后台：记下使用时长和运行记录，AppService下次启动时提交
		if (stoppedCount == startedCount && !activity.isChangingConfigurations()) {
			saveUseTime(activity);
		}
	}

	/**
	 * 应用自己退出：进程随即结束，收不到暂停和停止，先记下显示中界面的时长和本次运行记录
	 */
	public void onAppExit(Context context) {
		// Adds the time since the last resume, because no pause follows an exit.
		useTime += SystemClock.elapsedRealtime() - resumeTime;
		saveUseTime(context);
	}

	private void saveUseTime(Context context) {
		// Integer division drops the sub-second rest: 2500 ms stores 2 seconds. useTime is cleared
		// even below one second, so 999 ms stores nothing. The run record is the app key, then #,
		// then the seconds.
		long seconds = useTime / 1000;
		useTime = 0;
		if (seconds > 0) {
			UserPrefs.setUseTime(UserPrefs.getUseTime() + seconds);
			UserPrefs.addAppRun(DeviceInfo.getAppKey(context) + "#" + seconds);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		LogHelper.info(logTag,"=onActivityDestroyed=" + activity);
	}
}
