/*
 * Keeps per-book and total counts of new FAQ answers as strings in a private SharedPreferences
 * file. save and clear write synchronously with commit, and getPreference falls back to "0" for
 * keys never saved.
 */
package com.obdera.chinaacc.ebook.faq.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 答疑新回复数量: 键为图书ID时是该书的数量, "faq_all_answer_count" 为总数
 */
public class FaqStore {
	private static final String NAME = "faq_answer_count";

	public static void save(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 清除全部数量(注销时, 数量属于注销的帐号)
	 */
	public static void clear(Context context) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * 没有保存过时为 "0"
	 */
	public static String getPreference(Context context, String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "0");
	}
}
