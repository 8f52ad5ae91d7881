/*
 * Static helpers: screen size in pixels from display metrics, a non-blank check, and a lenient
 * string-to-float parse built on that check.
 */
package com.obdera.chinaacc.ebook.app.util;

/**
 * 字符串工具
 */
public class AppStringUtils {

	/**
	 * 屏幕宽高（像素）
	 */
	public static int[] getScreenSize(android.content.Context context) {
		android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static boolean isNotEmpty(String str) {
		return str != null && str.trim().length() > 0 && !"null".equals(str);
	}

	/**
	 * 把字符串转为数字，为空或不是数字时返回0
	 */
	public static float parseNumber(String str) {
		if (!isNotEmpty(str)) {
			return 0f;
		}
		// For example " 3.5 " gives 3.5f, while null, blank text, "null" and "abc" all give 0f.
		try {
			return Float.parseFloat(str.trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}
}
