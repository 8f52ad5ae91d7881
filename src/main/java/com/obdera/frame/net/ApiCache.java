/*
 * Records, for each API string, the time it was last requested, in a private preferences file
 * named "ApiCache", and compares that time with a duration the caller passes in. init must run
 * first. Until then, clearCache and updateCacheTime do nothing, and isCacheValid returns false for
 * any nonzero duration. Stored keys are hashed from the API string with the image loader library's
 * MD5 file name generator, so the API text itself never appears as a key.
 */
package com.obdera.frame.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;

import java.util.Date;

/**
 * 接口缓存<br>
 * 使用shareprefrence实现缓存时间控制。
 */
public class ApiCache {

	protected static SharedPreferences prefs;

	/**
	 * 初始化
	 * 
	 * @param context
	 *            context
	 */
	public static void init(Context context) {
		prefs = context.getSharedPreferences("ApiCache", Context.MODE_PRIVATE);
	}

	/**
	 * 清除接口缓存
	 */
	public static void clearCache() {
		if (prefs != null)
			prefs.edit().clear().commit();
	}

	/**
	 * 更新接口请求时间
	 * 
	 * @param api
	 *            api
	 */
	public static void updateCacheTime(String api) {
		if (prefs != null && StringUtil.isNotEmpty(api)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(encodeKey(api), DateUtil.formatDate(new Date(), DateUtil.DATE_TIME));
			editor.commit();
			LogHelper.info("ApiCache", "更新接口缓存至当前时间,api=%s", api);
		}
	}

	/**
	 * 把key 编码
	 * 
	 * @param str
	 *            str
	 * @return String
	 */
	private static String encodeKey(String str) {
		com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator md = new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator();
		return md.generate(str);
	}

	/**
	 * 接口缓存是否有效
	 * 
	 * @param minutes
	 *            缓存时长
	 * @param api
	 *            api
	 * @return boolean
	 */
	public static boolean isCacheValid(int minutes, String api) {
		boolean isValid = true;
		// A duration of 0 always returns true without reading anything. Otherwise, with minutes
		// 30, an elapsed value of 45 returns true and 10 returns false. Elapsed results of -1 and
		// 0 are fixed at true and false.
		if (minutes != 0) {
			if (prefs != null && StringUtil.isNotEmpty(api)) {
				String datetime = prefs.getString(encodeKey(api), "");
				int elapsed = DateUtil.elapsedSince(datetime);
				if (elapsed == -1)
					isValid = true;
				else if (elapsed == 0)
					isValid = false;
				else if (elapsed >= minutes) {
					isValid = true;
				} else {
					isValid = false;
				}
			} else {
				isValid = false;
			}
		}
		return isValid;
	}
}
