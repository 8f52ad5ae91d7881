/*
 * Turns every change notification on the observed content into a MSG_CHANGED message on the
 * handler it was built with, so that thread can reload.
 */
package com.obdera.frame.jpush.ui;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * 监听推送消息记录的变化，变化时给 handler 发 12357001
 */
public class MsgObserver extends ContentObserver {

	public static final int MSG_CHANGED = 12357001;

	private Handler handler;

	public MsgObserver(Handler handler) {
		super(handler);
		this.handler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		handler.sendEmptyMessage(MSG_CHANGED);
	}
}
