/*
 * Sets the user id as the JPush alias together with a tag set, through one lazily created shared
 * instance whose callback only logs the result code.
 */
package com.obdera.frame.jpush.util;

import android.content.Context;

import com.obdera.frame.log.LogHelper;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

/**
 * 设置极光推送的别名（用户id）和标签（所购图书、专业）
 */
public class JPushTagHelper {

	private static JPushTagHelper instance;

	public static synchronized JPushTagHelper getInstance() {
		if (instance == null) {
			instance = new JPushTagHelper();
		}
		return instance;
	}

	private final TagAliasCallback callback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			LogHelper.debug("JPushTagHelper", "setAliasAndTags code=" + code + " alias=" + alias + " tags=" + tags);
		}
	};

	public void setTags(Context context, String uid, Set<String> tags) {
		// The application context is passed, so the SDK holds no reference to a calling activity.
		JPushInterface.setAliasAndTags(context.getApplicationContext(), uid, tags, callback);
	}
}
