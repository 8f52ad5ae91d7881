/*
 * Shows a forced-logout notice. For a kick broadcast aimed at this app, while an account id is set
 * and an app activity is resumed, it builds a MessageDialog with the sent message. The dialog's
 * button exits the app through DeviceUtils.exitApp. KickConfig.stopped turns the whole receiver
 * off.
 */
package com.obdera.chinaacc.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.view.dialog.DialogAnimation;
import com.obdera.chinaacc.ebook.view.dialog.MessageDialog;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.analysis.SessionTimer;
import com.obdera.frame.net.KickConfig;
import com.obdera.frame.util.StringUtil;

public class KickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		// Checked first, so a stopped kick configuration ignores every broadcast, whatever its
		// action.
		if (KickConfig.stopped) {
			return;
		}
		String targetPackageName = intent.getStringExtra("pakagename");
		String packageName = BaseApplication.instance.getPackageName();
		// 当前应用程序是否在运行
		boolean isRunning = false;
		// All three conditions must hold: the "pakagename" extra equals this package, an account
		// id is set (getAccountId maps null to ""), and AppBaseActivity or MainActivity reports
		// itself resumed. Otherwise the broadcast is ignored, for example while the app is in the
		// background.
		if (packageName.equals(targetPackageName)
				&& !TextUtils.isEmpty(PageExtra.getAccountId())
				&& (AppBaseActivity.resumed || MainActivity.resumed)) {
			isRunning = true;
		}
		if (!isRunning) {
			return;
		}

		String action = intent.getAction();
		if (SessionTimer.ACTION_KICK.equals(action)) {
			// 被踢
			String message = intent.getExtras().getString(
					"WatchDog_message");
			// An empty or missing message shows no dialog, so the kick then has no visible effect.
			if (!StringUtil.isEmpty(message)) {
				// The dialog is built with cancelable(false) and cancelableOnTouchOutside(false),
				// which leaves its button, the one that exits the app, as the way the user
				// acknowledges it.
				MessageDialog messageDialog = MessageDialog
						.getInstance(context)
						.withBackground(R.drawable.dialog_bg)
						.withTitle("梦想成真").withTitleColor("#000000").withMessage(message)
						.withMessageColor("#000000")
						.withIcon(context.getResources()
                        .getDrawable(R.drawable.notify_dialog))
						.cancelableOnTouchOutside(false).withDuration(500).cancelable(false)
						.withEffect(DialogAnimation.SlideBottom).withButtonText("确定")
						.showButton(true)
						.setButtonClick(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DeviceUtils.exitApp(context);
								MessageDialog.getInstance(context)
										.dismiss();
							}
						});
				// The dialog is built from the receiver's context rather than an activity window,
				// so its window type is set to let it appear over the current screen: TYPE_TOAST
				// from KitKat on (an overlay from Oreo on), TYPE_SYSTEM_ALERT before.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					messageDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					messageDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
				} else {
					messageDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
				messageDialog.show();
			}
		}
	}
}
