/*
 * Shows the signed-in user's book shelf and drives its downloads. onCreate first lists free books
 * from the local store; each onResume then either reads the shelf from the database or, when
 * PageExtra's user-data flag is set, asks the server for the user's ordered books. A good order
 * response goes to a background BookThread, and the ids of bought books lead to a second request
 * for download paths, whose result goes to DownLoadBookThrad. Both threads get the shared Handler,
 * whose message 15 redraws the list and hides both progress indicators. Taps start, pause, resume
 * or open a book, long presses open an action dialog, and a receiver active between onResume and
 * onPause applies download broadcasts to the in-memory list.
 */
package com.obdera.med.ebook.shelf.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.utils.DateUtil;
import com.obdera.lib.utils.NetUtil;
import com.obdera.lib.utils.StringUtil;
import com.obdera.med.ebook.R;
import com.obdera.med.ebook.app.config.Preference;
import com.obdera.med.ebook.app.entity.PageExtra;
import com.obdera.med.ebook.app.service.BookThread;
import com.obdera.med.ebook.app.util.AppUtil;
import com.obdera.med.ebook.app.util.PathUtil;
import com.obdera.med.ebook.faq.config.FaqPreference;
import com.obdera.med.ebook.push.service.MsgService;
import com.obdera.med.ebook.read.entity.ReadDBHelper;
import com.obdera.med.ebook.read.ui.ReadActivity;
import com.obdera.med.ebook.shelf.adapter.BookshelfAdapter;
import com.obdera.med.ebook.shelf.dialog.AddDialog;
import com.obdera.med.ebook.shelf.dialog.BookDialog;
import com.obdera.med.ebook.shelf.entity.Book;
import com.obdera.med.ebook.shelf.entity.BookClose;
import com.obdera.med.ebook.shelf.entity.CloseBookPopupWindow;
import com.obdera.med.ebook.shelf.service.BookshelfService;
import com.obdera.med.ebook.shelf.task.BookShelfRequest;
import com.obdera.med.ebook.shopping.entity.DownLoadBook;
import com.obdera.med.ebook.shopping.task.DownLoadPathRequest;
import com.obdera.med.ebook.shopping.thread.DownLoadBookThrad;
import com.obdera.med.ebook.shopping.ui.BookDetailsActivity;
import com.obdera.med.ebook.shopping.ui.BookShopActivity;
import com.obdera.med.ebook.shopping.ui.OrderActivity;
import com.obdera.med.ebook.shopping.util.ShoppingUtil;
import com.obdera.med.ebook.view.xlist.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most changes to bookList reach the screen through updateShelfList, either directly or through
 * handler message 15; progress broadcasts instead go straight to the adapter's setCruProgress.
 */
public class BookshelfActivity extends BaseUiActivity {
	/**
	 * Holds this activity, assigned in init before any service, dialog or Intent uses it.
	 */
	private BookshelfActivity context;
	private Button actionButton, backButton;     	//书架右上角按钮书城 		
	private XListView bookshelfList;    	//书架列表、pushImage消息提示
	private ImageView pushImage;
	private BookshelfAdapter bookshelfAdapter;
	String TAG = "BookshelfActivity";

	// 书架时间处理的service
	private BookshelfService shelfService;
	private MsgService msgService;
	private Book book;
	private List<Book> bookList;
	private List<BookClose> closeList;
	private CloseBookPopupWindow closeBookPopu;
	private DownloadReceiver receiver;
	private IntentFilter filter;
	private ReadDBHelper readDb;
	private LinearLayout ll_progress;
	private ImageView iv_loading;
	private TextView tv_loading_text;
	/**
	 * Handler code for the offline toast; its value 1 stays apart from the other codes 15 and 30.
	 */
	private static final int ONLINE_OFF = 0x01;
	/**
	 * Set from the quitLogin extra in onNewIntent; reset in startUserUrl when the server returns
	 * no bought book ids.
	 */
	boolean isQuitLogin = false;

	// 系统初始化
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: init creates shelfService and the lists, findViews binds
		// bookshelfList, and setListeners and fillFreeData both need those fields. Free books
		// appear at once, before onResume loads the account's shelf.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookshelf_main);
		init();
		findViews();
		setListeners();
		fillFreeData();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d(TAG, "onNewIntent");
		if (intent != null) {
			isQuitLogin = intent.getBooleanExtra("quitLogin", false);
			Logger.d(TAG, "isQuitLogin = " + isQuitLogin);
			// On quitLogin the shelf is emptied and the spinner shown before a full server fetch
			// for the current account.
			if (isQuitLogin) {
				bookList = null;
				updateShelfList();
				showZBDialog();
				fillNet(false);
			}

		}
	}

	// 从被覆盖的活动切换到该活动执行的生命周期
	@Override
	protected void onResume() {
		Logger.e(TAG, "onResume");
		// Runs on each resume. The receiver is registered here and unregistered in onPause, so it
		// gets broadcasts only while the activity is in the foreground.
		gainBookData();
		registerDownloadRecevier();
		super.onResume();

	}

	private void setListeners() {
		// 设置书架导航页刷新事件
		bookshelfList.setXListViewListener(new XListView.IXListViewListener() {
			// 刷新服务器数据
			@Override
			public void onRefresh() {
				Logger.e(TAG, "onRefresh");
				// true makes fillNet show progress in the list header instead of the full-screen
				// spinner.
				fillNet(true);
			}

			// 上拉加载事件，暂不实现
			@Override
			public void onLoadMore() {
			}
		}, 500);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		// 进入书城activity
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, BookShopActivity.class);
				startActivity(intent);
				context.overridePendingTransition(R.anim.activity_left_out, R.anim.activity_anim);
			}
		});

	}

	// 获得相应的控件id
	private void findViews() {
		backButton = (Button) findViewById(R.id.settingButton);
		actionButton = (Button) findViewById(R.id.shoppingButton);
		bookshelfList = (XListView) findViewById(R.id.bookshelf_list);
		pushImage = (ImageView) findViewById(R.id.pushimage);
		bookshelfList.setPullRefreshEnable(true);
		bookshelfList.setPullLoadEnable(false);
		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
		iv_loading = (ImageView) findViewById(R.id.iv_loading);
		tv_loading_text = (TextView) findViewById(R.id.tv_loading_text);
	}

	// 进行初始配置
	private void init() {
		Logger.i("wb", Thread.currentThread().getId() + "-----------");
		context = this;
		shelfService = new BookshelfService(context);
		msgService = new MsgService(context);
		bookList = new ArrayList<Book>();
		closeList = new ArrayList<BookClose>();
		readDb = new ReadDBHelper();

	}

	// 判断网络条件，展示视图
	private void gainBookData() {
		// The flag is one-shot: the first resume after it is set fetches from the server and
		// clears it, and later resumes only read the database.
		if (PageExtra.isUserData()) {
			fillNet(false);
			PageExtra.setUserData(false);
		} else {
			fillData();
		}
	}

	// 更新书架
	private void fillNet(boolean flag) {
		Logger.e(TAG, "fillNet");
		// Offline, the shelf falls back to the database with a toast. Online, startUserData checks
		// the network again and also refuses WAP connections.
		if (NetUtil.detectAvailable(context)) {
			if (flag) {
				bookshelfList.showProgressTitle();
			} else {
				showZBDialog();
			}
			// 发送请求
			startUserData();

		} else {
			fillData();
			AppUtil.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	// 加载书架数据库展示书籍
	private void fillData() {
		Logger.e(TAG, "fillData");
		// Both lists are read for the current account; message 15 then redraws and hides whichever
		// progress indicator is showing.
		bookList = shelfService.selectBookShelf(PageExtra.getAccountId());
		closeList = shelfService.selectCloseBookTime(PageExtra.getAccountId());
		handler.sendEmptyMessage(15);

	}

	private void fillFreeData() {
		// The free-book query takes no account id, so this works before any user data is known.
		bookList = shelfService.selectBookShelfFree();
		Logger.d(TAG, "bookList = " + bookList);
		updateShelfList();

	}

	/**
	 * 更新书架列表
	 */
	private void updateShelfList() {
		if (bookList != null) {
			Logger.d(TAG, "bookList.size = " + bookList.size());
		} else {
			Logger.e(TAG, "bookList  is  null");
		}
		// The adapter is built once; later calls hand it the current list, which may be a new
		// object returned by a query.
		if (bookshelfAdapter == null) {
			bookshelfAdapter = new BookshelfAdapter(context, bookList);
			bookshelfList.setAdapter(bookshelfAdapter);
		} else {
			bookshelfAdapter.notifyDataSetChanged(bookList);
		}

	}

	// 处理刷新所得的数据
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ONLINE_OFF:
					AppUtil.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
					break;
				case 15:
					updateShelfList();
					bookshelfList.hiddenProgressTitle();
					hideZBDialog();

					break;
				case 30:
					fillData();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 点击进入阅读页
	 * 
	 * @param book
	 */
	public void startClick(Book book) {
		// A listNum set to anything but "1" is refused with a toast. Otherwise a bought book with
		// a DownLoadBook acts on its loadState: 0 (not downloaded) becomes 2, 1 (downloaded) opens
		// the reader, 2 (downloading) becomes 4 with a pause toast, 4 becomes 2 again, and any
		// other value does nothing. So tapping a downloading book twice goes 2, 4, 2. These steps
		// only change in-memory state and redraw. Unbought books, or books without a DownLoadBook,
		// open the reader directly.
		boolean isBuy = true;
		if (!StringUtil.isEmpty(book.getListNum()) && !"1".equals(book.getListNum())) {
			AppUtil.showToast(context, R.drawable.tips_warning, R.string.book_shelf_click_taocan);
		} else {
			if (book.getIsBuy() == 1) {
				isBuy = true;
			} else {
				isBuy = false;
			}
			if (book.getDownLoadBook() != null && isBuy) {
				switch (book.getDownLoadBook().getLoadState()) {
					case 0:
						Logger.e(TAG, "没有下载");
						downloadState(book.getBookId());
						break;
					case 1:
						Logger.e(TAG, "图书已经下载完成 点击进入阅读界面");
						startRead(book.getBookId(), book.getBookName(), isBuy);

						break;
					case 2:
						Logger.e(TAG, "下载中");
						downloadPause(book.getBookId());
						AppUtil.showToast(context, R.drawable.tips_warning, R.string.bookshelf_pause);
						break;
					case 4:
						Logger.e(TAG, "继续下载");
						downloadContinue(book.getBookId());
						break;
					default:
						break;
				}
			} else {
				startRead(book.getBookId(), book.getBookName(), isBuy);

			}

		}
	}

	/**
	 * 进入添加页面
	 */
	public void addBook() {
		Intent intent = new Intent(context, BookShopActivity.class);
		startActivity(intent);

	}

	/**
	 * 点击进入编辑模式
	 * 
	 * @param _book
	 */
	public void startLongClick(Book _book) {
		// The chosen book is kept in the field; the dialog callback and deleteFolder read it
		// later, so a newer long press replaces it for both.
		book = _book;
		BookDialog bookDialog = new BookDialog(context, book.getBookName(), book.getIsBuy());
		bookDialog.setDialogCallback(bookDialogcallBack);
		bookDialog.show();
	}

	private void showPushImage() {
		int spCountI = Integer.parseInt(FaqPreference.readAnswerCountBook(context.getApplicationContext(),
				"faq_all_answer_count"));
		if (msgService.selectPushMsgsCount() > 0 || spCountI > 0) {
			pushImage.setVisibility(View.VISIBLE);
		} else {
			pushImage.setVisibility(View.GONE);
		}
	}

	/**
	 * 关闭书箱的监听事件 重写onAttachedToWindow()方法中显示popu，当获得焦点的时候才能获取popu ；<br/>
	 */
	private void popupWindow() {
		// Called from onAttachedToWindow, after the first onResume, so closeList holds what
		// fillData loaded during that resume; if fillData has not run yet it is still the empty
		// list from init and no popup appears.
		if (closeList != null && closeList.size() > 0) {
			View view = findViewById(R.id.bookshelf);
			// 加载popupView
			closeBookPopu = new CloseBookPopupWindow(context, closeList, PageExtra.getAccountId());
			// PopupWindow位置出现在屏幕底部中央
			closeBookPopu.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	@Override
	public void onAttachedToWindow() {
		popupWindow();
		super.onAttachedToWindow();
	}
	/**
	 * 发送请求获取所有判断是否购买的书籍
	 */
	private void startUserData() {
		// Requests are skipped on WAP connections as well as when offline; both cases show the
		// offline toast and the shelf from the database.
		if (NetUtil.detectAvailable(context) && !com.obdera.med.ebook.app.util.NetUtil.detectWap(context)) {
			// 得到系统当前的时间
			String ptime = DateUtil.getString(new Date());
			// 准备pkey参数
			String pkey = MD5.getMD5(PageExtra.getAccountId() + ptime + PathUtil.getPersonkey());
			Map<String, String> map = new HashMap<String, String>();
			map.put("pkey", pkey);
			map.put("time", ptime);
			map.put("uid", PageExtra.getAccountId());
			map.put("classIDs", Preference.getInstance_2().readMajorid());
			map.put("smallClassIDs", "");
			map.put("phoneType", "1");
			// The request is queued on the application's shared Volley queue; the answer arrives
			// in userBookSuccessListener or userBookErrorListener.
			String url = StringUtil.getRequestUrl(PathUtil.getMemberApi() + "/newApi/bookshop/getUserOrderBook.shtm", map);
			Logger.d(TAG, "url = " + url);
			BookShelfRequest request = new BookShelfRequest(url, userBookSuccessListener,
					userBookErrorListener);
			BaseApplication.getInstance().getRequestQueue().add(request);

		} else {
			AppUtil.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
			fillData();
		}
	}

	// 得到购买书籍的时候执行的方法
	Response.Listener<List<Book>> userBookSuccessListener = new Response.Listener<List<Book>>() {
		@Override
		public void onResponse(List<Book> books) {
			Logger.e(TAG, "userBookSuccessListener");
			// A null or empty answer counts as an error: error toast and database view.
			if (null != books && books.size() > 0) {
				Logger.d(TAG, "books.size( = " + books.size());
				// 对网络请求的书籍进行更新-----数据库
				new Thread(new BookThread(context, handler, books, PageExtra.getAccountId(), "BookshelfActivity"))
						.start();
				// Collects ids of bought books only, each followed by a comma. For books 12
				// (bought), 15 (not bought), 20 (bought) this builds "12,20,", which startUserUrl
				// trims to "12,20".
				StringBuilder bookids = new StringBuilder();
				for (Book book : books) {
					if (1 == book.getIsBuy()) {
						bookids.append(book.getBookId());
						bookids.append(",");
					}
					Logger.i(TAG, "book " + book.getBookId() + " url = " + book.getBookUrl());
				}
				startUserUrl(bookids.toString());
			} else {
				AppUtil.showToast(context, R.drawable.tips_error, R.string.book_info_error);
				fillData();
			}
		}
	};
	Response.ErrorListener userBookErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.e(TAG, "userBookErrorListener");
			AppUtil.showToast(context, R.drawable.tips_error, R.string.book_info_error);
			fillData();
		}
	};

	// 发送下载请求
	private void startUserUrl(String bookids) {
		Logger.e(TAG, "bookids = " + bookids);
		// The trailing comma is cut before the path request. With no bought books the string is
		// empty, no path request is sent, and the shelf is reloaded from the database after 500 ms
		// through the handler.
		if (!StringUtil.isEmpty(bookids) && bookids.endsWith(",")) {
			downLoadBook(bookids.substring(0, bookids.length() - 1));
		} else {
			if (isQuitLogin) {
				isQuitLogin = false;
			}
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					fillData();

				}
			}, 500);
		}

	}

	// 集中处理每本图书的下载url
	private void downLoadBook(String bookids) {
		if (NetUtil.detectAvailable(context) && !com.obdera.med.ebook.app.util.NetUtil.detectWap(context)) {
			// 发送请求
			String uid = PageExtra.getAccountId();
			String ptime = DateUtil.getString(new Date());
			// pkey验证参数
			String pkey = MD5.getMD5Asp(uid + bookids + ptime + PathUtil.getPersonkey());
			Map<String, String> map = new HashMap<String, String>();
			map.put("pkey", pkey);
			map.put("time", ptime);
			map.put("uid", uid);
			map.put("ebookIDs", bookids);
			String url = StringUtil.getRequestUrl(PathUtil.getMemberApi() + "/newApi/bookshop/getdownEbookURL.shtm", map);
			DownLoadPathRequest request = new DownLoadPathRequest(url, pathSuccessListener,
					pathErrorListener);
			BaseApplication.getInstance().getRequestQueue().add(request);
		} else {
			AppUtil.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
		}

	}

	Response.Listener<List<DownLoadBook>> pathSuccessListener = new Response.Listener<List<DownLoadBook>>() {

		@Override
		public void onResponse(List<DownLoadBook> list) {
			Logger.e(TAG, "pathSuccessListener");
			if (null != list && list.size() > 0) {
				// The path list goes to a background thread that gets the shared handler; an empty
				// or null list gives an error toast and a database reload.
				new Thread(new DownLoadBookThrad(context, handler, list, PageExtra.getAccountId())).start();
			} else {
				AppUtil.showToast(context, R.drawable.tips_error, R.string.book_download_fault);
				fillData();

			}
		}
	};

	Response.ErrorListener pathErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.e(TAG, "pathErrorListener");

			AppUtil.showToast(context, R.drawable.tips_error, R.string.book_download_fault);
			fillData();
		}

	};

	// 添加时弹出Dialog的监听事件
	AddDialog.AddBookDialogcallback addDialogcallBack = new AddDialog.AddBookDialogcallback() {

		public void dialogdo(int result) {
			if (9 == result) {
				Intent intent = new Intent(context, BookShopActivity.class);
				startActivity(intent);
			}
		}
	};

	// 长按书籍弹出Dialog的监听事件
	BookDialog.BookDialogcallback bookDialogcallBack = new BookDialog.BookDialogcallback() {

		@Override
		public void dialogdo(int result) {

			// Each result code is checked on its own: 10 opens the details page, 11 the purchase
			// flow, 12 resets the book's download.
			if (10 == result) {// 宣传页
				Intent intent = new Intent(context, BookDetailsActivity.class);
				// listNum is set to "1" on the stored Book itself before it is passed to the
				// details page.
				book.setListNum("1");
				intent.putExtra("book", book);
				startActivity(intent);
			}
			if (11 == result) {// 购买页
				// Already-bought books get a toast only. Logged-in users get the book added to the
				// cart and OrderActivity opened with its id; others get a login toast.
				if (1 == book.getIsBuy()) { // 若已购买
					AppUtil.showToast(context, R.drawable.tips_smile, R.string.book_shoping_success);
				} else {
					if (PageExtra.isLoggedIn()) {// 若已登陆
						ShoppingUtil.addBookCar(context, book.getBookId(), book.getBookName(),
								book.getBookPrice());
						Intent intent = new Intent(context, OrderActivity.class);
						intent.putExtra("selectBooks", book.getBookId());
						startActivity(intent);
					} else {
						AppUtil.showToast(context, R.drawable.tips_smile, R.string.book_shoping_login);
					}
				}
			}
			if (12 == result) {// 重置下载数据。
				// The reset writes the database first. A book with a DownLoadBook is also marked 4
				// in memory, but only while online, because downloadPause checks the network.
				shelfService.changBookDownLoad(book.getBookId(), PageExtra.getAccountId());
				if (book.getDownLoadBook() != null) {
					downloadPause(book.getBookId());
				}
				// 新开线程删除本地文件夹
				deleteFolder();
				// The reload runs at once on the UI thread and does not wait for the deletion
				// thread.
				fillData();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.dispatchKeyDown(keyCode, event);
	}

	/**
	 * 开启线程删除整个文件夹
	 */
	private void deleteFolder() {
		// The thread reads the book field when it runs, not when it is started, and makes its own
		// BookshelfService instead of using shelfService.
		new Thread() {
			public void run() {
				// 重置下载信息
				new BookshelfService(context).resetBookDownLoadState(book.getBookId());
				// 删除阅读记录
				readDb.deleteReadInfo(PageExtra.getAccountId(), book.getBookId());
				// 删除文件夹或文件
				AppUtil.delFolder(book);
			};
		}.start();
	};

	/**
	 * 控制加载中的圆圈转动</br>
	 **/
	private void showZBDialog() {
		ll_progress.setVisibility(View.VISIBLE);
		tv_loading_text.setText("正在加载中...");

		// Pivots at the image's centre (0.5 of its own size), one full turn per 1000 ms at
		// constant speed, repeated Integer.MAX_VALUE times, so it keeps turning until hideZBDialog
		// clears the animation.
		RotateAnimation ra = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(1000);
		ra.setInterpolator(new LinearInterpolator());
		ra.setRepeatCount(Integer.MAX_VALUE);
		iv_loading.startAnimation(ra);

	}

	/**
	 * 隐藏加载中的圆圈
	 **/
	private void hideZBDialog() {
		ll_progress.setVisibility(View.GONE);
		iv_loading.clearAnimation();
	};

	// 注册下载广播
	private void registerDownloadRecevier() {
		// The receiver and filter are made once and reused, so repeated resumes register the same
		// object for the single download-update action.
		if (receiver == null) {
			receiver = new DownloadReceiver();
			filter = new IntentFilter();
			filter.addAction("com.obdera.frame.downloadUpdate");
		}
		registerReceiver(receiver, filter);
	}

	// 更改书架上图书的下载状态
	private void changeBookList(String bookid, int loadState){
		// Sets the state on every book with the id; the loop does not stop at the first match. Any
		// exception, such as from a book with no DownLoadBook, is printed and ends the loop.
		try{
			if(StringUtil.isEmpty(bookid) || bookList == null || bookList.isEmpty()){
				return;
			}
			for(Book book:bookList){
				if(bookid.equals(book.getBookId()))
				{
					book.getDownLoadBook().setLoadState(loadState);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Stores downloadSize and fileSize on each book with the id, using the same empty checks and
	 * catch as the two-argument version.
	 */
	private void changeBookList(String bookid, int loadState, int downloadSize,int fileSize){
		try{
			if(StringUtil.isEmpty(bookid) || bookList == null || bookList.isEmpty()){
				return;
			}
			for(Book book:bookList){
				if(bookid.equals(book.getBookId()))
				{
					book.getDownLoadBook().setDownLoadSize(downloadSize);
					book.getDownLoadBook().setFileSize(fileSize);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 设置下载状态
	 * 
	 * @param bookid
	 */
	private void downloadState(String bookid) {
		// Offline, only a toast is shown. With an empty or null list it returns without redrawing.
		// Otherwise matching books become 2 and message 15 redraws.
		if (NetUtil.detectAvailable(context)) {
			if (null == bookList || bookList.isEmpty()) {
				return;
			}
			for (Book book : bookList) {
				if (null != bookid && bookid.equals(book.getBookId())) {
					book.getDownLoadBook().setLoadState(2);
				}
			}
			handler.sendEmptyMessage(15);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtil.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
				}
			});
		}
	}

	/**
	 * 暂停下载
	 */
	private void downloadPause(String bookid) {
		// Same checks as downloadState, but matching books become 4.
		if (NetUtil.detectAvailable(context)) {
			if (null == bookList || bookList.isEmpty()) {
				return;
			}
			for (Book book : bookList) {
				if (null != bookid && bookid.equals(book.getBookId())) {
					book.getDownLoadBook().setLoadState(4);
				}
			}
			handler.sendEmptyMessage(15);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtil.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
				}
			});
		}

	}

	/**
	 * Same as downloadState: matching books go back to 2.
	 */
	private void downloadContinue(String bookid) {
		if (NetUtil.detectAvailable(context)) {
			if (null == bookList || bookList.isEmpty()) {
				return;
			}
			for (Book book : bookList) {
				if (null != bookid && bookid.equals(book.getBookId())) {
					book.getDownLoadBook().setLoadState(2);
				}
			}
			handler.sendEmptyMessage(15);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtil.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
				}
			});
		}

	}

	/**
	 * 收到暂停广播时刷新书架列表
	 */
	private void pauseAllDownloadOnReceiver() {

		// Only redraws the list; the states themselves are not changed here.
		handler.sendEmptyMessage(15);


	}

	/**
	 * 删除图书的监听
	 * 
	 * @param bookid
	 */
	private DownLoadBook deleteBook(String bookid) {
		DownLoadBook downloadBook = null;
		if ( StringUtil.isEmpty(bookid) || bookList.isEmpty()) {
			return downloadBook;
		}
		for (Book book : bookList) {
			if (bookid.equals(book.getBookId())) {
				book.getDownLoadBook().setLoadState(0);
				downloadBook = book.getDownLoadBook();
				break;
			}
		}
		return downloadBook;
	}

	/**
	 * 广播接收者,更改图书数据库以及做Message的通知
	 * 
	 */
	public class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing cmd extra defaults to -1, the same value as the failure case, so such a
			// broadcast is handled as a download failure.
			int cmd = intent.getIntExtra("cmd", -1);
			String bookid = intent.getStringExtra("bookid");
			int percent = intent.getIntExtra("percent", 0);
			int size = intent.getIntExtra("size", 0);
			int downloadSize = intent.getIntExtra("downloadSize", 0);
			switch (cmd) {
				case 0: // 暂停全部下载
					pauseAllDownloadOnReceiver();
					break;
				case 5: // 更新下载进度
					// Progress goes straight to the adapter and into the book's sizes, with no
					// message 15; the state is not changed.
					bookshelfAdapter.setCruProgress(bookid,percent);
					changeBookList(bookid, 2, downloadSize,size);
					break;
				case 6: // 开始解压
					Logger.e(TAG, "DownloadBroadcastCMDConstants::解压中");

					break;
				case 7: // 解压失败
					Logger.e(TAG, "DownloadBroadcastCMDConstants::文件解压失败");
					// A failed unzip returns the book to 0 in memory and in the database, so the
					// next tap starts a fresh download.
					changeBookList(bookid, 0);
					// 重置下载信息
					new BookshelfService(BookshelfActivity.this).resetBookDownLoadState(bookid);
					handler.sendEmptyMessage(15);

					break;
				case -1: // 下载失败
					Logger.e(TAG, "DownloadBroadcastCMDConstants::下载失败");
					try {
						// With nothing downloaded the book returns to 0 and its database state is
						// reset. Otherwise it becomes 4 so the next tap resumes it. For example,
						// downloadSize 0 gives state 0, and 3000 gives 4.
						if (downloadSize == 0) {
							changeBookList(bookid, 0);
							// 重置下载信息
							new BookshelfService(BookshelfActivity.this).resetBookDownLoadState(bookid);
						} else {
							changeBookList(bookid, 4);
						}
						handler.sendEmptyMessage(15);
						AppUtil.showToast(context, R.drawable.tips_error, R.string.service_error);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 8: // 下载完成
					Logger.e(TAG, "DownloadBroadcastCMDConstants::下载完成");
					// State 1 makes the next tap open the reader.
					changeBookList(bookid, 1);
					handler.sendEmptyMessage(15);

					break;
				default :
					break;
			}
		}
	}

	// 进入阅读页并更新书籍时间
	public void startRead(String bookid, String bookname, boolean bookisBuy) {
		// The reader gets the id, name and isBuy. The book's time is updated through shelfService
		// after startActivity, still on the UI thread.
		Intent intent = new Intent(context, ReadActivity.class);
		intent.putExtra("bookId", bookid);
		intent.putExtra("isBuy", bookisBuy);
		intent.putExtra("bookName", bookname);
		startActivity(intent);
		shelfService.updateTime(bookid);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume; each pause unregisters the receiver that the
		// previous resume registered.
		unregisterReceiver(receiver);
		super.onPause();
	}

}
