/*
 * Wraps a SharedPreferences file named by the "appname" value from AppConfig, offering typed get
 * and put calls through a lazily created singleton. init reads the configuration, so AppConfig
 * must already be initialised. If the properties are missing or appname is empty, prefs stays
 * null. Every put commits synchronously on the calling thread, and every getter returns the
 * supplied default when the key is absent.
 */
package com.obdera.frame.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.obdera.frame.util.StringUtil;

import java.util.Properties;

/**
 * 应用偏好设置
 * <p> 使用配置文件中appname的值作为SharedPreferences的名称
 */

public class AppPrefs {

	/**
	 * Static, so every instance shares it. It stays null until init finds a non-empty appname, and
	 * every instance method below dereferences it, so calling them before then throws
	 * NullPointerException.
	 */
	public static SharedPreferences prefs;
	private static String appName;
	private static Context context = null;
	private static AppPrefs instance = null;

	/**
	 * invocation of constructor method.
	 */
	protected AppPrefs() {
	}

	/**
	 * 初始化
	 *
	 * @param ctx
	 *            ctx
	 */

	public static void init(Context ctx) {
		context = ctx;
		// Reads AppConfig's cached properties, which load from assets only if AppConfig.init has
		// already run with a context.
		Properties props = AppConfig.getInstance().getProperties();
		if (props != null) {
			appName = props.getProperty("appname");
			if (StringUtil.isNotEmpty(appName)) {
				prefs = context.getSharedPreferences(appName,
						Context.MODE_PRIVATE);
			}
		}
	}

	/**
	 * 获取共享实例
	 *
	 * @return the shared instance
	 */
	public static AppPrefs getInstance() {
		if (instance == null) {
			instance = new AppPrefs();
		}
		return instance;
	}

	/**
	 * 保存长整型
	 *
	 * @param key
	 *            key
	 * @param value
	 *            value
	 * 
	 */

	public void putLong(String key, long value) {
		Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * 取得长整型
	 *
	 * @param key
	 *            key
	 * @param value
	 *            value
	 * @return long
	 */
	public long getLong(String key, long value) {
		return prefs.getLong(key, value);
	}

	/**
	 * 存储boolean
	 *
	 * @param key
	 *            key
	 * @param value
	 *            value
	 * 
	 */
	public void putBoolean(String key, boolean value) {
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 取得boolean
	 *
	 * @param key
	 *            key
	 * @param value
	 *            value
	 * @return boolean
	 */
	public boolean getBoolean(String key, boolean value) {
		return prefs.getBoolean(key, value);
	}

	/**
	 * 取得字符串
	 *
	 * @param key
	 *            key
	 * @param value
	 *            value
	 * @return String
	 */
	public String getString(String key, String value) {
		return prefs.getString(key, value);
	}

	/**
	 * 存储字符串
	 *
	 * @param key
	 *            key
	 * @param value
	 *            value
	 * 
	 */
	public void putString(String key, String value) {
		Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 删除项
	 *
	 * @param key
	 *            key
	 */
	public void remove(String key) {
		Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * 保存mid
	 *
	 * @param mid
	 *            mid
	 *
	 */
	public void saveMid(String mid) {
		// Writes under the fixed key "mid"; getMid returns an empty string when nothing has been
		// saved.
		Editor editor = prefs.edit();
		editor.putString("mid", mid);
		editor.commit();
	}

	/**
	 * 取得mid
	 *
	 * @return String
	 *            mid
	 */
	public String getMid() {
		return prefs.getString("mid", "");
	}

}
