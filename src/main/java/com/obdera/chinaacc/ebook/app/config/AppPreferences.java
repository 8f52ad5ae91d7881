/*
 * Reads and writes app settings in the shared preferences object inherited from AppPrefs, mostly
 * as one getter and setter pair per key, with a default returned while nothing is stored. Each
 * setter here commits at once, so the value is written before it returns. Some keys are built from
 * arguments or from the date: image URLs per trimmed type, the close-dialog flag per day, and the
 * quest-point flag per given suffix.
 */
package com.obdera.chinaacc.ebook.app.config;

import android.content.SharedPreferences;

import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.net.AppPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppPreferences extends AppPrefs {

	/**
	 * Created lazily on first request; the static helpers use prefs directly and need no instance.
	 */
	protected static AppPreferences instance;

	private static String debugKey = "is_using_debug";
	private static String versionKey = "version";

	private final String privacyKey = "allow_privacy_privileges";

	private static String startTimeKey = "START_TIME";

	public static AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}

	/**
	 * Static, unlike most accessors here; proxy play defaults to true.
	 */
	public static boolean getProxyPlay() {
		return prefs.getBoolean("proxy_play", true);
	}

	public static void setProxyPlay(boolean proxyPlay) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("proxy_play", proxyPlay);
		editor.commit();
	}

	/**
	 * 用于标示是否第一次启动
	 */
	public void setAppFirstStart(boolean isFirrt) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("app_first_start", isFirrt);
		editor.commit();
	}

	/**
	 * Returns "" until a uid is saved.
	 */
	public String getUid() {
		return prefs.getString("uid", "");
	}

	public void setUid(String uid) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("uid", uid);
		editor.commit();
	}

	public String getBookShelfErratum() {
		return prefs.getString("book_shelf_erratum", "");
	}

	public void setBookShelfErratum(String manifest) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("book_shelf_erratum", manifest);
		editor.commit();
	}

	/**
	 * 保存图片url
	 */
	public void saveImageUrl(String type, String imageUrl) {
		// Empty text or the literal text null leaves the stored URL unchanged. The key is the
		// trimmed type plus image_url, so type " cover " gives coverimage_url; a null type throws
		// on trim.
		if (StringUtil.isNotEmpty(imageUrl) && !"null".equals(imageUrl)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(type.trim() + "image_url", imageUrl);
			editor.commit();
		}
	}

	/**
	 * 获取图片url
	 */
	public String getImageUrl(String type) {
		String imageUrl = prefs.getString(type.trim() + "image_url", "");
		// A stored literal null is returned as empty text, the same as the default.
		if ("null".equals(imageUrl)) {
			return "";
		} else {
			return imageUrl;
		}
	}

	/**
	 * 保存版本号
	 */
	public void setVersion(int versionCode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(versionKey, versionCode);
		editor.commit();
	}

	public int getVersion() {
		// Returns 0 until a version code is saved.
		return prefs.getInt(versionKey, 0);
	}

	public boolean isHotRecommShown() {
		return prefs.getBoolean("has_show_hotrecomm", false);
	}

	public void setHotRecommShown(boolean isShow) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("has_show_hotrecomm", isShow);
		editor.commit();
	}

	public void setLeadMajorId(String majorId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lead_major_id", majorId);
		editor.commit();
	}

	public String getLeadMajorId() {
		return prefs.getString("lead_major_id", "");
	}

	public boolean isNightModel() {
		return prefs.getBoolean("nightModel", false);
	}

	public void setNightModel(boolean isNightModel) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("nightModel", isNightModel);
		editor.commit();
	}

	public int getBrightness() {
		return prefs.getInt("Brightness", 50);
	}

	public void setBrightness(int brightness) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("Brightness", brightness);
		editor.commit();
	}

	public boolean isReadFirstRun() {
		// Both first-run flags, this one and fbxFirst, read true until they are set to false.
		return prefs.getBoolean("ReadFirstRun", true);
	}

	public void setReadFirstRun(boolean isFirstRun) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ReadFirstRun", isFirstRun);
		editor.commit();
	}

	public boolean isFbxFirst() {
		return prefs.getBoolean("fbxFirst", true);
	}

	public void setFbxFirst(boolean FbxFirst) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("fbxFirst", FbxFirst);
		editor.commit();
	}

	public int getReadTheme() {
		return prefs.getInt("ReadTheme", 0);
	}

	public void setReadTheme(int readTheme) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ReadTheme", readTheme);
		editor.commit();
	}

	/**
	 * Defaults until stored: text size 18, text style 1, turn-page model 2, brightness 50, read
	 * theme 0.
	 */
	public int getReadTextSize() {
		return prefs.getInt("ReadTextSize", 18);
	}

	public void setReadTextSize(int textSize) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ReadTextSize", textSize);
		editor.commit();
	}

	public int getReadTextStyle() {
		return prefs.getInt("ReadTextStyle", 1);
	}

	/**
	 * These defaults apply until a value is stored.
	 */
	public int getLineSpacing() {
		return prefs.getInt("LineSpacing", 80);
	}

	public void setLineSpacing(int lineSpacing) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("LineSpacing", lineSpacing);
		editor.commit();
	}

	public void setReadTextStyle(int textStyle) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ReadTextStyle", textStyle);
		editor.commit();
	}

	public int getModelOfTurnPage() {
		return prefs.getInt("ModelOfTurnPage", 2);
	}

	public void setModelOfTurnPage(int model) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ModelOfTurnPage", model);
		editor.commit();
	}

	public void setMoreAppTime(String moreAppCacheTime) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("MoreAppTime", moreAppCacheTime);
		editor.commit();
	}

	public boolean isAutoCollectMistake() {
		return prefs.getBoolean("is_auto_collect_mistake", true);
	}

	public void setAutoCollectMistake(boolean isAutoCollectMistake) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_auto_collect_mistake", isAutoCollectMistake);
		editor.commit();
	}

	public String getLastShowTime() {
		// Returns either the default "0" or a date that saveLastShowTime wrote as yyyy-MM-dd, so
		// callers must handle both forms.
		return prefs.getString("last_show_time", "0");
	}

	public void saveLastShowTime(Date lastShowTime) {
		// Keeps only the date part, formatted in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String strLastShowTime = sdf.format(lastShowTime);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("last_show_time", strLastShowTime);
		editor.commit();
	}

	/**
	 * 题库的ebookId
	 */
	public String getExamEbookId() {
		return prefs.getString("exam_ebook_id", "");
	}

	public void setExamEbookId(String examEbookId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("exam_ebook_id", examEbookId);
		editor.commit();
	}

	/**
	 * Generic int store under any key; getInt below reads 0 for a missing key.
	 */
	public void saveInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public int getScanCourseVideoCount() {
		return prefs.getInt("scan_course_video_count", 0);
	}

	public void setScanCourseVideoCount(int count) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("scan_course_video_count", count);
		editor.commit();
	}

	public void markQuestPointBought(String jsonUrlLasep) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("config_quest_point_is_buy" + jsonUrlLasep, true);
		editor.commit();
	}

	public boolean isCloseDialogShown() {
		// The key starts with today's date from DateUtils.format, so the flag reads false again on
		// a new day, while keys from earlier days stay stored.
		String today = DateUtils.format(new Date());
		return prefs.getBoolean(today + "isShowCloseDialog", false);
	}

	public void markCloseDialogShown() {
		String today = DateUtils.format(new Date());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(today + "isShowCloseDialog", true);
		editor.commit();
	}

	public void setUserTextSize(int size) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("user_text_size", size);
		editor.commit();
	}

	public int getUserTextSize() {
		// Returns 0 until a size is saved.
		return prefs.getInt("user_text_size", 0);
	}

	public void setDebugMode(boolean isDebug) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(debugKey, isDebug);
		editor.commit();
	}

	public boolean isDebugMode() {
		return prefs.getBoolean(debugKey, false);
	}

	public boolean isPrivacyAllowed() {
		// Privacy consent and debug mode both default to false.
		return prefs.getBoolean(privacyKey, false);
	}

	public void setPrivacyAllowed(boolean allow) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(privacyKey, allow);
		editor.commit();
	}

}
