/*
 * Opens the push history database through JPushHistoryDbHelper at schema version 2.
 */
package com.obdera.chinaacc.ebook.push.db;

import android.content.Context;

import com.obdera.frame.jpush.ui.JPushHistoryDbHelper;

/**
 * 推送消息记录库（与 JPushHistoryContentProvider 同一库、同一版本）
 */
public class PushDbHelper extends JPushHistoryDbHelper {

	public PushDbHelper(Context context) {
		super(context, 2);
	}
}
