/*
 * A Fragment despite its name, it lists the books the current account has bought. onCreateView
 * finds the list and the empty view, and onActivityCreated creates the ShelfDao. onResume then
 * calls refresh, which builds a new adapter from the database. addToShelf and removeFromShelf set
 * the book's shelf flag to 1 or 0 for the current account; the adapter receives this fragment as
 * its last argument.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.adapter.AlreadyBuyBookAdapter;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;

import java.util.List;

/**
 * 已购书籍：到期时间，是否显示在书架上
 */
public class AlreadyBuyBooksActivity extends Fragment {

	private ListView listView;
	private View emptyView;
	private AlreadyBuyBookAdapter adapter;
	private ShelfDao shelfDao;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_already_buy, container, false);
		listView = (ListView) view.findViewById(R.id.already_buy_list);
		emptyView = view.findViewById(R.id.already_buy_empty);
		// The cast means this fragment must be hosted by MainActivity, or the menu tap throws
		// ClassCastException.
		view.findViewById(R.id.already_buy_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).toggle();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		shelfDao = new ShelfDao(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// 首次显示及从设置、登录页回来（退出或换了帐号）时加载
		refresh();
	}

	/**
	 * 从数据库重新加载已购图书
	 */
	public void refresh() {
		// refresh is public. A call that comes before onActivityCreated finds no ShelfDao and
		// returns without touching the views.
		if (shelfDao == null) {
			return;
		}
		List<Book> books = shelfDao.getBoughtBooks(PageExtra.getAccountId());
		// 适配器按当前帐号查到期时间（换帐号登录后不能沿用上一个帐号）
		adapter = new AlreadyBuyBookAdapter(getActivity(), PageExtra.getAccountId(), books, this);
		// The previous adapter is discarded and replaced, not updated in place.
		listView.setAdapter(adapter);
		// The empty view is visible exactly when the query returned no books.
		emptyView.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void addToShelf(String bookId) {
		// Only the flag for the current account changes. The list is not reloaded here, so it
		// reflects the change on the next refresh.
		shelfDao.setBookShow(PageExtra.getAccountId(), bookId, 1);
	}

	public void removeFromShelf(String bookId) {
		shelfDao.setBookShow(PageExtra.getAccountId(), bookId, 0);
	}
}
