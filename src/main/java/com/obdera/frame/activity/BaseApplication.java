/*
 * Application base class that sets up shared state once per process and hands it out through
 * static fields and getters. onCreate fills the static instance and contexts and loads the channel
 * config before preferences. It then reads appname, creates storage directories, builds the Volley
 * queue and the session timer, and starts AppService. Subclasses supply channel loading and
 * directory creation. initFramework is not called from onCreate, so image loading is ready only if
 * a subclass calls it.
 */
package com.obdera.frame.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obdera.frame.analysis.AppService;
import com.obdera.frame.analysis.SessionTimer;
import com.obdera.frame.net.ApiCache;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.net.AppPrefs;

/**
 * 框架的Application基类：加载渠道配置，初始化偏好设置、接口缓存、请求队列和登录看门狗，
 * 创建SD卡目录并启动统计服务
 */
public abstract class BaseApplication extends Application {

	/**
	 * Set in onCreate; null before then.
	 */
	public static BaseApplication instance;
	public static Context appContext;
	/**
	 * Holds the same application context as appContext.
	 */
	public static Context context;
	/**
	 * 配置文件中的appname
	 */
	public static String appName;

	/**
	 * 主渠道
	 */
	protected String mainChannel;
	/**
	 * 入口域名
	 */
	protected String entry;

	private RequestQueue requestQueue;
	private SessionTimer sessionTimer;
	private final AppActivityManager activityManager = new AppActivityManager();

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = getApplicationContext();
		context = appContext;
		// 渠道配置文件要先于偏好设置加载，AppPrefs以其中的appname命名
		initChannel();
		AppPrefs.init(appContext);
		ApiCache.init(appContext);
		// Properties.getProperty gives null when the key is missing, so appName may be null.
		appName = AppConfig.getInstance().getProperties().getProperty("appname");
		createStorageDirs();
		// The queue exists before SessionTimer is built, since its checks go through
		// addToRequestQueue.
		requestQueue = Volley.newRequestQueue(appContext);
		sessionTimer = new SessionTimer(appContext);
		startService(new Intent(appContext, AppService.class));
	}

	/**
	 * 初始化渠道信息，加载相应的配置文件
	 */
	protected abstract void initChannel();

	/**
	 * SD卡下创建文件夹
	 */
	protected abstract void createStorageDirs();

	/**
	 * 初始化框架组件（图片加载）
	 */
	protected void initFramework() {
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
	}

	/**
	 * 提交应用自己的统计数据，由AppService在联网时调用；默认没有
	 */
	public void uploadStatistics() {
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		requestQueue.add(request);
	}

	public <T> void addToRequestQueue(Request<T> request, String tag) {
		// The tag groups requests in the queue, as SessionTimer tags its checks with its own name.
		request.setTag(tag);
		requestQueue.add(request);
	}

	public SessionTimer getSessionTimer() {
		return sessionTimer;
	}

	public AppActivityManager getActivityManager() {
		return activityManager;
	}

	/**
	 * 关闭记录的所有界面
	 */
	public void finishAllActivities() {
		activityManager.finishAll();
	}
}
