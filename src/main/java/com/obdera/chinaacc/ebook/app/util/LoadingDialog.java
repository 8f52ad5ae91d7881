/*
 * Dialog with a spinning icon and a message. show starts an endless rotation after the window
 * appears, and dismiss stops it first so the animation does not outlive the dialog.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

/**
 * 加载中对话框：旋转图标和提示文字
 */
public class LoadingDialog extends Dialog {

	private ImageView loadingIcon;

	public LoadingDialog(Context context, String message, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_loading);
		loadingIcon = (ImageView) findViewById(R.id.iv_loading);
		((TextView) findViewById(R.id.tv_loading_text)).setText(message);
	}

	public LoadingDialog(Context context, int messageId, int theme) {
		this(context, context.getString(messageId), theme);
	}

	@Override
	public void show() {
		super.show();
		// Pivots at the icon's centre and turns once per second. The linear interpolator keeps the
		// speed constant, and the rotation repeats until cleared.
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		loadingIcon.startAnimation(rotate);
	}

	@Override
	public void dismiss() {
		loadingIcon.clearAnimation();
		super.dismiss();
	}
}
