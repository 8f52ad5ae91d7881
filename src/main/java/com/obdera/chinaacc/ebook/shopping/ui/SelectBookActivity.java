/*
 * Lists the books passed in the "bookList" extra after taking out those found on the current
 * user's shelf, or shows an empty view when no list was passed. initExtras uses the list read in
 * setupContentView and the views found in initListeners, so both must run before it.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shopping.adapter.SelectBookAdapter;
import com.obdera.frame.activity.BaseActivity;
import com.obdera.frame.activity.BaseApplication;

import java.util.ArrayList;

/**
 * 已经购买的书籍无需在选择，故过滤一下图书
 */
public class SelectBookActivity extends BaseActivity {
	private ArrayList<Book> books;

	private ListView listView;
	private View backButton;
	private String userId;
	private LinearLayout emptyView;

	@Override
	protected void setupContentView() {
		setContentView(R.layout.activity_select_book);
		userId = PageExtra.getAccountId();
		books = (ArrayList<Book>) getIntent().getSerializableExtra("bookList");

	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initListeners() {
		listView = (ListView) findViewById(R.id.lv_select_book);
		backButton = findViewById(R.id.back);
		emptyView = (LinearLayout) findViewById(R.id.ll_no_book);
	}

	@Override
	protected void initData() {
		backButton.setOnClickListener(this);
	}

	@Override
	protected void initExtras() {

		// This test runs on the list as passed and filtering comes after, so a list whose books
		// are all owned still shows the list view, with no rows.
		if (null == books || books.size() <= 0) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			books = removeOwnedBooks(books);
			listView.setAdapter(new SelectBookAdapter(this, books));
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * 过滤剔除已经购买的书籍
	 */
	private ArrayList<Book> removeOwnedBooks(ArrayList<Book> books) {
		// getBookIds gives the user's shelf ids joined by commas. For "a,b", the books for a and b
		// are loaded and removed from the passed list by equals, and that same list is changed in
		// place and returned.
		ShelfDao dao = new ShelfDao(this);
		String bookIds = dao.getBookIds(userId);
		String idGroup[] = bookIds.split(",");

		for (String bookId : idGroup) {
			Book book = dao.getBook(bookId);
			if (books.contains(book)) {
				books.remove(book);
			}
		}
		return books;
	}

	@Override
	protected void releaseResources() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((BaseApplication) this.getApplication()).getActivityManager()
				.popActivity(this);
	}

}
