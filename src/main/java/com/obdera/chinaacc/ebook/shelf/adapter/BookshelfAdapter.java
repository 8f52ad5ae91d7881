/*
 * Binds a list of books to a two-column grid of rows. Row r shows books 2r and 2r+1, and the row
 * after the last full pair carries an add-book tile. getView fills each slot's cover through the
 * shared image loader, shows the purchase badge, the erratum marker and a download overlay chosen
 * by the book's download state. It also records which progress bar and percent label currently
 * show each book id, so updateProgress can push live download progress into visible rows without a
 * rebind; setBooks clears those records before rebinding a new list. Taps, long presses and
 * erratum taps find the book from the row position kept in the cover's tag and hand it to the
 * shelf.
 */
package com.obdera.chinaacc.ebook.shelf.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter for a two-column bookshelf grid. Each list row holds up to two books, and the last row
 * also holds an add-book tile. Clicks go to the shelf fragment given at construction; the add-book
 * tile opens the shop page of the MainActivity that the context must be.
 */
public class BookshelfAdapter extends BaseAdapter implements View.OnClickListener,View.OnLongClickListener
{
	/**
	 * Used to build the inflater, and cast to MainActivity when the add-book tile is tapped.
	 */
	private Context context;
	/**
	 * Receives book taps, long presses together with the cover bitmap, and erratum download
	 * requests.
	 */
	private BookshelfActivity shelf;
	/**
	 * The caller's list is kept as given, not copied; every bind and click reads its current size
	 * and entries. setBooks swaps it and drops the progress registrations at the same time.
	 */
	private List<Book> bookLists;
	private LayoutInflater inflater;
	/**
	 * Row capacity. getCount, getView, onClick and onLongClick all derive a book index as row *
	 * COLUMN_COUNT + slot.
	 */
	private final int COLUMN_COUNT = 2;// 每行的书本数
	/**
	 * Maps a book id to the progress bar currently showing it, so updateProgress can update a bar
	 * without rebinding the row. Views are recycled, so getView moves entries as bars change
	 * books.
	 */
	private HashMap<String, ProgressBar> progressBars = new HashMap<String, ProgressBar>();
	/**
	 * Same bookkeeping as progressBars, but for the percent label of each book; updateProgress
	 * writes "NN%" into the label registered here.
	 */
	private HashMap<String, TextView> textViews = new HashMap<String, TextView>();
	/**
	 * Built once in the constructor and passed to every cover load.
	 */
	DisplayImageOptions options;
	/**
	 * Fades a cover in the first time its URL finishes loading.
	 */
	private ImageLoadingListener animateFirstListener;

	public BookshelfAdapter(Context context, List<Book> bookLists, BookshelfActivity shelf)
	{
		this.context = context;
		this.shelf = shelf;
		this.bookLists = bookLists;
		this.inflater = LayoutInflater.from(this.context);
		// Both the stub shown while loading and the failure image are img_book. RGB_565 stores 2
		// bytes per pixel instead of 4. resetViewBeforeLoading clears a recycled cover, so the
		// previous book's image does not linger while the new one loads.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_book) //设置图片下载期间显示的图片
				.showImageOnFail(R.drawable.img_book) //设置图片加载或解码过程中发生错误显示的图片
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY).resetViewBeforeLoading()
				.build();
		animateFirstListener = new AnimateFirstDisplayListener();
	}

	@Override
	public int getCount()
	{
		// One row per full pair plus one more for the add tile. For example, 5 books give 5/2+1 =
		// 3 rows, and 4 books also give 3 rows, the last holding only the add tile. An empty list
		// gives 1 row; a null list gives 0.
		return (bookLists != null) ? bookLists.size()/ COLUMN_COUNT+1:0;
	}

	@Override
	public Object getItem(int position)
	{
		return bookLists.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder item;
		// A fresh row is inflated and its views are looked up once; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_bookshelf_item, null);
			item = new ViewHolder();
			item.button0 = (ImageView)convertView.findViewById(R.id.book_1);
			item.button1 = (ImageView)convertView.findViewById(R.id.book_2);
			item.textTry0 = (ImageView)convertView.findViewById(R.id.book_try1);
			item.textTry1 = (ImageView)convertView.findViewById(R.id.book_try2);
			item.progress0 = (ProgressBar) convertView.findViewById(R.id.book_pro_1);
			item.progress1 = (ProgressBar) convertView.findViewById(R.id.book_pro_2);
			item.setting0 = (ImageView)convertView.findViewById(R.id.book_setting_1);
			item.setting1 = (ImageView)convertView.findViewById(R.id.book_setting_2);
			item.layout0 = (FrameLayout)convertView.findViewById(R.id.layout1);
			item.layout1 = (FrameLayout)convertView.findViewById(R.id.layout2);
			item.book_download_bg0 = (ImageView)convertView.findViewById(R.id.book_download_bg_1);
			item.book_download_bg1 = (ImageView)convertView.findViewById(R.id.book_download_bg_2);
			item.download_relayout_0 = (RelativeLayout) convertView.findViewById(R.id.download_relayout_1);
			item.download_textpro_0 = (TextView) convertView.findViewById(R.id.download_textpro_1);
			item.download_textdef_0 = (TextView) convertView.findViewById(R.id.download_textdef_1);
			item.download_linlay_0 = (LinearLayout) convertView.findViewById(R.id.download_linlay_1);
			item.download_relayout_1 = (RelativeLayout) convertView.findViewById(R.id.download_relayout_2);
			item.download_textpro_1 = (TextView) convertView.findViewById(R.id.download_textpro_2);
			item.download_textdef_1 = (TextView) convertView.findViewById(R.id.download_textdef_2);
			item.download_linlay_1 = (LinearLayout) convertView.findViewById(R.id.download_linlay_2);
			item.erratum0 = (ImageView) convertView.findViewById(R.id.book_erratum_1);
			item.erratum1 = (ImageView) convertView.findViewById(R.id.book_erratum_2);
			// The holder is kept in the tag so later binds of this row skip the findViewById
			// calls.
			convertView.setTag(item);
		} else {
			item = (ViewHolder) convertView.getTag();
		}

		Book book1 = null, book2 = null;
		// Both erratum markers are hidden first so a slot left without a book keeps no marker from
		// its previous use; bindErratum shows it again when needed.
		item.erratum0.setVisibility(View.GONE);
		item.erratum1.setVisibility(View.GONE);
		// Row 2, for example, covers indices 4 and 5.
		int index1 = position * COLUMN_COUNT + 0;
		int index2 = position * COLUMN_COUNT + 1;
		// On the last row of an odd-sized list index2 equals the size, so book2 stays null; on the
		// extra row of an even-sized list both stay null.
		if (index1 < bookLists.size()) {
			book1 = bookLists.get(position * COLUMN_COUNT + 0);
		}
		if (index2 < bookLists.size()) {
			book2 = bookLists.get(position * COLUMN_COUNT + 1);
		}
		if (book1 != null) {
			String book1_id = book1.getBookId();
			if (StringUtil.isNotEmpty(book1_id)) {
				// If this book is already registered with another bar, that bar's tag is cleared.
				// The entries for this book and, while it still points at the recycled bar, for the
				// book that bar last showed are dropped, and then the recycled bar is registered.
				// Without this, progress updates would land on a view that now shows a different book.
				ProgressBar oldbar = progressBars.get(book1_id);
				if (oldbar != null) {
					oldbar.setTag("");
					progressBars.remove(book1_id);
				}
				// Only non-empty ids are ever put into the map. A new bar's tag is null and a
				// cleared bar's tag is the empty string, so for those the lookup finds nothing and
				// nothing is removed.
				if (progressBars.get(item.progress0.getTag()) == item.progress0) {
					progressBars.remove(item.progress0.getTag());
				}
				item.progress0.setTag(book1_id);
				progressBars.put(book1_id, item.progress0);

				// The percent label gets the same treatment, keyed by the same book id.
				TextView oldText = textViews.get(book1_id);
				if (oldText != null) {
					oldText.setTag("");
					textViews.remove(book1_id);
				}
				if (textViews.get(item.download_textpro_0.getTag()) == item.download_textpro_0) {
					textViews.remove(item.download_textpro_0.getTag());
				}
				item.download_textpro_0.setTag(book1_id);
				textViews.put(book1_id, item.download_textpro_0);
			}
			// A book with an empty cover URL leaves its cover invisible, though its bar and label
			// stay registered above.
			if (StringUtil.isNotEmpty(book1.getBookUrl())) {
				ImageLoader.getInstance().displayImage(book1.getBookUrl(), item.button0, options, animateFirstListener);
				// Every overlay part is reset before the state switch so a recycled row does not
				// keep the previous book's overlay; the switch then turns on only what its state
				// needs.
				item.button0.setVisibility(View.VISIBLE);
				item.textTry0.setVisibility(View.INVISIBLE);
				item.progress0.setVisibility(View.INVISIBLE);
				item.layout0.setVisibility(View.VISIBLE);
				item.setting0.setVisibility(View.INVISIBLE);
				item.download_textpro_0.setVisibility(View.GONE);
				item.download_relayout_0.setVisibility(View.GONE);
				item.download_textdef_0.setVisibility(View.GONE);
				item.download_linlay_0.setVisibility(View.GONE);
				// getIsBuy() of 0 shows textTry0; any other value hides it.
				if (book1.getIsBuy() == 0) {
					item.textTry0.setVisibility(View.VISIBLE);
				} else {
					item.textTry0.setVisibility(View.INVISIBLE);
				}
				if (book1.getDownLoadBook()!=null){
					// State 0 shows the textdef message without a bar. State 1 hides the whole
					// overlay. State 2 shows the bar and percent label scaled by calLoadProgress.
					// State 4 shows the bar and linlay with an unscaled percent. Any other value
					// keeps the resets above.
					switch (book1.getDownLoadBook().getLoadState()){
						case 0:
							item.progress0.setVisibility(View.GONE);
							item.book_download_bg0.setVisibility(View.VISIBLE);
							item.download_relayout_0.setVisibility(View.VISIBLE);
							item.download_textdef_0.setVisibility(View.VISIBLE);
							item.download_linlay_0.setVisibility(View.GONE);
							item.download_textpro_0.setVisibility(View.GONE);
							break;
						case 1:
							item.book_download_bg0.setVisibility(View.GONE);
							item.progress0.setVisibility(View.GONE);
							item.download_relayout_0.setVisibility(View.GONE);
							item.download_textdef_0.setVisibility(View.GONE);
							item.download_linlay_0.setVisibility(View.GONE);
							item.download_textpro_0.setVisibility(View.GONE);
							break;
						case 2:
							item.progress0.setVisibility(View.VISIBLE);
							item.download_relayout_0.setVisibility(View.VISIBLE);
							item.download_textdef_0.setVisibility(View.GONE);
							item.download_linlay_0.setVisibility(View.GONE);
							item.book_download_bg0.setVisibility(View.VISIBLE);
							item.download_textpro_0.setVisibility(View.VISIBLE);
							// For 500 of 1000 bytes, calLoadProgress returns 45, so the bar is set
							// to 45 and the label reads "45%".
							item.progress0.setProgress(calLoadProgress(book1.getDownLoadBook()));
							item.download_textpro_0.setText(calLoadProgress(book1.getDownLoadBook())+"%");
							break;
						case 4:
							item.progress0.setVisibility(View.VISIBLE);
							item.download_textpro_0.setVisibility(View.GONE);
							item.download_relayout_0.setVisibility(View.VISIBLE);
							item.download_textdef_0.setVisibility(View.GONE);
							item.download_linlay_0.setVisibility(View.VISIBLE);
							item.book_download_bg0.setVisibility(View.VISIBLE);
							// For 300 of 1200 bytes proint becomes 25. A complete file (sizes
							// equal) gives 90. A file size of 0, or a downloaded size above the
							// file size, leaves it at 0.
							int proint=0;
							if (book1.getDownLoadBook().getFileSize()!=0){
								if ((book1.getDownLoadBook().getDownLoadSize()<book1.getDownLoadBook().getFileSize())){
									proint=(int)((book1.getDownLoadBook().getDownLoadSize() * 100
											/ book1.getDownLoadBook().getFileSize()));
								}
								if ((book1.getDownLoadBook().getDownLoadSize()==book1.getDownLoadBook().getFileSize())){
									proint=90;
								}
							}
							item.progress0.setProgress(proint);
							break;
					}
				}else{
					// Without a download record the whole overlay is hidden.
					item.book_download_bg0.setVisibility(View.GONE);
					item.progress0.setVisibility(View.GONE);
					item.download_relayout_0.setVisibility(View.GONE);
					item.download_textdef_0.setVisibility(View.GONE);
					item.download_linlay_0.setVisibility(View.GONE);
					item.download_textpro_0.setVisibility(View.GONE);
				}

				// Sets the marker's visibility and points its tap at this book.
				bindErratum(item.erratum0, book1);
				item.button0.setOnClickListener(this);
				item.button0.setOnLongClickListener(this);
				// The row position, not the book index, is stored; onClick and onLongClick rebuild
				// the index from it.
				item.button0.setTag(position);
			} else {
				item.button0.setVisibility(View.INVISIBLE);
			}
		} else {
			item.button0.setVisibility(View.INVISIBLE);
		}

		// Slot 1 repeats slot 0's binding for book2, using the right-hand views and the same map
		// bookkeeping.
		if (book2 != null) {
			String book2_id = book2.getBookId();
			if(StringUtil.isNotEmpty(book2_id)){
				ProgressBar oldbar = progressBars.get(book2_id);
				if(oldbar != null){
					oldbar.setTag("");
					progressBars.remove(book2_id);
				}
				if (progressBars.get(item.progress1.getTag()) == item.progress1) {
					progressBars.remove(item.progress1.getTag());
				}
				item.progress1.setTag(book2_id);
				progressBars.put(book2_id, item.progress1);

				TextView oldText = textViews.get(book2_id);
				if (oldText != null) {
					oldText.setTag("");
					textViews.remove(book2_id);
				}
				if (textViews.get(item.download_textpro_1.getTag()) == item.download_textpro_1) {
					textViews.remove(item.download_textpro_1.getTag());
				}
				item.download_textpro_1.setTag(book2_id);
				textViews.put(book2_id, item.download_textpro_1);
			}
			if (StringUtil.isNotEmpty(book2.getBookUrl())) {
				ImageLoader.getInstance().displayImage(book2.getBookUrl(), item.button1, options, animateFirstListener);
				item.button1.setVisibility(View.VISIBLE);
				item.textTry1.setVisibility(View.INVISIBLE);
				item.progress1.setVisibility(View.INVISIBLE);
				item.layout1.setVisibility(View.VISIBLE);
				item.setting1.setVisibility(View.INVISIBLE);
				item.download_textpro_1.setVisibility(View.GONE);
				item.download_relayout_1.setVisibility(View.GONE);
				item.download_textdef_1.setVisibility(View.GONE);
				item.download_linlay_1.setVisibility(View.GONE);
				if (book2.getIsBuy() == 0) {
					item.textTry1.setVisibility(View.VISIBLE);
				} else {
					item.textTry1.setVisibility(View.INVISIBLE);
				}
				if (book2.getDownLoadBook()!=null){
					switch (book2.getDownLoadBook().getLoadState()){
						case 0:
							item.progress1.setVisibility(View.GONE);
							item.book_download_bg1.setVisibility(View.VISIBLE);
							item.download_relayout_1.setVisibility(View.VISIBLE);
							item.download_textdef_1.setVisibility(View.VISIBLE);
							item.download_linlay_1.setVisibility(View.GONE);
							item.download_textpro_1.setVisibility(View.GONE);
							break;
						case 1:
							item.book_download_bg1.setVisibility(View.GONE);
							item.progress1.setVisibility(View.GONE);
							item.download_relayout_1.setVisibility(View.GONE);
							item.download_textdef_1.setVisibility(View.GONE);
							item.download_linlay_1.setVisibility(View.GONE);
							item.download_textpro_1.setVisibility(View.GONE);
							break;
						case 2:
							item.progress1.setVisibility(View.VISIBLE);
							item.download_relayout_1.setVisibility(View.VISIBLE);
							item.download_textdef_1.setVisibility(View.GONE);
							item.download_linlay_1.setVisibility(View.GONE);
							item.book_download_bg1.setVisibility(View.VISIBLE);
							item.download_textpro_1.setVisibility(View.VISIBLE);
							item.progress1.setProgress(calLoadProgress(book2.getDownLoadBook()));
							item.download_textpro_1.setText(calLoadProgress(book2.getDownLoadBook())+"%");
							break;
						case 4:
							item.progress1.setVisibility(View.VISIBLE);
							item.download_textpro_1.setVisibility(View.GONE);
							item.download_relayout_1.setVisibility(View.VISIBLE);
							item.download_textdef_1.setVisibility(View.GONE);
							item.download_linlay_1.setVisibility(View.VISIBLE);
							item.book_download_bg1.setVisibility(View.VISIBLE);
							int proint=0;
							if (book2.getDownLoadBook().getFileSize()!=0){
								if ((book2.getDownLoadBook().getDownLoadSize()<book2.getDownLoadBook().getFileSize())){
									proint=(int)((book2.getDownLoadBook().getDownLoadSize() * 100
											/ book2.getDownLoadBook().getFileSize()));
								}
								if ((book2.getDownLoadBook().getDownLoadSize()==book2.getDownLoadBook().getFileSize())){
									proint=90;
								}
							}
							item.progress1.setProgress(proint);
							break;
					}
				}else{
					item.book_download_bg1.setVisibility(View.GONE);
					item.progress1.setVisibility(View.GONE);
					item.download_relayout_1.setVisibility(View.GONE);
					item.download_textdef_1.setVisibility(View.GONE);
					item.download_linlay_1.setVisibility(View.GONE);
					item.download_textpro_1.setVisibility(View.GONE);
				}
				bindErratum(item.erratum1, book2);
				item.button1.setOnClickListener(this);
				item.button1.setOnLongClickListener(this);
				item.button1.setTag(position);
			} else {
				item.button1.setVisibility(View.INVISIBLE);
			}
		} else {
			item.button1.setVisibility(View.INVISIBLE);
		}
		// True only for the last row. With 5 books that is row 2 (5/2); with 4 books it is also
		// row 2, which then has no book.
		if (position == bookLists.size() / COLUMN_COUNT) {
			// Even case: the row holds no book, so slot 0 becomes the add tile through setting0
			// and slot 1 is hidden.
			if (bookLists.size() % COLUMN_COUNT == 0) {
				item.textTry0.setVisibility(View.INVISIBLE);
				item.textTry1.setVisibility(View.INVISIBLE);
				item.book_download_bg0.setVisibility(View.GONE);
				item.book_download_bg1.setVisibility(View.GONE);
				item.progress0.setVisibility(View.GONE);
				item.progress1.setVisibility(View.GONE);
				item.button0.setVisibility(android.view.View.INVISIBLE);
				item.button1.setVisibility(android.view.View.INVISIBLE);
				// The cover in slot 0 is invisible here; the visible, tappable part of the tile is
				// setting0.
				item.button0.setLongClickable(false);
				item.button0.setClickable(true);
				item.button1.setClickable(false);
				item.layout0.setVisibility(View.VISIBLE);
				item.layout1.setVisibility(View.INVISIBLE);
				item.setting0.setVisibility(View.VISIBLE);
				item.setting1.setVisibility(View.INVISIBLE);
				item.download_relayout_0.setVisibility(View.GONE);
				item.download_relayout_1.setVisibility(View.GONE);
				item.setting0.setImageResource(R.drawable.bookshelf_setting_btn_selector);
				// Replaces any listener that setting0 had from an earlier bind.
				bindAddBookTile(item.setting0);
			} else {
				// The last book is bound again as above.
				if (book1 != null) {
					String book1_id = book1.getBookId();
					if (StringUtil.isNotEmpty(book1_id)) {
						ProgressBar oldbar = progressBars.get(book1_id);
						if (oldbar != null) {
							oldbar.setTag("");
							progressBars.remove(book1_id);
						}
						if (progressBars.get(item.progress0.getTag()) == item.progress0) {
							progressBars.remove(item.progress0.getTag());
						}
						item.progress0.setTag(book1_id);
						progressBars.put(book1_id, item.progress0);

						TextView oldText = textViews.get(book1_id);
						if (oldText != null) {
							oldText.setTag("");
						}
						// Unlike the first pass, the old entry for this id is removed after the
						// recycled-label check. The map ends the same: this id maps to
						// download_textpro_0, and no other id still points at that label.
						if (textViews.get(item.download_textpro_0.getTag()) == item.download_textpro_0) {
							textViews.remove(item.download_textpro_0.getTag());
						}
						textViews.remove(book1_id);
						item.download_textpro_0.setTag(book1_id);
						textViews.put(book1_id, item.download_textpro_0);
					}
					if (StringUtil.isNotEmpty(book1.getBookUrl())) {
						ImageLoader.getInstance().displayImage(book1.getBookUrl(), item.button0, options, animateFirstListener);
						item.button0.setVisibility(View.VISIBLE);
						item.textTry0.setVisibility(View.INVISIBLE);
						item.progress0.setVisibility(View.INVISIBLE);
						item.layout0.setVisibility(View.VISIBLE);
						item.setting0.setVisibility(View.INVISIBLE);
						item.download_textpro_0.setVisibility(View.GONE);
						item.download_relayout_0.setVisibility(View.GONE);
						item.download_textdef_0.setVisibility(View.GONE);
						item.download_linlay_0.setVisibility(View.GONE);
						if (book1.getIsBuy() == 0) {
							item.textTry0.setVisibility(View.VISIBLE);
						} else {
							item.textTry0.setVisibility(View.INVISIBLE);
						}
						if (book1.getDownLoadBook()!=null){
							switch (book1.getDownLoadBook().getLoadState()){
								case 0:
									item.progress0.setVisibility(View.GONE);
									item.book_download_bg0.setVisibility(View.VISIBLE);
									item.download_relayout_0.setVisibility(View.VISIBLE);
									item.download_textdef_0.setVisibility(View.VISIBLE);
									item.download_linlay_0.setVisibility(View.GONE);
									item.download_textpro_0.setVisibility(View.GONE);
									break;
								case 1:
									item.book_download_bg0.setVisibility(View.GONE);
									item.progress0.setVisibility(View.GONE);
									item.download_relayout_0.setVisibility(View.GONE);
									item.download_textdef_0.setVisibility(View.GONE);
									item.download_linlay_0.setVisibility(View.GONE);
									item.download_textpro_0.setVisibility(View.GONE);
									break;
								case 2:
									item.progress0.setVisibility(View.VISIBLE);
									item.download_relayout_0.setVisibility(View.VISIBLE);
									item.download_textdef_0.setVisibility(View.GONE);
									item.download_linlay_0.setVisibility(View.GONE);
									item.book_download_bg0.setVisibility(View.VISIBLE);
									item.download_textpro_0.setVisibility(View.VISIBLE);
									item.progress0.setProgress(calLoadProgress(book1.getDownLoadBook()));
									item.download_textpro_0.setText(calLoadProgress(book1.getDownLoadBook())+"%");
									break;
								case 4:
									item.progress0.setVisibility(View.VISIBLE);
									item.download_textpro_0.setVisibility(View.GONE);
									item.download_relayout_0.setVisibility(View.VISIBLE);
									item.download_textdef_0.setVisibility(View.GONE);
									item.download_linlay_0.setVisibility(View.VISIBLE);
									item.book_download_bg0.setVisibility(View.VISIBLE);
									int proint=0;
									if (book1.getDownLoadBook().getFileSize()!=0){
										if ((book1.getDownLoadBook().getDownLoadSize()<book1.getDownLoadBook().getFileSize())){
											proint=(int)((book1.getDownLoadBook().getDownLoadSize() * 100
													/ book1.getDownLoadBook().getFileSize()));
										}
										if ((book1.getDownLoadBook().getDownLoadSize()==book1.getDownLoadBook().getFileSize())){
											proint=90;
										}
									}
									item.progress0.setProgress(proint);
									break;
							}
						}else{
							item.book_download_bg0.setVisibility(View.GONE);
							item.progress0.setVisibility(View.GONE);
							item.download_relayout_0.setVisibility(View.GONE);
							item.download_textdef_0.setVisibility(View.GONE);
							item.download_linlay_0.setVisibility(View.GONE);
							item.download_textpro_0.setVisibility(View.GONE);
						}

						bindErratum(item.erratum0, book1);
						item.button0.setOnClickListener(this);
						item.button0.setOnLongClickListener(this);
						item.button0.setTag(position);
					} else {
						item.button0.setVisibility(View.INVISIBLE);
					}
				} else {
					item.button0.setVisibility(View.INVISIBLE);
				}
				// Odd case: slot 1 becomes the add tile, with its cover hidden and setting1 shown.
				item.button1.setLongClickable(false);
				item.button1.setVisibility(View.INVISIBLE);
				item.textTry1.setVisibility(View.INVISIBLE);
				item.download_relayout_1.setVisibility(View.GONE);
				item.progress1.setVisibility(View.GONE);
				item.layout1.setVisibility(View.VISIBLE);
				item.setting1.setVisibility(View.VISIBLE);
				item.book_download_bg1.setVisibility(View.GONE);
				item.setting1.setImageResource(R.drawable.bookshelf_setting_btn_selector);
				bindAddBookTile(item.setting1);
			}

		}
		// The same view is returned whether it was inflated or recycled.
		return convertView;
	}

	/**
	 * The tile opens the shop page of the hosting activity. A context that is not a MainActivity
	 * throws ClassCastException on click.
	 */
	private void bindAddBookTile(ImageView setting) {
		// A new listener is set on every bind, replacing the previous one.
		setting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				((MainActivity) context).bookShelfFragment.showShopPage();
			}
		});
	}

	/**
	 * The old bars and labels are still registered under ids from the previous list, so both maps
	 * are cleared. notifyDataSetChanged then rebinds the visible rows, which register again; until
	 * then updateProgress only logs misses.
	 */
	public void setBooks(List<Book> books) {
		this.bookLists = books;
		progressBars.clear();
		textViews.clear();
		super.notifyDataSetChanged();

	}

	/**
	 * Looks up the views registered for the id by getView. The value is written as passed, while
	 * getView's state-2 path scales it through calLoadProgress, so the caller's number is what
	 * shows until the next rebind.
	 */
	public void updateProgress(String book_id, final int progress) {
		ProgressBar progressBar = progressBars.get(book_id);
		if (progressBar != null) {
			progressBar.setProgress(progress);
		} else {
			// No bar is registered when the book is not bound to a visible slot or has an empty
			// id; the update is skipped.
			LogHelper.info("BookshelfAdapter", "progressBar is null");
		}
		final TextView textView = textViews.get(book_id);
		if (textView != null) {
			// The text change is queued through post, so it runs later on the view's UI thread
			// message queue; progress is final so the runnable can read it.
			textView.post(new Runnable() {
				@Override
				public void run() {
					textView.setText(progress + "%");
				}
			});
		} else {
			LogHelper.info("BookshelfAdapter", "textView is null");
		}
	}

	/** 按钮的具体事件处理 **/
	@Override
	public void onClick(View v) {
		// The tag is the row position set in getView. For example, a tap on book_2 in row 1 opens
		// index 1*2+1 = 3.
		int key = (Integer) v.getTag();
		switch (v.getId()) {
			case R.id.book_1: {
				Book book1 = bookLists.get(key * COLUMN_COUNT + 0);
				shelf.onBookItemClick(book1);
				break;
			}
			case R.id.book_2: {
				Book book2 = bookLists.get(key * COLUMN_COUNT + 1);
				shelf.onBookItemClick(book2);
				break;
			}
			default:
				break;
		}
	}
	/** 按钮的长按事件处理 **/
	@Override
	public boolean onLongClick(View v) {
		// Same index rule as onClick, so row 0's book_1 is index 0.
		int key = (Integer) v.getTag();
		switch (v.getId()) {
			case R.id.book_1: {
				Book book1 = bookLists.get(key * COLUMN_COUNT + 0);
				// coverOf may give null, and that null is passed to the shelf as is.
				shelf.showBookMenu(book1, coverOf(v));
				break;
			}
			case R.id.book_2: {
				Book book2 = bookLists.get(key * COLUMN_COUNT + 1);
				shelf.showBookMenu(book2, coverOf(v));
				break;
			}
			default:
				break;
		}
		// The long press is consumed, so the click listener does not fire as well when the press ends.
		return true;
	}

	/**
	 * Caches one row's views. Fields ending in 0 are the left slot (ids ending _1), and those
	 * ending in 1 are the right slot (ids ending _2).
	 */
	static class ViewHolder {
		public ImageView button0;
		public ImageView button1;
		public ImageView textTry0;
		public ImageView textTry1;
		public ProgressBar progress0;
		public ProgressBar progress1;
		public ImageView setting0;
		public ImageView setting1;
		public FrameLayout layout0;
		public FrameLayout layout1;
		public ImageView book_download_bg0;
		public ImageView book_download_bg1;
		public RelativeLayout download_relayout_0;
		public TextView download_textpro_0;
		public TextView download_textdef_0;
		public LinearLayout download_linlay_0;
		public RelativeLayout download_relayout_1;
		public TextView download_textpro_1;
		public TextView download_textdef_1;
		public LinearLayout download_linlay_1;
		public ImageView erratum0;
		public ImageView erratum1;
	}

	/**
	 * 有勘误的图书显示勘误标记，点击后由书架查询并下载勘误
	 */
	private void bindErratum(ImageView marker, final Book book) {
		// The marker is shown only when getIsErratum() is 1, but the tap listener is set either
		// way.
		marker.setVisibility(book.getIsErratum() == 1 ? View.VISIBLE : View.GONE);
		marker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener captures this book; rebinding the slot replaces it, so a tap always
				// uses the book last bound there.
				shelf.startErratumDownload(book.getBookId(), book.getBookName(), book.getBookUrl(),
						book.getErratumTime());
			}
		});
	}

	/**
	 * 长按图书时封面的图片，交给详情页显示
	 */
	private Bitmap coverOf(View v) {
		// Only the cover ImageViews carry this long-click listener, so the cast holds for every
		// view that reaches here.
		Drawable drawable = ((ImageView) v).getDrawable();
		// Null when the cover has no drawable yet or holds one that is not a BitmapDrawable.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}
	/**
	 * 计算出当前下载进度(按90%缩放)
	 */
	private int calLoadProgress(DownLoadBook downLoadBook){
		int proint;
		// A zero file size gives 0 instead of dividing by zero.
		if (downLoadBook.getFileSize()==0){
			proint=0;
		}else
		{
			// The percent is scaled by 0.9. For example, 500 of 1000 bytes gives 50, then 45.0,
			// then 45. A complete file gives 90, so a downloaded size at or below the file size
			// never reaches 100 here.
			proint=(int)((downLoadBook.getDownLoadSize() * 100
					/ downLoadBook.getFileSize())*0.9f);
		}
		// A negative downloaded size would give a negative percent, so it is raised to 0.
		if (proint<0){
			proint=0;
		}
		return proint;
	}
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener
	{
		/**
		 * Static, so every adapter instance shares it. Each URI that has already faded in is
		 * recorded here; synchronizedList makes each single contains or add call atomic.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Failed or empty loads skip the fade.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A URL fades only on its first completed load; later loads of the same URL, such
				// as when a row is scrolled back into view, appear at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade runs for 1000 milliseconds.
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
