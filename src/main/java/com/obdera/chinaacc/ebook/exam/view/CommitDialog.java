/*
 * Builds the submit-confirmation dialog from a Builder that carries only the left button's
 * listener.
 */
package com.obdera.chinaacc.ebook.exam.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.obdera.chinaacc.ebook.R;

/**
 * 翻到最后一题时的交卷提示: 左键交卷, 右键继续做题
 */
public class CommitDialog {

	public static class Builder {
		private View.OnClickListener leftListener;

		public Builder leftBtnClickListener(View.OnClickListener listener) {
			this.leftListener = listener;
			return this;
		}
	}

	public static Dialog makeDialog(Context context, Builder builder) {
		final Dialog dialog = new Dialog(context, R.style.ExamDialog);
		dialog.setContentView(R.layout.dialog_exam_commit);
		// The left listener is attached as given, so the dialog stays open unless that listener
		// dismisses it. A null listener leaves the button without an action.
		dialog.findViewById(R.id.btn_left).setOnClickListener(builder.leftListener);
		dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
}
