/*
 * On each broadcast, checks whether Wi-Fi or mobile data is connected. When the user is logged in
 * and either link is up, it sets the application's SessionTimer interval to 120000 and starts it.
 */
package com.obdera.chinaacc.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.frame.analysis.SessionTimer;
import com.obdera.frame.log.LogHelper;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String logTag = ConnectionChangeReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		LogHelper.debug(logTag, "网络状态改变");
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isMobileConnected = false, isWifiConnected = false;

		// Every later check sits inside the Wi-Fi checks, so when the Wi-Fi NetworkInfo or its
		// state is null the timer is not started, even if mobile data is connected.
		if (wifiNetInfo != null) {
			NetworkInfo.State wifiState = wifiNetInfo.getState();

			if (null != wifiState) {
				isWifiConnected = NetworkInfo.State.CONNECTED == wifiState;

				// 没有移动网络的设备上可能为 null
				NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				isMobileConnected = mobNetInfo != null && NetworkInfo.State.CONNECTED == mobNetInfo.getState();

				// Nothing is stopped when both links are down; this receiver only ever starts the
				// timer.
				if ((PageExtra.isLoggedIn()) && (isMobileConnected || isWifiConnected)) {
					SessionTimer timer = ModelApplication.getInstance().getSessionTimer();
					timer.setInterval(120000L);
					timer.start();
					LogHelper.debug(logTag, "网络改变广播接受者 开启 watchdog");
				}
			}
		}
	}
}
