/*
 * Builds a full-width, wrap-height popup that lists each book about to expire as one line of
 * R.string.book_tip_close_time, filled with the book's name and close time. A close control
 * dismisses the popup. The rows are built once in the constructor, so a changed list needs a new
 * window.
 */
package com.obdera.chinaacc.ebook.shelf.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

import java.util.List;

/**
 * 书架底部弹出的提示：已购图书即将到期
 */
public class BookPopupWindow extends PopupWindow {

	public BookPopupWindow(Context context, List<BookTipInfo> books, String uid) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_book_tip, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View contentView = getContentView();
		LinearLayout listLayout = (LinearLayout) contentView.findViewById(R.id.tip_list);
		for (BookTipInfo book : books) {
			// The row is inflated with attachToRoot false, so it takes the layout params of
			// tip_list, and is then added explicitly.
			TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.item_book_tip, listLayout, false);
			item.setText(context.getString(R.string.book_tip_close_time, book.getBookName(), book.getCloseTime()));
			listLayout.addView(item);
		}
		contentView.findViewById(R.id.tip_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setAnimationStyle(R.style.mypopwindow_anim_style);
	}
}
