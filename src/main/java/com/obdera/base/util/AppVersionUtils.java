package com.obdera.base.util;

import android.content.Context;

import com.obdera.frame.util.DeviceInfo;

/**
 * 应用版本号（同 DeviceInfo.getVersionName）
 */
public class AppVersionUtils {

	public static String getVersionName(Context context) {
		return DeviceInfo.getVersionName(context);
	}
}
