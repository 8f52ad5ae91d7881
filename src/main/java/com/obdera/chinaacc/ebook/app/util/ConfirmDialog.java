/*
 * Wraps a styled Dialog built from dialog_confirm and exposes its title, message and two buttons
 * through ConfirmDialogViews, so callers fill in the text and behaviour. Only the cancel button is
 * wired here. Callers attach their own listener to confirmButton through getViews.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

/**
 * 确认框：标题、内容、取消和确定按钮，取消按钮默认关闭对话框
 */
public class ConfirmDialog {

	private Dialog dialog;
	private ConfirmDialogViews views;

	public ConfirmDialog(Activity activity) {
		dialog = new Dialog(activity, R.style.dialog);
		dialog.setContentView(R.layout.dialog_confirm);
		views = new ConfirmDialogViews();
		views.title = (TextView) dialog.findViewById(R.id.confirm_title);
		views.message = (TextView) dialog.findViewById(R.id.confirm_message);
		views.cancelButton = (Button) dialog.findViewById(R.id.confirm_cancel);
		views.confirmButton = (Button) dialog.findViewById(R.id.confirm_ok);
		views.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	public void show() {
		dialog.show();
	}

	public void cancel() {
		// Dialog.cancel runs any OnCancelListener before dismissing, unlike a plain dismiss.
		dialog.cancel();
	}

	public ConfirmDialogViews getViews() {
		return views;
	}

	public static class ConfirmDialogViews {
		public TextView title;
		public TextView message;
		public Button cancelButton;
		public Button confirmButton;
	}
}
