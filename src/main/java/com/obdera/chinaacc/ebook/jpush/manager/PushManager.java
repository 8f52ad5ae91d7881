/*
 * Switches JPush on or off for the device and counts unread push messages for the signed-in
 * account.
 */
package com.obdera.chinaacc.ebook.jpush.manager;

import android.content.Context;
import android.database.Cursor;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.jpush.JPushHistoryContentProvider;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送开关和未读消息数
 */
public class PushManager {

	/** 登录后打开推送，关闭时停止推送 */
	public static void setPushEnabled(Context context, boolean enabled) {
		if (enabled) {
			// resumePush is called only when push is stopped; stopPush runs on every disable.
			if (JPushInterface.isPushStopped(context)) {
				JPushInterface.resumePush(context);
			}
		} else {
			JPushInterface.stopPush(context);
		}
	}

	/** 当前用户的未读推送消息数 */
	public static int getUnreadCount(Context context) {
		int count = 0;
		// Only _id is fetched since just the row count is used. Rows must match this package, the
		// current account and state 0.
		Cursor cursor = context.getContentResolver().query(JPushHistoryContentProvider.CONTENT_URI,
				new String[] { "_id" }, "package=? and uid=? and state=0",
				new String[] { context.getPackageName(), PageExtra.getAccountId() }, null);
		// A null cursor counts as zero.
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
}
