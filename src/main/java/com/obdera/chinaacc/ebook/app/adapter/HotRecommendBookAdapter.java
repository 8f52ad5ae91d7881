/*
 * Shows recommended books as checkable rows and keeps the set of books the user has chosen. Every
 * book starts selected: checkedStates holds only ids the user has tapped, and a missing entry
 * reads as checked. selectedBooks mirrors that map. addBooks fills selectedBooks from the
 * constructor and from setBooks, and a row tap flips the id's state and adds or removes the book.
 * getSelectedBooks hands the chosen books to the caller.
 */
package com.obdera.chinaacc.ebook.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.obdera.frame.util.StringUtil;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.HotRecommendBookAct;
import com.obdera.chinaacc.ebook.shelf.entity.Book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class HotRecommendBookAdapter extends BaseAdapter {

	private LayoutInflater inflater;// 得到一个LayoutInfalter对象用来导入布局
	/**
	 * 数据来源
	 */
	private List<Book> books;
	/**
	 * 设置复选框状态
	 */
	private HashMap<String,Boolean> checkedStates;
	/**
	 * 设置多选传递的数据
	 */
	private List<Book> selectedBooks;
	/**
	 * 调用的acitivity
	 */
	private HotRecommendBookAct activity;
	/**
	 * 显示图片的配置
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	/**
	 * 动画监听类
	 */
	private com.nostra13.universalimageloader.core.assist.ImageLoadingListener imageListener;

	public HotRecommendBookAdapter(Context context, List<Book> books) {
		inflater = LayoutInflater.from(context);
		checkedStates = new HashMap<String,Boolean>();
		selectedBooks = new ArrayList<Book>();
		// The context must be a HotRecommendBookAct, because it is cast to one and later used for
		// string resources; any other Context throws ClassCastException here.
		activity = (HotRecommendBookAct) context;
		this.books = books;
		
		
		// Besides the placeholder and the failure image, a null or empty URL also shows the
		// default cover.
		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showStubImage(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book).showImageForEmptyUri(R.drawable.img_book).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc()
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).resetViewBeforeLoading().build();
		imageListener = new HotRecommendFadeInListener();
		// Runs after checkedStates is created empty, so every distinct book given here starts
		// selected.
		addBooks(books);
	}

	/**
	 * Books already present by Book.equals are skipped, so duplicates in the input appear once;
	 * so are books the user unchecked.
	 */
	private void addBooks(List<Book> books){
		for(Book b : books){
			// A missing entry and a true entry both count as checked; only an explicit false keeps
			// a book out.
			if(!selectedBooks.contains(b) && !Boolean.FALSE.equals(checkedStates.get(b.getBookId()))){
				selectedBooks.add(b);
			}
		}
	}
	/**
	 * Returns the adapter's own list, not a copy, so later taps change what the caller holds.
	 */
	public List<Book> getSelectedBooks() {
		return selectedBooks;
	}

	@Override
	public int getCount() {
		return books.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 获取当前项及其跟布局
		HotRecommendViewHolder holder = null;
		if (convertView == null) {
			holder = new HotRecommendViewHolder();
			convertView = inflater.inflate(R.layout.shopping_book_recomm_list_item, null);
			holder.rootView = (RelativeLayout) convertView.findViewById(R.id.rl_shopping_recomm_book_list_item_root_view);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_recomm_book_icon);
			holder.title = (TextView) convertView.findViewById(R.id.tv_recomm_book_title_txt);
			holder.author = (TextView) convertView.findViewById(R.id.tv_recomm_book_author);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar_recomm_book_star);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_recomm_book);
			convertView.setTag(holder);
		} else {
			holder = (HotRecommendViewHolder) convertView.getTag();
		}
		// book is final, so the click listener below acts on this position's book. Once the row is
		// recycled, the next bind sets a new listener.
		final Book book = books.get(position);
		ImageLoader.getInstance().displayImage(book.getBookUrl(), holder.icon, displayOptions, imageListener);
		holder.title.setText(book.getBookName());
		// The author line is a prefix from the string resources plus the author. An empty author
		// clears the text, so a recycled row does not keep the old name.
		String author = activity.getResources().getString(R.string.counseling_page_item_author);
		if (StringUtil.isNotEmpty(book.getBookAuthor())) {
			holder.author.setText(author + book.getBookAuthor());
		} else {
			holder.author.setText("");
		}
		holder.ratingBar.setRating(book.getGoodRepScore());
		// The checkbox only displays the state. A stored value is copied, and an id never tapped
		// shows as checked, matching its place in selectedBooks.
		if(checkedStates.containsKey(book.getBookId())){
			if(checkedStates.get(book.getBookId())){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
		}else{
			holder.checkBox.setChecked(true);
		}
		final HotRecommendViewHolder clickHolder = holder;
		// 为RootView的点击添加事件

		clickHolder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Example: the first tap on an untapped book finds no entry and keeps true, so
					// the book becomes unchecked and leaves selectedBooks. A second tap finds
					// false and puts it back.
					boolean isChecked = true;
					if(checkedStates.containsKey(book.getBookId())){
						isChecked = checkedStates.get(book.getBookId());
					}
					if (isChecked) {
						clickHolder.checkBox.setChecked(false);
						checkedStates.put(book.getBookId(), false);
						// The contains checks keep selectedBooks free of duplicates by
						// Book.equals.
						if(selectedBooks.contains(book)){
							selectedBooks.remove(book);
						}
					} else {
						clickHolder.checkBox.setChecked(true);
						checkedStates.put(book.getBookId(), true);
						if(!selectedBooks.contains(book)){
							selectedBooks.add(book);
						}
					}
			}
		});
		return convertView;
	}

	/**
	 * 更新数据源
	 * 
	 * @param books
	 *            List
	 */
	public void setBooks(List<Book> books) {
		// Neither selectedBooks nor checkedStates is reset, so states for ids seen before carry
		// over to the new list; new books start selected, as they are shown checked.
		this.books = books;
		addBooks(books);
		super.notifyDataSetChanged();
	}

	/**
	 * View缓存类
	 */
	class HotRecommendViewHolder {
		RelativeLayout rootView;
		ImageView icon;
		TextView title;
		TextView author;
		RatingBar ratingBar;
		CheckBox checkBox;
	}

	/**
	 * 首次显示图片
	 */
	private static class HotRecommendFadeInListener extends SimpleImageLoadingListener {

		static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !loadedUrls.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
					loadedUrls.add(imageUri);
				}
			}
		}
	}
}
