/*
 * List adapter over the books a book card can be used for. Each row shows the name, the price
 * inside a fixed "优惠价…元" text, and the cover loaded by Universal Image Loader. One set of display
 * options, built in the constructor, serves every row: the stock book image shows while the cover
 * loads and when loading fails, and covers are cached in memory and on disk.
 */
package com.obdera.chinaacc.ebook.shopping.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.entity.Book;

import java.util.ArrayList;

/**
 * 书卡可选的书籍：封面、书名、价格
 */
public class SelectBookAdapter extends BaseAdapter {

	private ArrayList<Book> books;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public SelectBookAdapter(Context context, ArrayList<Book> books) {
		this.books = books;
		this.inflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book).cacheInMemory().cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return null == books ? 0 : books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.select_book_item, parent, false);
		}
		Book book = books.get(position);
		((TextView) convertView.findViewById(R.id.tv_bookName)).setText(book.getBookName());
		((TextView) convertView.findViewById(R.id.tv_price)).setText("优惠价" + book.getBookPrice() + "元");
		// The cover is requested on every bind, including recycled rows, so the memory and disk
		// caches keep scrolling back over seen rows cheap.
		ImageLoader.getInstance().displayImage(book.getBookUrl(),
				(ImageView) convertView.findViewById(R.id.iv_bookIcn), options);
		return convertView;
	}
}
