/*
 * Shows the user's cart of selected books and lets them delete entries or go on to ordering. On
 * each resume, fillData reads the stored book ids from CartManager and startDateTask sends a
 * signed request for them to the bookshop merge endpoint. The response code decides the outcome.
 * Code 18 prunes unavailable books from storage on a background thread. Code 19, any other code,
 * and request errors show the stored list with a warning. Code 39 wipes the stored selection and
 * closes the screen. Results reach the UI as a START_UPDATE message on handler, which hides the
 * loading overlay, recomputes the title count and total, and refreshes the list.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.shopping.adapter.HasSelectedAdapter;
import com.obdera.chinaacc.ebook.shopping.book.HasBookSelected;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.request.HasSelectedRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 已选书籍
 * 
 */
public class HasSelectedActivity extends AppBaseActivity {

	private ModelApplication model;
	private HasSelectedAdapter selectedAdapter;
	private ListView selectedList;
	private HasSelectedActivity context;
	private Button backButton;
	private Button deleteButton;
	private TextView titleName;
	private Button toPayButton;
	private TextView bookTotal;
	/**
	 * Alternates on each delete-button click, so the adapter receives false and then true in turn;
	 * it starts true in initData.
	 */
	private boolean showPrice;
	/**
	 * Message code that handler turns into a summary and list refresh.
	 */
	public static final int START_UPDATE = 100;
	private CartManager cartManager;
	/**
	 * Ids the server returns under "books" with code 18; they are passed with selectBookIds to
	 * removeUnavailable.
	 */
	private List<String> netBookIds;
	/**
	 * Rows shown in the list; they are replaced after each fetch, and deleteBook removes from them
	 * by position.
	 */
	private List<HasBookSelected> cartBooks;
	private Handler handler;
	/**
	 * Comma-free-assumed id string read from storage in fillData; it is also hashed into pkey, so
	 * it must be set before startDateTask runs.
	 */
	private String selectBookIds = null;

	private ImageView iv_loading;
	private TextView tv_loading_text;
	private LinearLayout ll_progress;

	/**
	 * The position must index cartBooks, since the in-memory entry is removed by position while
	 * storage is cleared by shop id. The title and total are then recomputed.
	 */
	public void deleteBook(String shopBookID, int position) {
		cartBooks.remove(position);
		selectedAdapter.notifyDataSetChanged(cartBooks, false);
		cartManager.deleteBook(shopBookID);
		// Recomputes the count and price total from the remaining in-memory rows.
		updateCartSummary();
	}

	/**
	 * Runs on every resume: the overlay is shown first, and each later path in startDateTask or
	 * this else branch hides it again.
	 */
	private void fillData() {
		showZBDialog();
		selectBookIds = cartManager.getBookIds();
		if (StringUtil.isNotEmpty(selectBookIds)) {
			startDateTask();
		}
		else {
			hideZBDialog();
			DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.hasselect_no_order);
			finish();
		}
	}

	private void updateSelectList() {
		// Creates the adapter only once; later refreshes reuse it.
		if (selectedList.getAdapter() == null) {
			selectedAdapter = new HasSelectedAdapter(cartBooks, context);
			selectedList.setAdapter(selectedAdapter);
		}
		else {
			// The ListView already has a footer, so Android hands back a HeaderViewListAdapter
			// wrapper that must be unwrapped to reach HasSelectedAdapter.
			HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) selectedList.getAdapter();
			selectedAdapter = (HasSelectedAdapter) listAdapter.getWrappedAdapter();
			selectedAdapter.notifyDataSetChanged(cartBooks);
		}
	}

	private void startDateTask() {
		// The request is sent only when a network is available;
		// otherwise the loading view is hidden and nothing is fetched.
		if (NetworkUtil.isNetworkAvailable(context)) {
			HashMap<String, String> map = new HashMap<String, String>();
			// The time is sent alongside pkey, so the receiver can rebuild the same hash of ids,
			// time and sign key concatenated without separators.
			String ptime = DateUtils.formatDate(new Date());
			String pkey = HashUtil.hash(selectBookIds + ptime + AppUrls.getSignKey());
			map.put("pkey", pkey);
			map.put("time", ptime);
			map.put("uid", PageExtra.getAccountId());
			map.put("bookIDs", selectBookIds);

			String url = StringUtil
					.buildUrl(AppUrls.getApiHost() + "/newApi/bookshop/mergerOrderBook.shtm", map);
			BaseApplication
					.getInstance()
					.getRequestQueue()
					.add(new HasSelectedRequest(url, new Response.Listener<HashMap<String, Object>>() {
						@Override
						public void onResponse(HashMap<String, Object> response) {
							if (response != null && response.get("code") != null) {
								// The cast throws ClassCastException if "code" holds a non-Integer
								// value.
								int code = (Integer) response.get("code");
								switch (code) {
								case 18:
									netBookIds = (List<String>) response.get("books");
									// The storage pruning and reread run off the UI thread; the
									// overlay stays up until handler processes START_UPDATE on the
									// thread that created it.
									new Thread() {
										@Override
										public void run() {
											cartManager.removeUnavailable(netBookIds, selectBookIds);
											cartBooks = cartManager.getBooks();
											handler.sendEmptyMessage(START_UPDATE);
										}
									}.start();
									break;
								// Case 19, and any code not listed here, falls back to the
								// locally stored selection and still refreshes the list, but
								// warns that the data could not be fetched.
								case 19:
								default:
									hideZBDialog();
									cartBooks = cartManager.getBooks();
									handler.sendEmptyMessage(START_UPDATE);
									DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.please_date_fault);
									break;
								// 用户商城信息错误
								case 39:
									cartManager.deleteHasSelect();
									hideZBDialog();
									cartBooks.clear();
									DeviceUtils.showTip(context, R.drawable.tips_warning,
											R.string.hasselected_user_shop_fault);
									finish();
									break;
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Any request failure takes the same fallback as code 19: it shows the
							// stored books and a warning.
							hideZBDialog();
							cartBooks = cartManager.getBooks();
							handler.sendEmptyMessage(START_UPDATE);
							DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.please_date_fault);
						}
					}));
		}
		else {
			// When offline the list is not refreshed, so cartBooks keeps whatever it last held and
			// the screen stays open.
			hideZBDialog();
			DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	private void updateCartSummary() {
		// Example: prices "12.5" and "30" give a total of 42.5, shown as "42.5  元"; a total of 10
		// shows as "10.0". A null or non-numeric price makes parseDouble throw.
		titleName.setText("购物车" + "(" + cartBooks.size() + ")");
		double total = 0;
		for (HasBookSelected book : cartBooks) {
			total += Double.parseDouble(book.getBookShopPrice());
		}
		DecimalFormat df = new DecimalFormat("########0.0");
		bookTotal.setText(df.format(total) + "  " + "元");
	}

	@Override
	protected void onResume() {
		// Calls fillData on every return to the foreground, for example coming back from
		// OrderActivity or LoginActivity, so the cart is fetched again.
		fillData();
		super.onResume();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_shop_hasselect);
	}

	@Override
	protected void initData() {
		context = this;
		showPrice = true;
		model = (ModelApplication) getApplicationContext();
		cartManager = new CartManager(context);
		netBookIds = new ArrayList<String>();
		cartBooks = new ArrayList<HasBookSelected>();
	}

	@Override
	protected void initViews() {
		selectedList = (ListView) findViewById(R.id.selectlist);
		titleName = (TextView) findViewById(R.id.titleText);
		backButton = (Button) findViewById(R.id.backButton);
		deleteButton = (Button) findViewById(R.id.actionButton);
		deleteButton.setBackgroundResource(R.drawable.shopp_has_title_delete_btn_selector);
		titleName.setText("购物车");
		titleName.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		// The footer carries the pay button and total and is added before any adapter is set.
		View foot = View.inflate(context, R.layout.activity_shop_hasselect_footview, null);
		toPayButton = (Button) foot.findViewById(R.id.topay);
		bookTotal = (TextView) foot.findViewById(R.id.booktotal);
		selectedList.addFooterView(foot);

		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
		iv_loading = (ImageView) findViewById(R.id.iv_loading);
		tv_loading_text = (TextView) findViewById(R.id.tv_loading_text);

	}

	@Override
	protected void initListeners() {
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The adapter stays null until the first START_UPDATE, so clicks made earlier do
				// nothing.
				if (selectedAdapter != null) {
					// 是否显示删除框
					if (showPrice) {
						selectedAdapter.notifyDataSetChanged(cartBooks, false);
						showPrice = false;
					}
					else {
						selectedAdapter.notifyDataSetChanged(cartBooks, true);
						showPrice = true;
					}
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideZBDialog();
				context.finish();
				context.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		toPayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both a logged-in flag and a non-empty account name are required; otherwise the
				// user is sent to LoginActivity.
				if (PageExtra.isLoggedIn() && StringUtil.isNotEmpty(PageExtra.getAccountName())) {
					if (cartBooks != null && !cartBooks.isEmpty()) {
						// Example: shop ids A and B build "A,B,", and the trailing comma is then
						// cut off to give "A,B".
						String bookStr = "";
						for (HasBookSelected book : cartBooks) {
							bookStr += book.getBookShopId() + ",";
						}
						if (bookStr.length() > 0 && bookStr.endsWith(",")) {
							bookStr = bookStr.substring(0, bookStr.length() - 1);
						}
						Intent intent = new Intent(context, OrderActivity.class);
						intent.putExtra("selectBooks", bookStr);
						startActivity(intent);
					} else {
						DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.hasselect_no_order);
					}
				}
				else {
					DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.shopping_hasselect_nologin);
					Intent intent = new Intent(context, LoginActivity.class);
					startActivity(intent);
					context.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_anim);
				}
			}
		});

	}

	@Override
	protected void loadData() {
		// startDateTask posts to this handler, so it must exist before any response arrives.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case START_UPDATE:
					hideZBDialog();
					updateCartSummary();
					updateSelectList();
					break;
				}
				// Messages other than START_UPDATE are passed on unchanged.
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Only hides the overlay; returning super keeps the normal back-key behaviour.
		case KeyEvent.KEYCODE_BACK:
			hideZBDialog();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Hides the list, total and pay button, then spins the loading image one full turn per 1000
	 * ms, repeating until hideZBDialog clears the animation.
	 */
	private void showZBDialog() {
		ll_progress.setVisibility(View.VISIBLE);
		toPayButton.setVisibility(View.GONE);
		bookTotal.setVisibility(View.GONE);
		selectedList.setVisibility(View.GONE);
		tv_loading_text.setText("正在加载中...");
		RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		ra.setDuration(1000);
		ra.setInterpolator(new LinearInterpolator());
		ra.setRepeatCount(Integer.MAX_VALUE);
		iv_loading.startAnimation(ra);
	}

	private void hideZBDialog() {
		ll_progress.setVisibility(View.GONE);
		toPayButton.setVisibility(View.VISIBLE);
		bookTotal.setVisibility(View.VISIBLE);
		selectedList.setVisibility(View.VISIBLE);
		iv_loading.clearAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
