package com.obdera.base.util;

import android.content.Context;

import com.obdera.frame.util.NetworkUtil;

/**
 * 网络是否可用（同 NetworkUtil.isNetworkAvailable）
 */
public class NetworkUtils {

	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtil.isNetworkAvailable(context);
	}
}
