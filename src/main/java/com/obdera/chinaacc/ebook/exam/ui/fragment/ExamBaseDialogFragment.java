/*
 * Reusable dialog whose title, message and two button texts are set with chained setters before
 * show. Each setter's int goes straight to setVisibility. Title and message default to 0, which is
 * visible, while the buttons default to GONE, so a button appears only when its setter passes a
 * visible value. Clicks are reported to DialogCallback: the confirm button calls onConfirm, any
 * other click calls onCancel, and every dismissal also calls onDismiss.
 */
package com.obdera.chinaacc.ebook.exam.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

/**
 * 通用确认对话框: 标题、内容、确定与取消; 每项文字后的 int 是其可见性(View.VISIBLE 等)
 */
public class ExamBaseDialogFragment extends DialogFragment implements View.OnClickListener {
	private String title, message, confirmText, cancelText;
	/**
	 * Unset ints are 0, which equals View.VISIBLE. That is why title and message show by default,
	 * while the buttons are set to GONE explicitly.
	 */
	private int titleVisibility, messageVisibility, confirmVisibility = View.GONE, cancelVisibility = View.GONE;
	private DialogCallback callback;

	public interface DialogCallback {
		void onDismiss();

		void onConfirm();

		void onCancel();
	}

	public ExamBaseDialogFragment setTitle(String title, int visibility) {
		this.title = title;
		this.titleVisibility = visibility;
		return this;
	}

	public ExamBaseDialogFragment setMessage(String message, int visibility) {
		this.message = message;
		this.messageVisibility = visibility;
		return this;
	}

	public ExamBaseDialogFragment setConfirmText(String text, int visibility) {
		this.confirmText = text;
		this.confirmVisibility = visibility;
		return this;
	}

	public ExamBaseDialogFragment setCancelText(String text, int visibility) {
		this.cancelText = text;
		this.cancelVisibility = visibility;
		return this;
	}

	/**
	 * A null callback is allowed, and every call into it is guarded.
	 */
	public ExamBaseDialogFragment setCallback(DialogCallback callback) {
		this.callback = callback;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_exam_base, container, false);
		show((TextView) view.findViewById(R.id.dialog_title), title, titleVisibility);
		show((TextView) view.findViewById(R.id.dialog_message), message, messageVisibility);
		// One listener serves both buttons, and onClick tells them apart by id.
		show((TextView) view.findViewById(R.id.dialog_confirm), confirmText, confirmVisibility).setOnClickListener(this);
		show((TextView) view.findViewById(R.id.dialog_cancel), cancelText, cancelVisibility).setOnClickListener(this);
		return view;
	}

	/**
	 * Returns the same view so the caller can chain setOnClickListener on it.
	 */
	private TextView show(TextView view, String text, int visibility) {
		view.setText(text);
		view.setVisibility(visibility);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed first, so a button click leads to onConfirm or onCancel and also
		// to onDismiss.
		dismiss();
		if (callback != null) {
			if (v.getId() == R.id.dialog_confirm) {
				callback.onConfirm();
			} else {
				callback.onCancel();
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (callback != null) {
			callback.onDismiss();
		}
	}
}
