/*
 * Shows the books of one major fetched from the server and lets the user open a book's details,
 * read or try-read it, or put it in the shopping cart. init reads the major id and name from the
 * launching intent. onResume refreshes the cart counter and calls setupView, which sends a signed
 * request. A successful response replaces list, records its length in endTag and binds the
 * adapter. Each request asks for rows 0 to endTag + 12, so loading more re-fetches the whole list
 * one page longer. The item button callbacks index into list, which must stay the list the adapter
 * is showing.
 */
package com.obdera.med.ebook.shopping.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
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
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.utils.DateUtil;
import com.obdera.lib.utils.NetUtil;
import com.obdera.lib.utils.StringUtil;
import com.obdera.lib.widget.MyToast;
import com.obdera.med.ebook.R;
import com.obdera.med.ebook.app.entity.PageExtra;
import com.obdera.med.ebook.app.service.BookThread;
import com.obdera.med.ebook.app.ui.AppBaseActivity;
import com.obdera.med.ebook.app.util.AppUtil;
import com.obdera.med.ebook.app.util.PathUtil;
import com.obdera.med.ebook.read.ui.ReadActivity;
import com.obdera.med.ebook.shelf.entity.Book;
import com.obdera.med.ebook.shelf.service.BookshelfService;
import com.obdera.med.ebook.shopping.adapter.BookListAdapter;
import com.obdera.med.ebook.shopping.task.BookListRequest;
import com.obdera.med.ebook.shopping.util.ShoppingUtil;
import com.obdera.med.ebook.view.xlist.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListActivity extends AppBaseActivity implements
		XListView.IXListViewListener {
	private BookListActivity context;
	private TextView head_title;
	private Button head_left;
	private XListView lv_book;
	private BookListAdapter bookadapter; // 书籍列表的适配
	private List<Book> list;
	private TextView tv_shopCarBookNum; // 用来显示有多少本图书进入购物车
	private LinearLayout ll_tocar; // 转到已选商品
	private String classID; // 专业ID
	private String className;
	/**
	 * Length of the last successful response. The next request ends at endTag + incrementalTag,
	 * e.g. after 12 books the next request asks for rows 0 to 24.
	 */
	private int endTag; // 当前返回列表长度，用于加载更多
	private Handler handler;
	private int incrementalTag; // 每次加载更多增加的条数
	private BookshelfService shelfService;
	private LinearLayout ll_progress; // 进度条
	private ImageView iv_loading;
	private TextView tv_loading_text;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			finish();
			context.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			break;
		case R.id.ll_tocar:
			intentHasSelect();
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void onResume() {
		ShoppingUtil.refreshShoppingNum(context, tv_shopCarBookNum, ll_tocar);
		setupView();
		super.onResume();
	}

	/**
	 * Shows the spinner, then either reports that there is no usable network or queues the book
	 * request. Every call also extends the requested range by incrementalTag.
	 */
	public void setupView() {
		showZBDialog();
		boolean aviable = NetUtil.detectAvailable(context);

		// A missing connection and a WAP connection are both treated as offline. The spinner is
		// hidden here because no response will arrive to hide it.
		if (aviable != true || com.obdera.med.ebook.app.util.NetUtil.detectWap(context) == true) {
			hideZBDialog();
			AppUtil.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
		} else {
			Map<String, String> map = new HashMap<String, String>();
			String datetime = DateUtil.getString(new Date());
			// Signs the request with an MD5 of the same timestamp that is sent as "time", followed
			// by the person key.
			String pkey = MD5.getMD5(datetime + PathUtil.getPersonkey());
			map.put("pkey", pkey);
			map.put("time", datetime);
			map.put("classID", classID);
			map.put("uid", PageExtra.getAccountId());
			map.put("rowNumStart", String.valueOf(0));
			// The start row is always 0, so each response holds the full list up to the new end.
			map.put("rowNumEnd", String.valueOf(endTag + incrementalTag));
			map.put("phoneType", 1 + "");
			
			StringBuilder url = new StringBuilder(String.valueOf(PathUtil.getMemberApi()));
			url.append("/newApi/bookshop/getBookInfoById.shtm");
			String request = StringUtil.getRequestUrl(url.toString(), map);
			BaseApplication
					.getInstance()
					.getRequestQueue()
					.add(new BookListRequest(
							request,
							new Response.Listener<Map<String, Object>>() {
								@SuppressWarnings("unchecked")
								@Override
								public void onResponse(
										Map<String, Object> response) {
									if (response != null) {
										String code = (String) response
												.get("code");
										// Only the code "1" counts as success. Any other code, a
										// missing code or a null response goes to
										// getBookResultFail.
										if (null != code && "1".equals(code)) {

											hideZBDialog();
											list = (List<Book>) response
													.get("bookListInfo");
											// The title becomes the major name followed by the
											// count, e.g. "Anatomy ( 12 )".
											head_title
													.setText(className + " ( "
															+ list.size()
															+ " )");
											endTag = list.size();

											// An empty result turns off pull-up loading, since
											// asking for a longer range would not return any
											// books.
											if (list.size() == 0) {
												lv_book.setPullLoadEnable(false);
											}
											setAdapter();
										} else {
											getBookResultFail(response);
										}
									} else {
										getBookResultFail(response);
									}
								}

							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									getBookResultFail(null);
								}
							}));
		}
	}

	/**
	 * Shows the server's "msg" text when there is one, and a generic data-error toast otherwise.
	 * It also closes the load-more footer so it does not stay spinning.
	 */
	private void getBookResultFail(Map<String, Object> response) {
		hideZBDialog();
		if (response != null && response.get("msg") != null) {
			MyToast.showAtCenter(context, (String) response.get("msg"));
		} else {
			AppUtil.showToast(context, R.drawable.tips_error, R.string.please_date_fault);
		}
		lv_book.stopLoadMore();
	}

	/**
	 * The adapter is created once, with the button listener attached. Later responses replace the
	 * list field, so the new list is handed to the adapter's notifyDataSetChanged(list).
	 */
	private void setAdapter() {
		if (bookadapter == null) {
			bookadapter = new BookListAdapter(context, list);
			bookadapter.setOnItemBtnClickListener(onItemBtnClickListener);
			lv_book.setAdapter(bookadapter);
		} else {
			bookadapter.notifyDataSetChanged(list);
		}
	}

	/**
	 * ListView中每一个条目元素按钮的监听
	 */
	private BookListAdapter.OnItemBtnClickListener onItemBtnClickListener = new BookListAdapter.OnItemBtnClickListener() {

		@Override
		public void BookIcnClick(View v, int position) {
			// A null entry at the position is ignored.
			if (list.get(position) != null) {
				intentBookDetails(list.get(position));
			}
		}

		@Override
		public void ReadBtnClick(View v, int position) {
			// 已购买的看按钮
			if (list.get(position) != null) {
				// Reading is allowed only when listNum is "1". Otherwise a toast is shown instead.
				// The click time is recorded before the reader opens.
				if (!StringUtil.isEmpty(list.get(position).getListNum())
						&& "1".equals(list.get(position).getListNum())) {
					updateTime(list.get(position));
					intentBuyRead(list.get(position));
				} else {
					AppUtil.showToast(context, R.drawable.tips_smile, R.string.shopping_booklist_taocan_yuedu);
				}
			}
		}

		@Override
		public void TryReadBtnClick(View v, int position) {
			// 试读
			if (list.get(position) != null) {
				// Uses the same listNum rule as ReadBtnClick. Only the toast text differs in the
				// refused case.
				if (!StringUtil.isEmpty(list.get(position).getListNum())
						&& "1".equals(list.get(position).getListNum())) {
					updateTime(list.get(position));
					intentTryRead(list.get(position));
				} else {
					AppUtil.showToast(context, R.drawable.tips_smile, R.string.shopping_booklist_taocan_shidu);
				}
			}
		}

		@Override
		public void PutCartBtnClick(View v, int position) {
			// 点击放入购物车
			AppUtil.showToast(context, R.drawable.tips_smile, R.string.shopping_booklist_successhas);
			ShoppingUtil.addBookCar(context, list.get(position).getBookId(),
					list.get(position).getBookName(),
					list.get(position).getBookPrice());
			ShoppingUtil.refreshShoppingNum(context, tv_shopCarBookNum,
					ll_tocar);
			bookadapter.notifyDataSetChanged();
		}

		@Override
		public void AlreadyInCarBtnClick(View v, int position) {
			// 点击已经在购物车的状态提示
			AppUtil.showToast(context, R.drawable.tips_success, R.string.shopping_booklist_gohas);
			bookadapter.notifyDataSetChanged();
		}

		@Override
		public void PurchasedBtnClick(View v, int position) {
			AppUtil.showToast(context, R.drawable.tips_smile, R.string.shopping_booklist_success);
		}
	};

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setupView();
				bookadapter.notifyDataSetChanged();
				lv_book.stopLoadMore();
			}
		}, 2000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Hides the spinner before the default back handling runs.
		case KeyEvent.KEYCODE_BACK:
			hideZBDialog();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.shopping_book_list);
	}

	@Override
	protected void init() {
		context = this;
		shelfService = new BookshelfService(context);
		classID = getIntent().getStringExtra("classID");
		className = getIntent().getStringExtra("className");
		endTag = 0;
		// Page size: each request asks for 12 more rows than the last result held.
		incrementalTag = 12;
	}

	@Override
	protected void findViews() {
		head_title = (TextView) findViewById(R.id.head_title);
		head_left = (Button) findViewById(R.id.head_left);
		lv_book = (XListView) findViewById(R.id.lv_book);
		tv_shopCarBookNum = (TextView) findViewById(R.id.tv_shopCarBookNum);
		ll_tocar = (LinearLayout) findViewById(R.id.ll_tocar);
		lv_book.setPullLoadEnable(true);
		lv_book.setXListViewListener(this);
		// Only pull-up loading is enabled. Pull-down refresh stays off.
		lv_book.setPullRefreshEnable(false);
		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
		iv_loading = (ImageView) findViewById(R.id.iv_loading);
		tv_loading_text = (TextView) findViewById(R.id.tv_loading_text);
		// The count is appended to this title once the list has loaded.
		head_title.setText(className);
	}

	@Override
	protected void setListeners() {
		head_left.setOnClickListener(context);
		ll_tocar.setOnClickListener(context);
	}

	@Override
	protected void handleMessage() {
		// Creates the handler that onLoadMore posts to and that updateTime hands to BookThread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				super.handleMessage(msg);
			}
		};
	}

	/** 更新点击时间 */
	private void updateTime(Book book) {

		// Starts a BookThread for just this book on a new thread with the current account id. It
		// then sets the user-data flag and updates the book's time in the local shelf store.
		if (book != null) {
			// 点击更新时间
			List<Book> updateTimeList = new ArrayList<Book>();
			updateTimeList.add(book);
			new Thread(new BookThread(context, handler, updateTimeList,
					PageExtra.getAccountId(), "BookListActivity")).start();
			PageExtra.setUserData(true);
			shelfService.updateTime(book.getBookId());
		}

	}

	private void intentHasSelect() {
		Intent hasSelectIntent = new Intent(context, HasSelectedActivity.class);
		startActivity(hasSelectIntent);
	}

	private void intentTryRead(Book book) {
		Intent tryRead = new Intent(context, ReadActivity.class);
		tryRead.putExtra("bookId", book.getBookId());
		tryRead.putExtra("bookName", book.getBookName());
		// isBuy is true only when the book's isBuy value equals 1.
		tryRead.putExtra("isBuy", 1 == book.getIsBuy());
		startActivity(tryRead);
	}

	private void intentBuyRead(Book book) {
		Intent tryRead = new Intent(context, ReadActivity.class);
		tryRead.putExtra("bookId", book.getBookId());
		tryRead.putExtra("bookName", book.getBookName());
		tryRead.putExtra("isBuy", 1 == book.getIsBuy());
		startActivity(tryRead);
	}

	private void intentBookDetails(Book book) {
		Intent detailIntent = new Intent(context, BookDetailsActivity.class);
		detailIntent.putExtra("book", book);
		startActivity(detailIntent);
	}

	private void showZBDialog() {
		ll_progress.setVisibility(View.VISIBLE);
		tv_loading_text.setText("正在加载中...");
		// Rotates the loading icon a full turn about its centre every second at constant speed,
		// repeating Integer.MAX_VALUE times.
		RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(1000);
		ra.setInterpolator(new LinearInterpolator());
		ra.setRepeatCount(Integer.MAX_VALUE);
		iv_loading.startAnimation(ra);
	}

	/**
	 * Stopping the animation as well as hiding the layout ends the endless rotation.
	 */
	private void hideZBDialog() {
		ll_progress.setVisibility(View.GONE);
		iv_loading.clearAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
