/*
 * Binds a list of purchased books to list rows, each showing the cover, the name, the expiry time
 * and whether the book is on the shelf. getView recycles rows through a holder and loads covers
 * through the shared ImageLoader, fading a cover in the first time its URL loads. It reads each
 * expiry from ShelfDao by book id and the stored uid. Tapping a row flips the shelf state: it
 * calls the activity's addToShelf or removeFromShelf and updates the row at once, using the
 * Boolean kept in the toggle's tag. setBooks swaps in a new list and refreshes the list view.
 */
package com.obdera.chinaacc.ebook.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AlreadyBuyBooksActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AlreadyBuyBookAdapter extends BaseAdapter {

	/**
	 * 数据源
	 */
	private List<Book> books = new ArrayList<Book>();
	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * 显示图片的配置
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	/**
	 * 动画监听类
	 */
	private com.nostra13.universalimageloader.core.assist.ImageLoadingListener imageListener;

	/**
	 * Used only for getExpireTime(bookId, uid) in getView; it is built from the resolved context
	 * in the constructor.
	 */
	private ShelfDao timeFormatter;
	/**
	 * 用户id
	 */
	private String uid;
	
	/**
	 * Receives the add and remove requests from row taps, so it must be non-null before any row is
	 * clicked.
	 */
	private AlreadyBuyBooksActivity activity;

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            Context
	 * @param books
	 *            Books
	 */
	public AlreadyBuyBookAdapter(Context context, String uid, List<Book> books, AlreadyBuyBooksActivity activity) {
		super();
		// A null context falls back to the application context, so inflating rows and the ShelfDao
		// still get a usable Context.
		if (context == null) {
			this.context = ModelApplication.getContext();
		} else {
			this.context = context;
		}
		this.books = books;
		this.uid = uid;
		timeFormatter = new ShelfDao(this.context);
		this.activity = activity;
		
		// The same drawable serves as placeholder and as failure image. RGB_565 uses 2 bytes per
		// pixel against 4 for ARGB_8888. Covers are cached in memory and on disc.
		// resetViewBeforeLoading clears a recycled ImageView first, so it does not show the
		// previous row's cover while loading.
		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showStubImage(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc()
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).resetViewBeforeLoading().build();
		// Each adapter gets its own listener, but the URL list the listener checks is static. A
		// cover therefore fades in only the first time its URL loads in the process, across all of
		// these adapters.
		imageListener = new AlreadyBuyFadeInListener();
	}

	/**
	 * Left at BaseAdapter's default of a single view type, so any recycled row can serve any
	 * position.
	 */
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable across setBooks.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 获取当前项及其跟布局
		PurchaseViewHolder holder = null;
		
		// Newly inflated rows keep their holder in the view tag, and recycled rows reuse it
		// without calling findViewById again.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.shopping_book_purchase_list_item, null);
			holder = new PurchaseViewHolder();
			holder.rootView = (RelativeLayout) convertView.findViewById(R.id.rl_shopping_recomm_book_list_item_root_view);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_purchase_book_icon);
			holder.title = (TextView) convertView.findViewById(R.id.tv_purchase_book_title_txt);
			holder.itemIcon = (ImageView) convertView.findViewById(R.id.iv_purchase_book_item_icon);
			holder.time = (TextView) convertView.findViewById(R.id.tv_purchase_book_item_time);
			holder.expiredText = (TextView) convertView.findViewById(R.id.tv_purchase_book_item_expired);
			holder.bookrackText = (TextView) convertView.findViewById(R.id.tv_purchase_book_bookrack_show_txt);
			holder.statusText = (TextView) convertView.findViewById(R.id.tv_purchase_book_txt);
			holder.shelfToggle = (ImageView) convertView.findViewById(R.id.is_show_on_shelf);
			convertView.setTag(holder);
		} else {
			holder = (PurchaseViewHolder) convertView.getTag();
		}

		ImageLoader.getInstance().displayImage(books.get(position).getBookUrl(), holder.icon, displayOptions, imageListener);
		holder.title.setText(books.get(position).getBookName());
		// The expiry is looked up per row for this user. An empty result or the literal text null
		// blanks the time, so a recycled row drops its previous date.
		String time = timeFormatter.getExpireTime(books.get(position).getBookId(), uid);
		if (!StringUtil.isEmpty(time) && !"null".equals(time)) {
			holder.time.setText(time + " 到期");
		} else {
			holder.time.setText("");
		}
		// Only an isShow of 1 counts as on the shelf; any other value shows as not added. The tag
		// on shelfToggle keeps the same state as a Boolean for the click handler.
		if (1 == books.get(position).getIsShow()) {
			holder.statusText.setText("已添加");
			holder.shelfToggle.setImageResource(R.drawable.toggle_btn_checked);
			holder.shelfToggle.setTag(true);
		} else {
			holder.statusText.setText("未添加");
			holder.shelfToggle.setImageResource(R.drawable.toggle_btn_unchecked);
			holder.shelfToggle.setTag(false);
		}

		// A final copy lets the listener update this row's views; each bind sets a new listener
		// that replaces the old one.
		final PurchaseViewHolder currentHolder = holder;
		holder.rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state comes from the tag, not from the Book, so each tap flips the row. The
				// Book's isShow is not changed here, and the next bind shows getIsShow again.
				if (!(Boolean) currentHolder.shelfToggle.getTag()) {
					activity.addToShelf(books.get(position).getBookId());// 添加到书架
					currentHolder.statusText.setText("已添加");
					currentHolder.shelfToggle.setImageResource(R.drawable.toggle_btn_checked);
					currentHolder.shelfToggle.setTag(true);
				} else {
					activity.removeFromShelf(books.get(position).getBookId()); // 从书架删除
					currentHolder.statusText.setText("未添加");
					currentHolder.shelfToggle.setImageResource(R.drawable.toggle_btn_unchecked);
					currentHolder.shelfToggle.setTag(false);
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
		// The given list becomes the adapter's list directly, then notifyDataSetChanged makes the
		// list view rebind its rows.
		this.books = books;
		super.notifyDataSetChanged();
	}

	/**
	 * View缓存类
	 */
	private static class PurchaseViewHolder {
		private RelativeLayout rootView;
		private ImageView icon;
		private TextView title;
		private ImageView itemIcon;
		private TextView time;
		private TextView expiredText;
		private TextView bookrackText;
		private TextView statusText;
		private ImageView shelfToggle;
	}

	/**
	 * 首次显示图片
	 */
	private static class AlreadyBuyFadeInListener extends SimpleImageLoadingListener {

		/**
		 * 显示的图片url
		 */
		static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap skips the animation and does not record the URL, so a later successful
			// load of it still fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// loadedUrls is a static synchronized list that only grows, so it holds every URL
				// that has faded in once.
				boolean firstDisplay = !loadedUrls.contains(imageUri);
				if (firstDisplay) {
					// Fades the view in over 1000 ms, then records the URL so later loads of it
					// appear without animation.
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
					loadedUrls.add(imageUri);
				}
			}
		}
	}
}
