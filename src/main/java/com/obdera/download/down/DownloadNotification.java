/*
 * Shows one ongoing download-progress notification that opens a chosen activity when tapped. The
 * factory sets up one Notification.Builder with icon, title and tap intent. Each updateProgress
 * call changes the bar and text on that builder and posts again under the same fixed id, so the
 * notification is replaced, not stacked; cancel removes it.
 */
package com.obdera.download.down;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 功能：通知栏下载进度，点击打开指定界面
 */
public class DownloadNotification {

	private static final String CHANNEL_ID = "download";
	/**
	 * Shared by notify and cancel, so every update replaces one notification.
	 */
	private static final int NOTIFY_ID = 0x646f776e;

	private final Context context;
	private final NotificationManager manager;
	private final Notification.Builder builder;

	private DownloadNotification(Context context, Class<?> target, String title, int icon) {
		this.context = context.getApplicationContext();
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, target);
		// Needed because the activity is started from a notification, outside any activity's task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// API 26 and later require a channel; low importance posts without sound.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Ongoing keeps it from being swiped away; alerting once stops each progress update from
		// alerting again.
		builder.setSmallIcon(icon).setContentTitle(title).setContentIntent(pending).setOngoing(true)
				.setOnlyAlertOnce(true);
	}

	public static DownloadNotification create(Context context, Class<?> target, String title, int icon) {
		return new DownloadNotification(context, target, title, icon);
	}

	/**
	 * 显示（更新）下载进度
	 */
	public void updateProgress(int percent, String bookName) {
		// Max is 100, so percent is read as 0 to 100; e.g. 40 with name "A" shows "A 40%".
		builder.setProgress(100, percent, false).setContentText(bookName + " " + percent + "%");
		manager.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * 取消通知
	 */
	public void cancel() {
		manager.cancel(NOTIFY_ID);
	}
}
