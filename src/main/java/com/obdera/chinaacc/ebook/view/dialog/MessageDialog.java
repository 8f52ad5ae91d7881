/*
 * Dialog with a title, icon, message and one button, configured through chainable setters that
 * each return this. The static getInstance hands out one shared dialog per Context. It builds a
 * new dialog when a different Context asks or after dismiss has cleared the shared one. The
 * entrance effect is chosen with withEffect and played from onShow, the show listener the dialog
 * registers on itself.
 */
package com.obdera.chinaacc.ebook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

/**
 * 提示对话框：标题、图标、内容和一个按钮，用链式方法设置
 */
public class MessageDialog extends Dialog implements DialogInterface.OnShowListener {

	/**
	 * Shared by all callers: getInstance replaces it and dismiss clears it.
	 */
	private static MessageDialog instance;
	private static Context instanceContext;

	private LinearLayout rootView;
	private TextView titleView;
	private TextView messageView;
	private ImageView iconView;
	private Button button;

	private DialogAnimation effect = null;
	/**
	 * -1 means no duration was chosen, and onShow then uses 500 ms.
	 */
	private int duration = -1;

	public MessageDialog(Context context) {
		super(context, R.style.message_dialog);
		View view = View.inflate(context, R.layout.dialog_message, null);
		rootView = (LinearLayout) view.findViewById(R.id.message_dialog_root);
		titleView = (TextView) view.findViewById(R.id.message_dialog_title);
		messageView = (TextView) view.findViewById(R.id.message_dialog_message);
		iconView = (ImageView) view.findViewById(R.id.message_dialog_icon);
		button = (Button) view.findViewById(R.id.message_dialog_button);
		setContentView(view);
		setOnShowListener(this);
	}

	/**
	 * 同一个Context共用一个对话框
	 */
	public static MessageDialog getInstance(Context context) {
		// Contexts are compared with equals, so asking again with the same Context reuses the
		// dialog together with its earlier text, icon and listener settings.
		if (instance == null || !context.equals(instanceContext)) {
			instance = new MessageDialog(context);
		}
		instanceContext = context;
		return instance;
	}

	public MessageDialog withBackground(int resId) {
		rootView.setBackgroundResource(resId);
		return this;
	}

	public MessageDialog withTitle(String title) {
		titleView.setText(title);
		return this;
	}

	public MessageDialog withTitleColor(String color) {
		// Color.parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException
		// for text it cannot parse.
		titleView.setTextColor(Color.parseColor(color));
		return this;
	}

	public MessageDialog withMessage(String message) {
		messageView.setText(message);
		return this;
	}

	public MessageDialog withMessageColor(String color) {
		messageView.setTextColor(Color.parseColor(color));
		return this;
	}

	public MessageDialog withIcon(Drawable icon) {
		iconView.setImageDrawable(icon);
		return this;
	}

	public MessageDialog withDuration(int duration) {
		this.duration = duration;
		return this;
	}

	public MessageDialog withEffect(DialogAnimation effect) {
		this.effect = effect;
		return this;
	}

	public MessageDialog withButtonText(String text) {
		button.setText(text);
		return this;
	}

	public MessageDialog showButton(boolean show) {
		button.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	public MessageDialog setButtonClick(View.OnClickListener listener) {
		button.setOnClickListener(listener);
		return this;
	}

	public MessageDialog cancelableOnTouchOutside(boolean cancelable) {
		setCanceledOnTouchOutside(cancelable);
		return this;
	}

	public MessageDialog cancelable(boolean cancelable) {
		setCancelable(cancelable);
		return this;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		if (effect != null) {
			// Any negative duration, including the default -1, becomes 500 ms. With no effect set,
			// the dialog simply appears.
			effect.start(rootView, duration < 0 ? 500 : duration);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Clearing the static reference makes the next getInstance build a fresh dialog, even for
		// the same Context.
		instance = null;
	}
}
