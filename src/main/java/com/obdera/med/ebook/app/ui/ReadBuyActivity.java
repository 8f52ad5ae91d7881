/*
 * Shows a prompt page for buying one e-book. The book id comes from the launching intent's
 * "bookid" extra, and each time the screen resumes the book is looked up through the bookshelf
 * service to fill the name, price and cover image. Tapping buy passes the id to the selected-items
 * service, opens the selected-items screen and closes this one, while back only closes it.
 */
package com.obdera.med.ebook.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.lib.utils.StringUtil;
import com.obdera.med.ebook.R;
import com.obdera.med.ebook.app.util.AppUtil;
import com.obdera.med.ebook.shelf.entity.Book;
import com.obdera.med.ebook.shelf.service.BookshelfService;
import com.obdera.med.ebook.shopping.service.HasSelectedService;
import com.obdera.med.ebook.shopping.ui.HasSelectedActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 提示购买电子书的页面
 */
public class ReadBuyActivity extends AppBaseActivity {
	private ReadBuyActivity context;

	private Button backButton, readBuyBT;
	private TextView titleText,readBookPriceTX,readBookNameTX ;

	// 书籍ID。
	private String bookid;
	private BookshelfService bookshelfService;

	private Book book;
	private HasSelectedService hasselectService;
	private ImageView readbuyImage;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener;

	@Override
	protected void onResume() {
		super.onResume();
		fillData();
	}

	/**
	 * Expects init and findViews to have run already, since it uses the service and the views.
	 * With a null or empty id, book keeps its earlier value, and a null lookup result leaves the
	 * views unchanged.
	 */
	private void fillData() {
		if (!StringUtil.isEmpty(bookid)) {
			book = bookshelfService.selectreadBook(bookid);
		}
		if (book != null) {
			readBookNameTX.setText(book.getBookName() + " 电子书");
			readBookPriceTX.setText("优惠价：" + book.getBookPrice() + "元");
			ImageLoader.getInstance().displayImage(book.getBookUrl(),readbuyImage,options,animateFirstListener);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_readbuy_main);
	}

	@Override
	protected void init() {
		context = this;
		bookshelfService = new BookshelfService(context);
		hasselectService = new HasSelectedService(context);
		bookid = getIntent().getStringExtra("bookid");
		// The same placeholder drawable serves while loading and on failure. RGB_565 uses 2 bytes
		// per pixel instead of 4, and memory plus disc caching let later resumes reuse the cover
		// without fetching it again.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory()
				.cacheOnDisc().build();
		animateFirstListener = new AnimateFirstDisplayListener();

	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so the list is shared by every instance of this page and lasts as long as the
		 * process.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// For example, the first load of a cover URL fades in over 1000 ms, and any later
				// load of that URL shows at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	protected void findViews() {
		readBookNameTX=(TextView) findViewById(R.id.read_bookname);
		readBookPriceTX = (TextView) findViewById(R.id.read_bookprice);
		readBuyBT=(Button) findViewById(R.id.read_buy);
		readbuyImage =(ImageView) findViewById(R.id.readbuy_image);

		backButton = (Button) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("提醒");
	}

	@Override
	protected void setListeners() {
		readBuyBT.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.read_buy:
			// With no id, a toast reports the error and the page stays open.
			if (!StringUtil.isEmpty(bookid)) {
				hasselectService.selectHasSelect(bookid);
				Intent iHasSelect = new Intent(context, HasSelectedActivity.class);
				startActivity(iHasSelect);
				finish();
			} else {
				AppUtil.showToast(context, R.drawable.tips_error, R.string.read_buy_error);
			}
			
			break;
		default:
			break;
		}
		// Runs for every click, including after finish has been called.
		super.onClick(v);
	}

	@Override
	protected void handleMessage() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
