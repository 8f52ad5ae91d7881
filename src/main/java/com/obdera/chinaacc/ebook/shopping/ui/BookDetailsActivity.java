/*
 * Shows one book's detail screen: the Book passed in the intent extra "book" fills a header with
 * cover, name, price, intro and buy or read buttons, and an ExpandableListView under it lists the
 * catalog. Loading runs fillData, then getBookDirectory, which searches external storage for the
 * catalog file and either parses it through BookCatalogLoader into the parallel group and child
 * lists, or downloads it with CatalogRequest and calls fillData again on success. Tapping a
 * catalog entry turns its position into a flat page index and opens ReadActivity when the entry is
 * free or the book is bought, and ReadBuyActivity otherwise. setupView runs on every resume using
 * the views found in initViews, so the cart buttons are checked again each time the screen
 * returns.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.dao.ShelfSyncTask;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;
import com.obdera.chinaacc.ebook.read.model.CatalogItem;
import com.obdera.chinaacc.ebook.read.model.ChapterInfo;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.model.SectionInfo;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shopping.adapter.BookDetailAdapter;
import com.obdera.chinaacc.ebook.shopping.book.BookCoverHolder;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.request.CatalogRequest;
import com.obdera.chinaacc.ebook.shopping.view.CartBadgeHelper;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BookDetailsActivity extends AppBaseActivity {

	protected static final String TAG = "BookDetailsActivity";
	// 按钮 显示隐藏 简介
	private ImageButton ib_iconintro;
	// 书籍简介
	private TextView tv_contentintro;
	// 列表数据
	private BookDetailAdapter catalogAdapter;
	// 书籍 图标
	private ImageView iv_bookIcn;
	// 书籍 名称
	private TextView tv_bookName;
	// 书籍 价格
	private TextView tv_price;

	// 加入购物车
	private Button bt_putShoppingCar;
	// 已购买
	private Button bt_purchased;
	// 阅读
	private Button bt_Read;
	// 试读
	private Button bt_tryRead;
	// 已加入购物车
	private Button bt_alreadyInCar;

	// 返回按钮
	private Button head_left;
	private TextView head_title;

	// 判断 简介是否 显示
	private boolean isIntroShown = false;
	private boolean flag = true;
	// 上下文
	private BookDetailsActivity context;
	// 列表
	private ExpandableListView lv_catalog;
	// 价格
	private String initPrice;
	// 图标路径
	private String picPath;

	/**
	 * HTML intro text of the book, rendered through Html.fromHtml in setupView, with a fixed
	 * placeholder text when it is empty.
	 */
	private String content;

	// 已购买时为 true
	private boolean isBuy;

	/**
	 * Used both as the folder name under the bought or trial book directory and as the ebookid
	 * request parameter.
	 */
	private String productID;

	private String productName;

	/**
	 * Top-level catalog rows in catalog order: titled volumes (type 1) and titled sections (type
	 * 2). child holds the rows under the group at the same index, so both lists always grow
	 * together.
	 */
	private List<CatalogItem> group;
	private List<List<CatalogItem>> child;
	/**
	 * Catalog file last found by findCatalogFile; null when none was found.
	 */
	private File file;
	/**
	 * Shared loader from getInstance; its chapters and freeCount are read by
	 * bookCatalogData2ListItemData right after load.
	 */
	private BookCatalogLoader bookCatalog;

	/**
	 * Fades a cover in only the first time its URI finishes loading in this process.
	 */
	private ImageLoadingListener animateFirstListener;

	/**
	 * 图片加载设置
	 */
	private DisplayImageOptions options;

	private ImageView iv_loading;

	private TextView tv_loading_text;

	/**
	 * Overlay holding the spinning icon and loading text, switched by showZBDialog and
	 * hideZBDialog.
	 */
	private LinearLayout ll_progress;

	/**
	 * True only when the book's list number is "1"; when false no catalog is read and the read
	 * buttons only show a tip.
	 */
	private boolean numlist = false;

	private ShelfDao shelfService;

	/**
	 * The Book from the intent; when it is missing initData finishes the screen.
	 */
	private Book book;

	// 更新
	private Handler handler = new Handler() {
		// No message codes are handled, so anything ShelfSyncTask posts here is passed on to the
		// default handling only.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Picks the local folder to search for the catalog, or, when the book has no catalog, hides
	 * the overlay, shows a tip and refreshes the list with whatever group and child lists are
	 * currently set.
	 */
	private void fillData() {
		if (numlist) {
			// Example: with product id 123 a bought book is looked up under external storage root,
			// then the bought book dir, then /123.
			String usbPath = Environment.getExternalStorageDirectory().toString()
					+ File.separator;
			String bookid = File.separator + productID;
			// Both login and purchase are needed for the bought folder; a bought book while logged
			// out is searched in the trial folder.
			if (PageExtra.isLoggedIn() && isBuy) {
				String pathBook = usbPath + AppUrls.getBoughtBookDir() + bookid;
				getBookDirectory(pathBook);// 获取电子书目录
			} else {
				String pathTryBook = usbPath + AppUrls.getTrialBookDir()
						+ bookid;
				getBookDirectory(pathTryBook);
			}
		} else {
			hideZBDialog();
			DeviceUtils.showTip(context, R.drawable.tips_error,
					R.string.shopping_booklist_taocan_mulu);
			updateAdapter();
		}
	}

	// 获取电子书目录
	private void getBookDirectory(String strPath) {
		// Found anywhere below strPath, not only directly in it.
		file = findCatalogFile(strPath);
		if (file != null && file.exists()) {
			bookCatalog = BookCatalogLoader.getInstance();
			bookCatalog.load(file.getAbsolutePath(), productID);
			bookCatalogData2ListItemData();
			updateAdapter();
		} else {
			// The spinner stays up until one of the request callbacks below hides it.
			showZBDialog();
			
			String currentTime = DateUtils.formatDate(new Date());
			// The request is signed with a hash of product id, current formatted time and the app
			// key; the same time string is sent as the time parameter.
			String pkey = HashUtil.hash(productID + currentTime + AppUrls.getPrivateKey());
			Map<String, String> params = new HashMap<String, String>();
			params.put("pkey", pkey);
			params.put("time", currentTime);
			params.put("ebookid", productID);
			String typeUrl = AppUrls.getApiHost()
					+ ApiConstants.CATALOG_PATH;
			String getEbookDirectoryUrl = StringUtil.buildUrl(typeUrl,
					params);
			boolean isLogin = PageExtra.isLoggedIn();
			// The Boolean response tells whether the catalog was fetched and stored; login and
			// purchase state are passed so the request can choose where that happens.
			BaseApplication.getInstance().getRequestQueue().add(new CatalogRequest(productID,isLogin,isBuy,getEbookDirectoryUrl, new Response.Listener<Boolean>() {
				@Override
				public void onResponse(Boolean response) {
					if (response) {
						hideZBDialog();
						// Runs the local search again, now expected to find the stored catalog.
						fillData();
					}else {
						hideZBDialog();
						DeviceUtils.showTip(context, R.drawable.tips_error,
								R.string.bookdetails_booktool_fault);
						updateAdapter();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					hideZBDialog();
					DeviceUtils.showTip(context, R.drawable.tips_error,
							R.string.bookdetails_booktool_fault);
					updateAdapter();
				}
			}));
		}
	}

	// 目录填入中
	private void updateAdapter() {
		// The expandable list returns the adapter set before, so the first call creates it and
		// later calls only push the new group and child lists into it.
		catalogAdapter = (BookDetailAdapter) lv_catalog.getExpandableListAdapter();
		if (catalogAdapter == null) {
			catalogAdapter = new BookDetailAdapter(this, group, child);
			lv_catalog.setAdapter(catalogAdapter);
		} else {
			catalogAdapter.notifyDataSetChanged(group, child);
		}
	}

	/**
	 * Depth-first search under strPath. It returns the first file whose lowercased name equals
	 * AppUrls.getCatalogFileName(), or null. listFiles gives null when the path is missing or is
	 * not a directory, so that case also yields null. A match inside a subfolder wins over later
	 * entries at the same level.
	 */
	public File findCatalogFile(String strPath) {
		File f = null;
		File file = new File(strPath);
		File[] filesArr = file.listFiles();
		if (filesArr != null) {

			for (int i = 0; i < filesArr.length; i++) {
				if (filesArr[i].isDirectory()) {
					f = findCatalogFile(filesArr[i].getAbsolutePath());
					if (f != null) {
						return f;
					}
				} else {
					String name = filesArr[i].getName().toLowerCase();
					if (AppUrls.getCatalogFileName().equals(name)) {
						return new File(filesArr[i].getAbsolutePath());
					}

				}
			}
		}
		return f;
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.shopping_book_details);
	}

	@Override
	protected void initData() {
		context = this;
		// 设置 简介 显示
		isIntroShown = true;

		shelfService = new ShelfDao(context);
		// 获取跳转传入的书籍
		book = (Book) getIntent().getSerializableExtra("book");
		if (book != null) {
			productID = book.getBookId();
			productName = book.getBookName();
			initPrice = book.getBookPrice();
			content = book.getBookContent();
			picPath = book.getBookUrl();
			isBuy = book.getIsBuy() == 1;
			// Only the exact string "1" marks the book as having a catalog; null, empty or any
			// other value leaves numlist false.
			if (!StringUtil.isEmpty(book.getListNum())
					&& "1".equals(book.getListNum()))
				numlist = true;
		} else {
			// finish does not return from this method, so options and the listener below are still
			// built.
			finish();
			context.overridePendingTransition(R.anim.activity_anim,
					R.anim.activity_setting_in);
		}
		// Covers show img_book while loading and on failure, and are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book).cacheInMemory()
				.cacheOnDisc().build();
		animateFirstListener = new AnimateFirstDisplayListener();
	}

	@Override
	protected void initViews() {
		head_title = (TextView) findViewById(R.id.head_title);
		head_left = (Button) findViewById(R.id.head_left);

		// 获取 head_view 的布局
		View head_view = View.inflate(context,
				R.layout.activity_detail_hand, null);

		bt_putShoppingCar = (Button) head_view
				.findViewById(R.id.bt_putShoppingCar);
		bt_purchased = (Button) head_view.findViewById(R.id.bt_purchased);
		bt_alreadyInCar = (Button) head_view.findViewById(R.id.bt_alreadyInCar);
		bt_tryRead = (Button) head_view.findViewById(R.id.bt_tryRead);
		bt_Read = (Button) head_view.findViewById(R.id.bt_Read);
		// 获取头部 ImageButton 按钮
		ib_iconintro = (ImageButton) head_view.findViewById(R.id.ib_iconintro);
		// 获取头部 TextView
		tv_contentintro = (TextView) head_view
				.findViewById(R.id.tv_contentintro);

		iv_bookIcn = (ImageView) head_view.findViewById(R.id.iv_bookIcn);
		// 书价钱
		tv_price = (TextView) head_view.findViewById(R.id.tv_price);
		// 书名称
		tv_bookName = (TextView) head_view.findViewById(R.id.tv_bookName);
		lv_catalog = (ExpandableListView) findViewById(R.id.catalog_list);
		// The cover, name, price, intro and buttons live in a header of the catalog list, so they
		// scroll with it.
		lv_catalog.addHeaderView(head_view);
		lv_catalog.setOnChildClickListener(onChildClickListener);
		lv_catalog.setOnGroupExpandListener(onGroupExpandListener);

		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);

		iv_loading = (ImageView) findViewById(R.id.iv_loading);

		tv_loading_text = (TextView) findViewById(R.id.tv_loading_text);
	}

	@Override
	protected void initListeners() {
		head_left.setOnClickListener(this);
		ib_iconintro.setOnClickListener(this);
		bt_putShoppingCar.setOnClickListener(this);
		bt_purchased.setOnClickListener(this);
		bt_alreadyInCar.setOnClickListener(this);
		bt_tryRead.setOnClickListener(this);
		bt_Read.setOnClickListener(this);

	}

	@Override
	protected void loadData() {
		fillData();
	}

	private ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int groupPosition) {
			// A group with children, or one without a link, expands normally; only a childless
			// group with a link acts as a page that opens the reader.
			if (child.get(groupPosition).size() != 0
					|| !StringUtil.isNotEmpty(group.get(groupPosition)
							.getHref())) {
				// Keeps one group with children open at a time by collapsing every other expanded
				// one.
				if (child.get(groupPosition).size() > 0) {
					for (int i = 0; i < lv_catalog.getAdapter().getCount(); i++) {
						if (i != groupPosition) {
							if (lv_catalog.isGroupExpanded(i)) {
								lv_catalog.collapseGroup(i);
							}
						}
					}
				}
				return;
			}
			// collapsed again, so the next tap on the entry expands it and opens it again
			lv_catalog.collapseGroup(groupPosition);
			if (group.get(groupPosition).isFree() || isBuy) {

				// Counts pages in front of this group: a childless group with a link counts 1, any
				// other adds its child count. Example: groups with 3 children, a linked leaf, then
				// this one give index 4; a volume without link and children adds 0.
				int firstIndex = 0;
				for (int i = 0; i < groupPosition; i++) {
					if (child.get(i).size() == 0
							&& StringUtil.isNotEmpty(group.get(i).getHref())) {
						firstIndex++;
					} else {
						firstIndex = firstIndex + child.get(i).size();
					}

				}
				updateTime();
				Intent intent = new Intent(BookDetailsActivity.this,
						ReadActivity.class);
				// Catalog taps pass pageIndex for the reader; the Read and Try buttons send no
				// page index.
				intent.putExtra("position", 0);
				intent.putExtra("bookId", productID);
				intent.putExtra("pageIndex", firstIndex);
				intent.putExtra("isBuy", isBuy);
				intent.putExtra("bookName", productName);
				startActivity(intent);

			} else {

				Toast.makeText(context, "请先购买", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context, ReadBuyActivity.class);
				intent.putExtra("bookid", book.getBookId());
				intent.putExtra("book", book);
				startActivity(intent);
				return;
			}

		}
	};

	private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Free comes from the section's place in the catalog (see
			// bookCatalogData2ListItemData); a bought book opens every entry.
			if (group.get(groupPosition).isFree() || isBuy) {

				int firstIndex = 0;
				for (int i = 0; i < groupPosition; i++) {
					if (child.get(i).size() == 0
							&& StringUtil.isNotEmpty(group.get(i).getHref())) {
						firstIndex++;
					} else {
						firstIndex = firstIndex + child.get(i).size();
					}

				}
				// Same count of earlier pages as for groups, plus the position inside this group.
				// Example: 4 pages before the group and the third child give index 6.
				firstIndex = firstIndex + childPosition;
				updateTime();
				Intent intent = new Intent(BookDetailsActivity.this,
						ReadActivity.class);
				intent.putExtra("position", 0);
				intent.putExtra("bookId", productID);
				intent.putExtra("pageIndex", firstIndex);
				intent.putExtra("isBuy", isBuy);
				intent.putExtra("bookName", productName);
				startActivity(intent);

			} else {

				Toast.makeText(context, "请先购买", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context, ReadBuyActivity.class);
				intent.putExtra("bookid", book.getBookId());
				intent.putExtra("book", book);
				startActivity(intent);
				return true;
			}
			// Returns false after opening the reader and true after sending the user to buy.
			return false;
		}
	};

	private void showZBDialog() {

		ll_progress.setVisibility(View.VISIBLE);
		tv_loading_text.setText("正在加载中...");
		// 开始旋转动画
		RotateAnimation ra = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		ra.setDuration(1000);
		ra.setInterpolator(new LinearInterpolator());
		ra.setRepeatCount(Integer.MAX_VALUE);
		iv_loading.startAnimation(ra);
	}

	private void hideZBDialog() {
		ll_progress.setVisibility(View.GONE);
		iv_loading.clearAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			flag = false;
			hideZBDialog();
			break;
		}
		// Back only hides the overlay first; the default key handling still runs.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			flag = false;
			hideZBDialog();
			// 关闭窗口
			context.finish();
			// 设置结束窗口的动画效果
			context.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			break;
		// 加入购物车按钮 此处处理逻辑
		case R.id.bt_putShoppingCar:
			// After adding, updateCartButtons reads the cart again so the add button is replaced
			// by the already-in-cart button.
			CartBadgeHelper.addToCart(context, productID, productName, initPrice,
					book.getBookInitPrice(), picPath);
			updateCartButtons();
			break;
		// 已经购买
		case R.id.bt_purchased:
			DeviceUtils.showTip(context, R.drawable.tips_smile,
					R.string.bookdetails_book_isorder);
			break;
		// 已加入购物车
		case R.id.bt_alreadyInCar:
			DeviceUtils.showTip(context, R.drawable.tips_smile,
					R.string.bookdetails_book_hasselect);
			break;
		// 试读
		case R.id.bt_tryRead:
			// The early return here also skips super.onClick for this click.
			if (!numlist) {
				DeviceUtils.showTip(context, R.drawable.tips_smile,
						R.string.shopping_booklist_taocan_shidu);
				return;
			}
			// Opens the reader with the book's purchase state, so the reader decides how much of
			// it can be read.
			Intent tryReadIntent = new Intent(context, ReadActivity.class);
			tryReadIntent.putExtra("bookId", productID);
			tryReadIntent.putExtra("isBuy", isBuy);
			tryReadIntent.putExtra("bookName", productName);
			updateTime();
			startActivity(tryReadIntent);
			break;
		// 阅读按钮
		case R.id.bt_Read:
			if (!numlist) {
				DeviceUtils.showTip(context, R.drawable.tips_smile,
						R.string.shopping_booklist_taocan_yuedu);
				return;
			}

			updateTime();
			Intent intent = new Intent(context, ReadActivity.class);
			intent.putExtra("bookId", productID);
			intent.putExtra("isBuy", isBuy);
			intent.putExtra("bookName", productName);
			startActivity(intent);
			break;
		// 图标按钮
		case R.id.ib_iconintro:
			if (isIntroShown) {
				tv_contentintro.setVisibility(View.GONE);
				ib_iconintro
						.setBackgroundResource(R.drawable.iocn_bookcase_zkarrowtop);
				isIntroShown = false;
			} else {
				tv_contentintro.setVisibility(View.VISIBLE);
				ib_iconintro
						.setBackgroundResource(R.drawable.iocn_bookcase_zkarrowbottom);
				isIntroShown = true;
			}
			break;

		}
		// Runs for every click except the two early returns of the read buttons.
		super.onClick(v);
	}

	// 设置界面显示
	public void setupView() {
		flag = true;
		head_title.setText("图书详情");
		tv_bookName.setText(productName);
		tv_price.setText("优惠价" + initPrice + "元");

		// Intro text is treated as HTML; null or empty content shows the fixed notice instead.
		if (content != null && StringUtil.isNotEmpty(content)) {
			tv_contentintro.setText(Html.fromHtml(content));
		} else {
			tv_contentintro.setText("该图书暂无简介");
		}
		// 列表页传来的封面直接显示，否则下载
		if (BookCoverHolder.coverBitmap != null) {
			iv_bookIcn.setImageBitmap(BookCoverHolder.coverBitmap);
		} else {
			ImageLoader.getInstance().displayImage(picPath, iv_bookIcn, options,
					animateFirstListener);
		}

		// A bought book shows Read and Purchased and hides all cart buttons; otherwise Try shows
		// and the cart state picks the cart button.
		if (isBuy) {
			bt_Read.setVisibility(View.VISIBLE);
			bt_tryRead.setVisibility(View.GONE);
			bt_purchased.setVisibility(View.VISIBLE);
			bt_putShoppingCar.setVisibility(View.GONE);
			bt_alreadyInCar.setVisibility(View.GONE);
		} else {
			// 未购买
			bt_tryRead.setVisibility(View.VISIBLE);
			bt_Read.setVisibility(View.GONE);
			updateCartButtons();
		}
	}

	@Override
	protected void onResume() {
		// Calls setupView before the base resume, so the header and buttons are refreshed each
		// time the screen comes back.
		setupView();
		super.onResume();
	}

	// 判断是否已经加入购物车
	private void updateCartButtons() {
		// Reads the cart store each time, so books added to the cart on another screen are seen
		// here too.
		boolean hasSelectBook = new CartManager(context).isInCart(productID);
		if (hasSelectBook) {// 已加入购物车
			bt_alreadyInCar.setVisibility(View.VISIBLE);
			bt_purchased.setVisibility(View.GONE);
			bt_putShoppingCar.setVisibility(View.GONE);
		} else {
			bt_putShoppingCar.setVisibility(View.VISIBLE);
			bt_alreadyInCar.setVisibility(View.GONE);
			bt_purchased.setVisibility(View.GONE);
		}
	}

	// 铺lv_catalog 内容
	private void bookCatalogData2ListItemData() {
		int auditionCount = 0;
		// 章节序号跨卷累计，用于判断试读范围
		int chapNumber = 0;
		try {
			// A missing or non-numeric free count stays 0, so no entry is marked free.
			auditionCount = Integer.parseInt(bookCatalog.freeCount);
		} catch (Exception e) {

		}
		group = new ArrayList<CatalogItem>();
		child = new ArrayList<List<CatalogItem>>();

		int vCount = 0;
		if (bookCatalog != null && bookCatalog.chapters != null) {
			vCount = bookCatalog.chapters.size();
		}
		for (int i = 0; i < vCount; i++) {
			ChapterInfo volume = bookCatalog.chapters.get(i);
			// Volumes become group rows only when titled, each paired with an empty child list to
			// keep group and child aligned.
			if (StringUtil.isNotEmpty(volume.title)) {
				CatalogItem groupItem = new CatalogItem();
				groupItem.setType(1);
				groupItem.setTitle(volume.title);
				groupItem.setHref(volume.href);
				group.add(groupItem);
				child.add(new ArrayList<CatalogItem>());
			}

			List<SectionInfo> chapters = volume.sections;
			for (SectionInfo chapter : chapters) {
				if (StringUtil.isNotEmpty(chapter.title)) {
					CatalogItem groupItem = new CatalogItem();
					groupItem.setType(2);
					groupItem.setTitle(chapter.title);
					groupItem.setHref(chapter.href);
					group.add(groupItem);
					// Free means this section is among the first freeCount sections counted across
					// all volumes; its pages get the same flag.
					if (chapNumber < auditionCount) {
						groupItem.setFree(true);
					}
					List<PageInfo> sections = chapter.pages;

					List<CatalogItem> childItem = new ArrayList<CatalogItem>();

					for (PageInfo section : sections) {
						if (StringUtil.isNotEmpty(section.title)) {
							CatalogItem chidlItemTwo = new CatalogItem();
							chidlItemTwo.setType(3);
							chidlItemTwo.setTitle(section.title);
							chidlItemTwo.setHref(section.href);
							childItem.add(chidlItemTwo);
							if (chapNumber < auditionCount) {
								chidlItemTwo.setFree(true);
							}
						}
					}
					child.add(childItem);
				}
				// Counts every section, titled or not, so untitled sections still use up free
				// slots. Example: free count 2 with sections A, untitled, C makes only A free.
				chapNumber += 1;
			}
		}
	}

	/**
	 * Static nested class, so it holds no reference to the activity.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized, shared by every instance and kept for the life of the process,
		 * so a cover fades in only once even across screens.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only successful loads are recorded; a failed load leaves the URI out so a later
				// success still fades in.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	/**
	 * Before opening the reader, starts ShelfSyncTask for this book on a new thread and updates the
	 * book's time in the bookshelf. Does nothing when no book was passed in.
	 */
	private void updateTime() {
		if(null != book){
			List<Book> list = new ArrayList<Book>();
			list.add(book);
			new Thread(
					new ShelfSyncTask(context,handler,list,PageExtra.getAccountId(),"BookDetailsActivity",false)).start();
			
			// Runs right after start on the calling thread, so it is not ordered with the sync
			// task on the other thread.
			shelfService.markBookRead(book.getBookId());
		}
		
	}

}
