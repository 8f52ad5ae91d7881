/*
 * Shows a book's cover, name and list of corrigenda in a custom dialog, and reports whether the
 * user accepts the update or postpones it. The constructor inflates the layout, finds the views,
 * starts the cover load and wires both buttons. The list is filled through setCorrigendums or
 * updateList. Each button sends "1" or "0" with the book id to the ErratumClickListener and then
 * closes the dialog, so setClickListener has to be called before either button can be pressed. The
 * cover fades in only the first time each image URL finishes loading, counted across every dialog.
 */
package com.obdera.chinaacc.ebook.shelf.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.adapter.BookShelfErratumAdapter;
import com.obdera.chinaacc.ebook.shelf.entity.Corrigendum;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaListAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimatedListAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ErratumDialog {

	private Dialog dialog;

	private TextView titleView;

	private ImageView bookImageView;

	private TextView bookNameView;

	private ListView erratumListView;

	private BookShelfErratumAdapter adapter;

	private TextView updateSuccessView;

	private TextView laterUpdateView;

	private String bookId;
	private List<Corrigendum> corrigendums;
	private ErratumClickListener clickListener;

	private DisplayImageOptions displayOptions;
	private ImageLoadingListener imageLoadListener;

	public Context context;

	public ErratumDialog(Context context, String bookId, String bookName,
			String imageUrl) {
		this.context = context;
		this.bookId = bookId;
		// The dialog takes its window look from R.style.dialog, and its content is the erratum
		// layout, whose ids the lookups below rely on.
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.activity_bookshelf_erratum_dialog);

		titleView = (TextView) dialog.findViewById(R.id.erratum_title);
		bookImageView = (ImageView) dialog
				.findViewById(R.id.erratum_book_image);
		bookNameView = (TextView) dialog.findViewById(R.id.erratum_book_name);
		erratumListView = (ListView) dialog.findViewById(R.id.erratum_list);
		updateSuccessView = (TextView) dialog
				.findViewById(R.id.erratum_success_update);
		laterUpdateView = (TextView) dialog
				.findViewById(R.id.erratum_later_update);

		// img_book is shown while loading and on failure. RGB_565 stores 2 bytes per pixel instead
		// of 4 for ARGB_8888, and results are cached in memory and on disc so reopening the dialog
		// skips the download.
		displayOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_book).showImageOnFail(R.drawable.img_book)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc().build();
		imageLoadListener = new ErratumImageListener();

		titleView.setText("书籍勘误提示");
		bookNameView.setText(bookName);

		ImageLoader.getInstance().displayImage(imageUrl, bookImageView, displayOptions,
				imageLoadListener);

		// Field initializers run before the constructor body, so both anonymous listeners already
		// exist when they are attached here.
		updateSuccessView.setOnClickListener(confirmClickListener);
		laterUpdateView.setOnClickListener(laterClickListener);
	}

	public void setCorrigendums(List<Corrigendum> corrigendums) {
		this.corrigendums = corrigendums;
		updateList(this.corrigendums);
	}

	/**
	 * The first call builds the adapter and binds it to the list view. Later calls only push new
	 * data through setData, so the list view keeps the same animated adapter.
	 */
	public void updateList(List<Corrigendum> corrigendums) {
		if (adapter == null) {
			adapter = new BookShelfErratumAdapter(context, corrigendums);
			// The plain adapter is wrapped in the animated adapter, which needs the list view
			// itself to drive its row animations.
			AnimaListAdapter animalistAdapter = new AnimatedListAdapter(
					adapter);
			animalistAdapter.setListView(erratumListView);
			erratumListView.setAdapter(animalistAdapter);
		} else {
			adapter.setData(corrigendums);
		}
	}

	public void setClickListener(ErratumClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void show() {
		dialog.show();
	}

	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// "1" marks the accept button. clickListener is used without a null check.
			clickListener.onErratumChoice("1", bookId);
			dismiss();
		}
	};

	private View.OnClickListener laterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// "0" marks the postpone button. Like the accept path, it closes the dialog after
			// notifying.
			clickListener.onErratumChoice("0", bookId);
			dismiss();
		}
	};

	/**
	 * 图片首次加载完成时做渐显动画
	 */
	private static class ErratumImageListener extends SimpleImageLoadingListener {
		/**
		 * Static, so the set of already shown URLs is shared by every dialog instance and lasts as
		 * long as the class is loaded. The synchronized wrapper guards each contains and add call
		 * made from loader callbacks.
		 */
		static final List<String> loadedUrls = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap is ignored. The first completed load of a URI fades in over 1000 ms,
			// and later loads of the same URI appear without animation.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !loadedUrls.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1000);
					loadedUrls.add(imageUri);
				}
			}
		}
	}

	/**
	 * erratumResult is "1" when the user accepts the update and "0" when they choose later.
	 */
	public interface ErratumClickListener {
		public void onErratumChoice(String erratumResult, String bookId);
	}

}
