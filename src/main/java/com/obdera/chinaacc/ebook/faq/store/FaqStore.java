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
	 * 没有保存过时为 "0"
	 */
	public static String getPreference(Context context, String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "0");
	}
}
