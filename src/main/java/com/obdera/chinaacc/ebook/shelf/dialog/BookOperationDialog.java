/*
 * Bottom-anchored dialog of actions for one shelf book, reporting the chosen action to an
 * OperationListener as an int flag. The constructor builds the view and shows either buy or
 * delete, depending on buyStatus. show displays it, and every click first dismisses it.
 */
package com.obdera.chinaacc.ebook.shelf.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

/**
 * 书架上长按图书弹出的操作菜单：10 图书详情，11 购买，12 删除
 */
public class BookOperationDialog implements View.OnClickListener {

	private Dialog dialog;
	private OperationListener operationListener;

	public BookOperationDialog(Context context, String bookName, int buyStatus) {
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_book_operation);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		((TextView) dialog.findViewById(R.id.book_operation_name)).setText(bookName);
		// 已购买的图书显示删除，未购买的显示购买
		dialog.findViewById(R.id.book_operation_buy).setVisibility(buyStatus == 1 ? View.GONE : View.VISIBLE);
		// Only buyStatus 1 counts as bought; any other value shows buy and hides delete.
		dialog.findViewById(R.id.book_operation_delete).setVisibility(buyStatus == 1 ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.book_operation_detail).setOnClickListener(this);
		dialog.findViewById(R.id.book_operation_buy).setOnClickListener(this);
		dialog.findViewById(R.id.book_operation_delete).setOnClickListener(this);
		dialog.findViewById(R.id.book_operation_cancel).setOnClickListener(this);
	}

	public void setOperationListener(OperationListener operationListener) {
		this.operationListener = operationListener;
	}

	public void show() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Dismissed before dispatch, so cancel and unknown views just close without reaching the
		// listener.
		dialog.dismiss();
		int flag = 0;
		switch (v.getId()) {
		case R.id.book_operation_detail:
			flag = 10;
			break;
		case R.id.book_operation_buy:
			flag = 11;
			break;
		case R.id.book_operation_delete:
			flag = 12;
			break;
		default:
			return;
		}
		// Without a listener the choice is dropped, so it must be set before the user can click.
		if (operationListener != null) {
			operationListener.onOperation(flag);
		}
	}

	public interface OperationListener {
		void onOperation(int flag);
	}
}
