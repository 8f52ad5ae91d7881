/*
 * Callback through which request classes hand back their result as an Android Message.
 */
package com.obdera.chinaacc.ebook.scan.callback;

import android.os.Message;

/**
 * 请求结果回调：what 0 成功，-1 解析或返回码失败，-2 网络失败（各请求另有约定的见其说明）
 */
public interface MessageHandler {

	void handleMessage(Message msg);
}
