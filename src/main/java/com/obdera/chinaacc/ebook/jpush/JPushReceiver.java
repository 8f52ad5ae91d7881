/*
 * Records each custom JPush message as a row in the push history provider under the current
 * account, and flags any shelf book that the message names. Other broadcast actions are ignored.
 */
package com.obdera.chinaacc.ebook.jpush;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.frame.log.LogHelper;

import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * 接收极光推送的自定义消息，存入推送消息记录（日期、包名、未读由 JPushHistoryContentProvider 补上）
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			return;
		}
		Bundle bundle = intent.getExtras();
		ContentValues values = new ContentValues();
		values.put("msg_id", bundle.getString(JPushInterface.EXTRA_MSG_ID));
		values.put("title", bundle.getString(JPushInterface.EXTRA_TITLE));
		values.put("content", bundle.getString(JPushInterface.EXTRA_MESSAGE));
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		values.put("extras", extras);
		// 附加字段里的 url 是消息的链接
		try {
			// If extras is missing or not JSON, the exception skips both the url and the shelf
			// flag, but the row is still inserted below.
			values.put("url", new JSONObject(extras).optString("url"));
			// 勘误推送（按图书标签推送）的 productID 是有新勘误的图书：书架上显示它的勘误标记
			String bookId = new JSONObject(extras).optString("productID");
			// optString gives "" for a missing key, so messages without productID leave the shelf
			// alone.
			if (bookId.length() > 0) {
				new ShelfDao(context).updateErratumFlag(bookId, "1");
			}
		} catch (Exception e) {
			LogHelper.debug("JPushReceiver", "no extras: " + extras);
		}
		// Ties the message to the account signed in when it arrives; PushManager.getUnreadCount
		// filters on this uid.
		values.put("uid", PageExtra.getAccountId());
		context.getContentResolver().insert(JPushHistoryContentProvider.CONTENT_URI, values);
	}
}
