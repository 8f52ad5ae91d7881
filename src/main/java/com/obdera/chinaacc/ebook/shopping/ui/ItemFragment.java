/*
 * Shows one category's books as a paged list loaded from the book-list API, with pull-up
 * load-more, an animated adapter, add-to-cart and opening of a book's details. onCreate reads the
 * category arguments, onCreateView builds or reuses the root view, and onResume either rebinds the
 * existing adapter or starts the first load. Each response appends new books to the shared books
 * list, moves rowStart to the list size, rebinds the adapter and sets the footer text. Indicator
 * show and hide, cart refresh and fly-to-cart calls all go to the parent fragment held as
 * activity.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.app.util.StatisticsUtil;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shopping.adapter.BookListAdapter;
import com.obdera.chinaacc.ebook.shopping.book.BookCoverHolder;
import com.obdera.chinaacc.ebook.shopping.view.CartBadgeHelper;
import com.obdera.chinaacc.ebook.shopping.request.BookListRequest;
import com.obdera.chinaacc.ebook.view.CommonLoadingFrag;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaListAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimatedListAdapter;
import com.obdera.chinaacc.ebook.view.xlist.XListView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.widget.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment representing a list of Items.
 * <p>
 * 商城-图书列表
 * <p />
 */
public class ItemFragment extends Fragment implements XListView.IXListViewListener {
	// 主界面
	private BookListActivity activity;

	private Context context;// 上下文
	private View rootView;// 根布局view
	int headerCount = 0;
	/**
	 * Used only to post delayed work; onDestroy removes every pending callback, so posted runnables do
	 * not run after it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private ShelfDao shelfDao;// 上架数据库的操作类
	private List<Book> books; // 书城所有的书籍
	private String classId;// 类别的id 参数
	private String className;// 类别的名称 标题
	private BookListAdapter adapter;// 图书列表的适配器
	/**
	 * Reset to 0 on each refresh and set to books.size() after every non-empty page, so it tracks
	 * the rows already held rather than pages counted.
	 */
	private int rowStart;// 开始位置
	/**
	 * Set to 12 in both readArguments and a refreshing loadBooks; it sets the requested row span
	 * and the "page was short" test in updateFootView.
	 */
	private int pageSize;// 每页个数

	// 图书加载显示的问题
	private CommonLoadingFrag loadingFragment;
	private XListView listView;
	/**
	 * True only while reloadBooks runs loadBooks(true), so that reload keeps the current content
	 * instead of covering it with the loading overlay.
	 */
	boolean suppressLoading;
	/**
	 * Set when a touch ends, so the next move after a new gesture resets downY to the current
	 * finger position instead of measuring from a stale point.
	 */
	boolean scrollPending;

	/**
	 * Stays true until onCreateView adds the page header; item clicks use it to choose a position
	 * offset of 1 or 2.
	 */
	private boolean isHeaderless = true;

	// 触摸事件，并且向下滚动的时候，显示上面的indicator，网上滚动隐藏
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		float downY = 0;
		float lastY = 0;
		int lastDelta = 0;
		int delta = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scrollPending = false;
				downY = event.getY();
				lastY = event.getY();
				delta = 0;
				lastDelta = 0;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				scrollPending = true;
				delta = 0;
				lastDelta = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only acts once the list is scrolled past its first row; at the top, the scroll
				// listener keeps the indicator shown.
				if (listView.getFirstVisiblePosition() > 0) {
					float curY = event.getY();
					if (scrollPending) {
						downY = curY;
						scrollPending = false;
					}
					// Moves of 30 px or less are ignored. For example, with downY 200, a move to
					// 240 gives delta 40 and shows the indicator, while a move to 150 gives -50
					// and hides it. downY then moves to the current point, so each step is
					// measured from the last one that counted.
					if (Math.abs(curY - downY) > 30) {
						lastY = curY;

						delta = (int) (lastY - downY);
						if (lastDelta != delta) { // If this delta is different than previous, the user must have slowed down or reversed direction
							if (delta < 0) {
								activity.hideIndicator();
							} else {
								activity.showIndicator();
							}
						}
						downY = lastY;
					}
				}
			}
			// Returning false leaves the event to the list, so scrolling and item clicks still
			// work.
			return false;
		}
	};

	/**
	 * Handles fling scrolls, which the touch listener cannot see once the finger is lifted: moving
	 * forward through rows hides the indicator, moving back shows it, and reaching row 0 always
	 * shows it.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		int lastFirstVisible = 0;
		int scrollState = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.scrollState = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (firstVisibleItem == 0) {
				activity.showIndicator();
			}
			if (firstVisibleItem > 0) {
				if (firstVisibleItem > lastFirstVisible
						&& scrollState == SCROLL_STATE_FLING) {
					activity.hideIndicator();
				}
				if (firstVisibleItem < lastFirstVisible
						&& scrollState == SCROLL_STATE_FLING) {
					activity.showIndicator();
				}
			}
			lastFirstVisible = firstVisibleItem;
		}
	};

	private BookListAdapter.BookListAdapterListener adapterListener = new BookListAdapter.BookListAdapterListener() {
		@Override
		public void onAddToCart(final View v, final int position) {
			// The tip appears at once, but the cart entry is written 800 ms later; onDestroy drops
			// this runnable if the fragment goes away first.
			DeviceUtils.showTip(context, R.drawable.tips_smile,
					R.string.shopping_booklist_successhas);

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// position is used directly as an index into books at the time the runnable
					// runs, not at the time of the click.
					CartBadgeHelper.addToCart(context, books
							.get(position).getBookId(), books
							.get(position).getBookName(), books
							.get(position).getBookPrice(), books
							.get(position).getBookInitPrice(), books
							.get(position).getBookUrl());
					activity.refreshCartCount();
					adapter.notifyDataSetChanged();
				}
			}, 800);

		}

		@Override
		public void startFlyAnimation(Drawable drawable, int[] startLocation) {
			ItemFragment.this.startFlyAnimation(drawable, startLocation);

		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 获取当前的上下文环境
		context = ModelApplication.getContext();

		shelfDao = new ShelfDao(context);// 获得上架的数据库操作对象
		// The host is the parent fragment, so this fragment must be nested in a BookListActivity
		// for the indicator, cart and fly-to-cart calls to reach anything.
		activity = (BookListActivity) this.getParentFragment();

	}

	/**
	 * loadBooks needs a context for the network check, the version parameter and the tips, so it
	 * fills the field again if it is still unset.
	 */
	private void ensureContext() {
		if (context == null) {
			context = ModelApplication.getContext();
		}
	}

	/**
	 * 请求图书列表，refreshOnly 为 true 时从第一页重新加载
	 */
	private void loadBooks(final boolean refreshOnly) {
		// A refresh starts again from row 0 and empties the list in place, so the adapter, which
		// holds the same list, loses its old rows too.
		if (refreshOnly) {
			this.showLoading(R.id.fragment_item_root);
			rowStart = 0;
			pageSize = 12;
			if (books != null) {
				books.clear();
			}
		}
		ensureContext();
		if (NetworkUtil.isNetworkAvailable(context)) {
			Map<String, String> params = new HashMap<String, String>();
			String date = DateUtils.formatDate(new Date());
			// pkey is the hash of the formatted current date joined with the app key, and the same
			// date string is sent as time.
			params.put("pkey", HashUtil.hash(date + AppUrls.getKey()));
			params.put("time", date);
			params.put("classID", classId); // 设置类别的id
			params.put("uid", PageExtra.getAccountId());
			// 设置这次的起始位置
			params.put("rowNumStart", String.valueOf(rowStart));
			LogHelper.error("dmh", String.valueOf(rowStart));
			// 设置每页显示的最后位置
			params.put("rowNumEnd", String.valueOf(rowStart + pageSize));
			LogHelper.error("dmh", String.valueOf(rowStart + pageSize));
			params.put("phoneType", "1");
			params.put("version", DeviceInfo.getVersionName(context));
			params.put("platformSource", "1");
			String url = StringUtil.buildUrl(AppUrls.getHost()
					+ ApiConstants.BOOK_LIST, params);

			LogHelper.debug("BookListRequest", url);
			BookListRequest bookListRequest = new BookListRequest(url,
					new Response.Listener<Map<String, Object>>() {
						private List<Book> pageBooks;

						@Override
						public void onResponse(Map<String, Object> map) {
							if (map != null) {
								String code = (String) map
										.get("code");
								// Only code "1" counts as success. A missing or different code
								// goes to showError with the map, so the server's msg can be
								// shown.
								if (code == null
										|| !"1".equals(code)) {
									showError(map);
								} else {
									hideLoading();
									LogHelper.error(
											"dmh",
											""
													+ ((List<Book>) map
															.get("bookListInfo"))
															.size());
									if (((List<Book>) map
											.get("bookListInfo")).size() == 0) {
										// showNoMoreTip is set only by onLoadMore and cleared
										// here, so an empty page gives at most one tip for each
										// load-more.
										if (showNoMoreTip) {
											DeviceUtils
													.showTip(context,
															R.drawable.tips_warning,
																	R.string.shopping_no_more);
											
											showNoMoreTip = false;
										}
										listView.setFootViewText("已经是全部书籍了,新书陆续上架中");
										listView.setImgVisibility(View.GONE);
									} else {
										pageBooks = (List<Book>) map
												.get("bookListInfo");
										addBooks(pageBooks);
										// After 12 books, the next request asks for rows 12 to 24.
										rowStart = books.size();// 下一页从已加载的行数开始
										setupAdapter();
										updateFootView(pageBooks);
									}
								}
							} else {
								showError(map);
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showError(null);
						}
					});

			// 将该对象添加到任务队列中
			BaseApplication.getInstance().getRequestQueue()
					.add(bookListRequest);

		} else {
			hideLoading();
			if (context != null) {
				DeviceUtils.showTip(context, R.drawable.tips_warning,
								R.string.please_online_fault);
			}
		}

	}

	/* 如果还有可以加载的书籍，则可以在显示查看更多，否则显示全部书籍都加载完毕 */
	private void updateFootView(List<Book> pageBooks) {

		// A page shorter than pageSize means the server has run out: 7 books shows the all-loaded
		// text, while exactly 12 shows the view-more text.
		if (pageBooks.size() < pageSize) {
			listView.setFootViewText("已经是全部书籍了,新书陆续上架中");
		} else {
			listView.setFootViewText("查看更多");
		}
	}

	/**
	 * 网络请求得到的是错误状态
	 */
	private void showError(Map<String, Object> map) {
		// Turning off pull-load stops further load-more calls until setupAdapter turns it back on
		// with at least 3 books.
		hideLoading();
		if (map!=null&&map.get("msg") != null) {
			ToastUtil.show(context, (String) map.get("msg"));
		} else {
			DeviceUtils.showTip(context, R.drawable.tips_error,
							R.string.please_date_fault);
		}
		listView.setPullLoadEnable(false);

		listView.stopLoadMore();
	}

	/**
	 * Sets up the adapter for display
	 */
	private void setupAdapter() {

		// The adapter and its animated wrapper are created only once; later calls pass the books
		// list again and leave the list view's adapter alone.
		if (adapter == null) {
			adapter = new BookListAdapter(context, books);
			AnimaListAdapter listAdapter = new AnimatedListAdapter(adapter); // 为listview
																				// 添加动画效果的适配器

			listAdapter.setListView(listView); // 设置列表view添加动画效果

			listView.setAdapter(listAdapter);// 设置图书列表的适配器
			adapter.setAdapterListener(adapterListener);
		} else {

			adapter.setBooks(books);

		}

		// With fewer than 3 books, load-more is turned off and the end text is shown, whatever the
		// server returned.
		if (books.size()< 3) {
			listView.setFootViewText("已经是全部书籍了,新书陆续上架中");
			listView.setPullLoadEnable(false);// 列表数目不够，关闭上拉加载

		} else {
			listView.setFootViewText("查看更多");
			listView.setPullLoadEnable(true);
		}
		listView.setImgVisibility(View.GONE);

		// 点击事件的设置
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				int index;
				// Position 0 is the list's pull-down header; with the page header added too,
				// position 3 maps to books index 1.
				if (isHeaderless) {
					index = position - 1;
				} else {
					index = position - 2;
				}
				if ((books.get(index)) != null) {
					ImageView bookimage = (ImageView) arg1
							.findViewById(R.id.iv_bookIcn);
					// The cover is passed to the details screen through BookCoverHolder.coverBitmap
					// before it opens.
					BitmapDrawable drawable = (BitmapDrawable) bookimage.getDrawable();
					BookCoverHolder.coverBitmap = drawable.getBitmap();
					openBookDetail(books.get(index));
				}
			}
		});// 设置书籍列表的点击事件
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onRefresh() {

	}

	/**
	 * Decides whether an empty page shows the no-more-books tip; see the empty-page branch in
	 * loadBooks.
	 */
	private boolean showNoMoreTip = false;

	/**
	 * 上拉加载更多，两秒后请求下一页并停止加载
	 */
	@Override
	public void onLoadMore() {
		// 加载更多
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showNoMoreTip = true;
				loadBooks(false);

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// 停止刷新
				listView.stopLoadMore();
			}
		}, 2000);
	}

	// 进入详情页面
	private void openBookDetail(Book bookdetail) {
		StatisticsUtil.onEventSC_TSXQ(context); // 书城单本书籍进入详情页

		// The Book travels as an intent extra, so Book must be Serializable or Parcelable for this
		// putExtra to compile.
		Intent intent = new Intent(context, BookDetailsActivity.class);

		intent.putExtra("book", bookdetail);
		startActivity(intent);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogHelper.debug("ItemFragment", "onDestory");
		if (handler != null) {
			// Drops the pending cart-add and load-more runnables, so they never touch the list or
			// cart after destruction.
			handler.removeCallbacksAndMessages(null);
		}
		if (listView != null) {
			listView.setAdapter(null);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readArguments();

	}

	@Override
	public void onResume() {
		super.onResume();
		// 设置适配器
		if (adapter != null) {

			// On a return to the screen with books already loaded, the list is rebound without a
			// network request; only the first resume loads from the server.
			setupAdapter();
		} else {
			loadBooks(true);
		}
	}

	// 创建View，返回根布局
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept across view recreation, so listView, the header and the listeners are
		// set up only once.
		if (rootView != null) {
			// 缓存的rootView需要判断是否已经被加过parent，
			// 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.fragment_item,
					container, false);
			listView = (XListView) rootView.findViewById(R.id.lv_book);
			headerView = inflater
					.inflate(R.layout.header, null);
			// 设置下拉刷新的标志提醒
			listView.setPullLoadEnable(true);
			listView.setPullRefreshEnable(false);// 只有上拉加载，onRefresh 不做事
			listView.setXListViewListener(this);
			// 当数量大于1的时候添加头部
			if (this.bookCount > 1) {
				this.isHeaderless = false;
				listView.addHeaderView(headerView, null, false);
				listView.setOnTouchListener(touchListener);
				listView.setOnScrollListener(scrollListener);
			}
		}
		// 当前是否可以购买？
		purchasable = PageExtra.isPurchasable();
		return rootView;// 将根View返回
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	/** 读取参数 */
	protected void readArguments() {
		// Needs arguments carrying classID, className and count; classID goes straight into every
		// request.
		Bundle args = getArguments();
		classId = args.getString("classID");
		className = args.getString("className");
		bookCount = args.getInt("count");
		rowStart = 0;
		pageSize = 12;
		// This list is the one handed to the adapter, so changes to it show in the list after the
		// next notify or rebind.
		books = new ArrayList<Book>();
	}

	/** 启动动画 */
	public void startFlyAnimation(Drawable drawable, int[] startLocation) {
		activity.flyToCart(drawable, startLocation);
	}

	/** 重载 */
	public void reloadBooks() {
		suppressLoading = true;

		loadBooks(true);
		suppressLoading = false;
	}

	/**
	 * The parameter hides the field, so new books go into this.books. Books already present by
	 * equals are skipped: with 12 held and a page of 12 that repeats 2, the list grows to 22 and
	 * the next request asks for rows 22 to 34.
	 */
	private void addBooks(List<Book> books) {
		for (Book b : books) {
			if (this.books.contains(b)) {
				continue;
			}
			this.books.add(b);
		}
	}

	protected void showLoading(int root) {
		if (suppressLoading) {
			return;
		}

		// No overlay is added while the host activity is finishing.
		if (getActivity().isFinishing()) {
			return;
		}

		FragmentTransaction trans = getChildFragmentManager().beginTransaction();
		// The loading fragment is added once under root and only shown again on later loads.
		if (loadingFragment == null) {
			loadingFragment = new CommonLoadingFrag();
			trans.add(root, loadingFragment);
		} else {
			trans.show(loadingFragment);
		}

		trans.commit();
	}

	protected void hideLoading() {
		// Does nothing if the overlay was never created or the fragment is detached.
		if (getActivity() == null || loadingFragment == null) {
			return;
		}
		FragmentTransaction trans = getChildFragmentManager().beginTransaction();
		trans.hide(loadingFragment);
		trans.commit();
	}

	private boolean purchasable = false;

	View headerView;

	private int bookCount = 0;

}
