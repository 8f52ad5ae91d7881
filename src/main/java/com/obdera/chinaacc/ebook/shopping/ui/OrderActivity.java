/*
 * Runs the checkout screen for the books passed in the "selectBooks" extra. Each time the screen
 * resumes it asks OrderManager for the order and shows the order id and amounts; the amount due
 * decides which pay buttons appear. A payment through AliPayer, UnionPayer or AccountPayer that
 * succeeds clears the cart and fetches the user's books with UserOrderBookFetcher. It then
 * requests signed download paths for the ordered ids, and DownloadPathSaver stores them on a
 * worker thread. A message on the shared handler ends the flow with a dialog offering the shelf or
 * more shopping. Failures show retry dialogs or send the user to the shelf.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.read.util.ClickGuard;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.UserOrderBookFetcher;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.order.OrderManager;
import com.obdera.chinaacc.ebook.shopping.order.OrderNetwork;
import com.obdera.chinaacc.ebook.shopping.order.ResultBase;
import com.obdera.chinaacc.ebook.shopping.request.EbookListRequest;
import com.obdera.chinaacc.ebook.shopping.task.DownloadPathSaver;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.pay.AccountPayer;
import com.obdera.pay.AliPayer;
import com.obdera.pay.UnionPayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 订单
public class OrderActivity extends AppBaseActivity implements
		OrderManager.OrderListener, AccountPayer.AccountPayerCallback,
		AliPayer.AliPayerCallback, UnionPayer.UnionPayerCallback {
	/**
	 * Set to this activity in initData; the dialogs, tips and navigation helpers use it instead of
	 * this.
	 */
	private OrderActivity context;
	/**
	 * Amount due as text from the order response ("payMoney"); passed to the Alipay and UnionPay
	 * payers and parsed in updateView to pick the buttons.
	 */
	private String orderMoneyStr;
	private Button bookcardPay, wangxiaoPay;
	private Button zhifubaoPay, yinlianPay;
	private Button backButton;
	private ProgressDialog progressDialog;
	/**
	 * Holds a dialog only between its build and show in the three dialog builders; it is null
	 * again after every show, so each call builds a fresh dialog.
	 */
	private AlertDialog FaultDialog;
	/**
	 * Ids of the selected books from the intent; used both for the order request and later as the
	 * ebookIDs of the download path request.
	 */
	private String orderStr;
	/**
	 * Records the last chosen online payment so RetryClickListener can repeat it; it stays empty
	 * until a pay button is tapped.
	 */
	private String buttonType = "";
	/**
	 * Cart store whose selection is deleted after each successful payment.
	 */
	private CartManager hasSelectedService;
	private List<Book> books;
	/**
	 * Created in loadData and handed to UserOrderBookFetcher and DownloadPathSaver; any message it
	 * receives hides the loading dialog.
	 */
	private Handler handler;
	/**
	 * Separate from progressDialog: shown only by showDialog while the purchased books load, and
	 * dismissed by userBookListener.
	 */
	private ProgressDialog pd;
	private ArrayList<DownLoadBook> downBooks;
	private TextView totalMoneyTX, reserveMoneyTX, orderMoneyTX, LearnMoneyTX,
			titleTextView;
	/**
	 * Filled from the order response map in onSuccess; orderID is also the order number sent to
	 * every payer.
	 */
	private String totalMoneyStr, reserveMoneyStr, LearnMoneyStr, orderID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the book ids before the first onResume, which needs orderStr to request the order.
		fillData();
	}

	@Override
	protected void onResume() {
		// Fetches the order every time the screen comes to the front, the first start included, for
		// example back from BookCardValidateActivity or a payment app, so the amounts and buttons
		// match the server.
		if (orderStr != null) {
			startOrderTask(orderStr);
		}
		super.onResume();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_order_main);
	}

	@Override
	protected void initData() {
		// The collections start empty so later code never sees them null before a response
		// arrives.
		context = this;
		downBooks = new ArrayList<DownLoadBook>();
		books = new ArrayList<Book>();
		hasSelectedService = new CartManager(context);
		PageExtra.setShelfChanged(true);
	}

	@Override
	protected void initViews() {
		LearnMoneyTX = (TextView) findViewById(R.id.learnMoneyTX);
		totalMoneyTX = (TextView) findViewById(R.id.totalMoneyTX);
		orderMoneyTX = (TextView) findViewById(R.id.orderMoneyTX);
		reserveMoneyTX = (TextView) findViewById(R.id.reserveMoneyTX);
		titleTextView = (TextView) findViewById(R.id.titleText);
		zhifubaoPay = (Button) findViewById(R.id.zhifubao_pay);
		bookcardPay = (Button) findViewById(R.id.bookcard_pay);
		wangxiaoPay = (Button) findViewById(R.id.wangxiao_pay);
		yinlianPay = (Button) findViewById(R.id.yinlian_pay);
		backButton = (Button) findViewById(R.id.backButton);
		titleTextView.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		titleTextView.setText("支付");
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLoadingDialog();
				context.finish();
				context.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		// 支付宝支付
		zhifubaoPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each pay button ignores taps that ClickGuard.isFastClick(1000) flags, and asks a
				// logged-out user to log in instead of paying.
				if (!ClickGuard.isFastClick(1000)) {
					if (!PageExtra.isLoggedIn()) {
						DeviceUtils.showTip(context, R.drawable.tips_warning,
								R.string.shopping_hasselect_nologin);
					} else {
						// Set before submitting so a later failure dialog's retry calls the same
						// payer again.
						buttonType = "zhifubaoPay";
						showLoadingDialog("正在提交，请稍候。");
						zhifubaoSubmitPay();
					}
				}
			}
		});
		// 网校支付
		wangxiaoPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickGuard.isFastClick(1000)) {
					if (!PageExtra.isLoggedIn()) {
						DeviceUtils.showTip(context, R.drawable.tips_warning,
								R.string.shopping_hasselect_nologin);
					} else {
						buttonType = "wangxiaoPay";
						showLoadingDialog("正在提交，请稍候。");
						wangxiaoSubmitPay();
					}
				}
			}
		});
		// 银联支付
		yinlianPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickGuard.isFastClick(1000)) {
					if (!PageExtra.isLoggedIn()) {
						DeviceUtils.showTip(context, R.drawable.tips_warning,
								R.string.shopping_hasselect_nologin);
					} else {
						buttonType = "yinlianPay";
						showLoadingDialog("正在提交，请稍候。");
						yinlianSubmitPay();
					}
				}
			}
		});
		// 充值卡支付
		bookcardPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickGuard.isFastClick(1000)) {
					if (!PageExtra.isLoggedIn()) {
						DeviceUtils.showTip(context, R.drawable.tips_warning,
								R.string.shopping_hasselect_nologin);
					} else {
						// The card route sets no buttonType and opens the card screen without
						// finishing; coming back triggers onResume, which refetches the order and
						// its new amounts.
						intentBookVerify();
					}
				}
			}
		});
	}

	// 银联支付方式
	private void yinlianSubmitPay() {
		// Kept in a field, unlike the other payers, because onActivityResult calls verify on this
		// same instance once the UnionPay control returns.
		mUnionPayer = new UnionPayer(context, new OrderNetwork());
		mUnionPayer.setCallback(context);
		mUnionPayer.pay(PageExtra.getAccountName(), orderID, orderMoneyStr);
	}

	// 网校支付方式
	private void wangxiaoSubmitPay() {

		// Account payment needs only the order id; its result arrives in onAccountPaySuc or
		// onAccountPayFal.
		AccountPayer accountPayer = new AccountPayer(context, new OrderNetwork());
		accountPayer.setCallback(context);
		accountPayer.pay(orderID);
	}

	// 支付宝支付方式
	private void zhifubaoSubmitPay() {
		AliPayer aliPayer = new AliPayer(context, new OrderNetwork());
		aliPayer.setCallback(context);
		aliPayer.pay(orderID, orderMoneyStr);
	}

	/**
	 * 更新页面数据
	 * */
	private void updateView() {
		// Each field is shown only when non-null and non-empty, so a missing value leaves the
		// previous text in place.
		if (!"".equals(orderID) && orderID != null) {
			// 订单标号
			totalMoneyTX.setText(orderID);
		}
		if (!"".equals(reserveMoneyStr) && reserveMoneyStr != null) {
			// 充值
			reserveMoneyTX.setText(reserveMoneyStr + " 元");
		}
		if (!"".equals(LearnMoneyStr) && LearnMoneyStr != null) {
			// 学币
			LearnMoneyTX.setText(LearnMoneyStr + " 元");
		}
		if (!"".equals(orderMoneyStr) && orderMoneyStr != null) {
			// 应付
			if (Double.parseDouble(orderMoneyStr) == 0) {
				zhifubaoPay.setVisibility(View.GONE);
				yinlianPay.setVisibility(View.GONE);
				bookcardPay.setVisibility(View.GONE);
				wangxiaoPay.setVisibility(View.VISIBLE);
			} else {
				zhifubaoPay.setVisibility(View.VISIBLE);
				yinlianPay.setVisibility(View.VISIBLE);
				bookcardPay.setVisibility(View.VISIBLE);
				wangxiaoPay.setVisibility(View.GONE);
			}
			orderMoneyTX.setText(orderMoneyStr + " 元");
		}
	}

	/**
	 * 填充数据
	 * */
	private void fillData() {
		String Str = getIntent().getStringExtra("selectBooks");
		// With no selectBooks extra orderStr stays null and onResume requests no order.
		if (!"".equals(Str) && Str != null) {
			orderStr = Str;
		} else {
			DeviceUtils.showTip(context, R.drawable.tips_error,
					R.string.order_code_error);
		}
	}

	/**
	 * Both skip-dialog buttons leave this screen: this one for the shelf, bookClickListener for
	 * the shop.
	 */
	private DialogInterface.OnClickListener shelfClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			intentBookShelf();
		}
	};
	private DialogInterface.OnClickListener bookClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			intentBookList();
		}
	};

	/**
	 * 显示跳转的对话框
	 * */
	private void showSkipDialog(String msg) {
		// FaultDialog is shared with showFaultDialog and showOrderInfoDialog; each call builds its
		// own title and buttons and drops the reference once shown.
		if (FaultDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light_Dialog));
			builder.setTitle(msg);
			builder.setCancelable(false);
			builder.setPositiveButton("去往书架", shelfClickListener);
			builder.setNegativeButton("继续购书", bookClickListener);
			FaultDialog = builder.create();
		}
		FaultDialog.show();
		FaultDialog = null;
	}

	/**
	 * 消息处理方法
	 */
	@Override
	protected void loadData() {
		// Posted to by the book fetcher and DownloadPathSaver; only what == 30 opens the finish
		// dialog, other messages just close the loading dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				hideLoadingDialog();
				switch (msg.what) {
				case 30:
					showSkipDialog("购买完成，请到书架界面下载");
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * 开始请求书架数据
	 * */
	private void startOnlineDate() {
		// Starts the post-payment sync; without a network it closes the loading dialog and goes
		// straight to the shelf.
		if (NetworkUtil.isNetworkAvailable(context)) {
			showDialog("正在加载图书信息...");
			// 书架同步（保存到数据库）由 UserOrderBookFetcher 完成
			UserOrderBookFetcher fetcher = new UserOrderBookFetcher(context,
					"OrderActivity", handler);
			fetcher.setResultListener(userBookListener);
			fetcher.fetch();
		} else {
			hideLoadingDialog();
			DeviceUtils.showTip(context, R.drawable.tips_warning,
					R.string.please_online_fault);
			intentBookShelf();
		}
	}

	UserOrderBookFetcher.UserOrderBookListener userBookListener = new UserOrderBookFetcher.UserOrderBookListener() {
		@Override
		public void onBooksLoaded(List<Book> response, List<Book> recommend) {
			pd.dismiss();
			// An empty or null list ends on the shelf with an error tip; otherwise every id from
			// the original order is requested, not only those in the response.
			books = response;
			// 找到书籍（已购书籍由 UserOrderBookFetcher 保存到数据库）
			if (books != null && books.size() > 0) {
				// 根据订单中的书籍编号下载图书
				downLoadBook(orderStr);
			} else {
				hideLoadingDialog();
				DeviceUtils.showTip(context, R.drawable.tips_error,
						R.string.user_no_shopingbook);
				intentBookShelf();
			}
		}

		@Override
		public void onError(String error) {
			pd.dismiss();
			hideLoadingDialog();
			DeviceUtils.showTip(context, R.drawable.tips_error,
					R.string.user_no_shopingbook);
			intentBookShelf();
		}
	};

	/**
	 * 开始图书的下载
	 * */
	private void downLoadBook(String bookids) {
		// 如果网络可用
		if (NetworkUtil.isNetworkAvailable(context)) {
			String uid = PageExtra.getAccountId();
			String ptime = DateUtils.formatDate(new Date());
			// The book ids go between uid and time; the order of the parts must not change.
			String pkey = HashUtil.hash(uid + bookids + ptime
					+ AppUrls.getSecretKey());
			// Query parameters: pkey signs uid, ids and time; the server gets time and uid in
			// clear to rebuild the same hash. Example: uid "u", ids "a,b", time t gives hash("u" +
			// "a,b" + t + secret).
			Map<String, String> map = new HashMap<String, String>();
			map.put("pkey", pkey);
			map.put("time", ptime);
			map.put("uid", uid);
			map.put("ebookIDs", bookids);
			String url = StringUtil.buildUrl(AppUrls.getBaseUrl()
					+ ApiConstants.DOWNLOAD_PATH_URL, map);
			BaseApplication.getInstance().getRequestQueue()
					.add(new EbookListRequest(url, pathSuccessListener, pathErrorListener));
		} else {
			DeviceUtils.showTip(context, R.drawable.tips_warning,
					R.string.please_online_fault);
		}
	}

	// 获取下载路径成功
	Response.Listener<List<DownLoadBook>> pathSuccessListener = new Response.Listener<List<DownLoadBook>>() {
		@Override
		public void onResponse(List<DownLoadBook> response) {
			// A non-empty list is written out on a new thread by DownloadPathSaver, which reports
			// through handler; an empty or null list counts as a download failure.
			downBooks = (ArrayList<DownLoadBook>) response;
			// 获取下载路径成功
			if (downBooks != null && downBooks.size() > 0) {
				// 将下载路径插入到缓存中
				new Thread(new DownloadPathSaver(context, handler, downBooks,
						PageExtra.getAccountId())).start();
			} else {
				hideLoadingDialog();
				DeviceUtils.showTip(context, R.drawable.tips_error,
						R.string.book_download_fault);
				intentBookShelf();
			}
		}
	};

	// 获取下载路径失败监听
	Response.ErrorListener pathErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			hideLoadingDialog();
			DeviceUtils.showTip(context, R.drawable.tips_error,
					R.string.book_download_fault);
			intentBookShelf();
		}
	};

	private DialogInterface.OnClickListener RetryClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			// Repeats the payer named by buttonType; with an empty buttonType the dialog just
			// closes.
			if ("wangxiaoPay".equals(buttonType)) {
				wangxiaoSubmitPay();
			} else if ("zhifubaoPay".equals(buttonType)) {
				zhifubaoSubmitPay();
			} else if ("yinlianPay".equals(buttonType)) {
				yinlianSubmitPay();
			}

		}
	};
	private DialogInterface.OnClickListener CancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			context.finish();
		}
	};

	private DialogInterface.OnClickListener OrderInfoRetryClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			// Retries the order request for the same ids; the cancel button closes the screen
			// instead.
			startOrderTask(orderStr);
		}
	};
	private DialogInterface.OnClickListener OrderInfoCancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			context.finish();
		}
	};

	/**
	 * 开始异步获取订单数据
	 * */
	private void startOrderTask(String bookids) {
		// Replaces any loading dialog with the order message; onSuccess or onFailure closes it.
		showLoadingDialog("正在获取订单，请稍候。");
		OrderManager orderManager = new OrderManager(getApplicationContext(),
				new OrderNetwork());
		orderManager.setListener(this);
		orderManager.requestAsync(PageExtra.getAccountId(), bookids);
	}

	/**
	 * 隐藏加载框
	 * */
	private void hideLoadingDialog() {
		// Nulls the field after cancel so a second call, as in onSuccess, does nothing.
		if (context != null && progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * 显示加载框
	 * */
	private void showLoadingDialog(String msg) {
		if (context != null) {
			// Cancels a dialog still showing so only one loading dialog is ever on screen.
			if (progressDialog != null) {
				// 隐藏加载框
				progressDialog.cancel();
				progressDialog = null;
			}
			// 构造加载框
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(msg);
			// 显示加载框
			progressDialog.show();
		}
	}

	/**
	 * 显示支付异常弹框
	 * */
	private void showFaultDialog(String msg) {
		// Payment failure dialog: retry repeats the payment by buttonType, cancel finishes the
		// screen; setCancelable(false) forces one of the two.
		if (FaultDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(msg);
			builder.setCancelable(false);
			builder.setPositiveButton("重试", RetryClickListener);
			builder.setNegativeButton("取消", CancelClickListener);
			FaultDialog = builder.create();
		}
		FaultDialog.show();
		FaultDialog = null;
	}

	/**
	 * 显示订单异常弹框
	 * */
	private void showOrderInfoDialog(String msg) {
		if (FaultDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(msg);
			builder.setCancelable(false);
			builder.setPositiveButton("重试", OrderInfoRetryClickListener);
			builder.setNegativeButton("取消", OrderInfoCancelClickListener);
			FaultDialog = builder.create();
		}
		FaultDialog.show();
		FaultDialog = null;
	}

	/**
	 * 后退键监听方法
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Closes the loading dialog before the default back handling runs.
		case KeyEvent.KEYCODE_BACK:
			hideLoadingDialog();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 跳转到书架
	 * */
	private void intentBookShelf() {
		Intent intent = new Intent(context, MainActivity.class);
		// MainActivity reads these extras and CLEAR_TOP reuses its instance; this screen finishes
		// so back does not return to a paid order.
		intent.putExtra("target_name", 1);
		intent.putExtra("1", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		context.finish();
		context.overridePendingTransition(R.anim.activity_anim,
				R.anim.activity_setting_in);
	}

	/**
	 * 跳转到图书列表
	 * */
	private void intentBookList() {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP reuses the main screen, whose first tab holds the shop, and closes what was
		// opened after it; "shop" shows the shop page of that tab.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("target_name", 1);
		intent.putExtra("shop", true);
		startActivity(intent);
		context.finish();
		context.overridePendingTransition(R.anim.activity_anim,
				R.anim.activity_setting_in);
	}

	/**
	 * 开始充值卡验证
	 * */
	private void intentBookVerify() {
		// Does not finish, so returning lands back here and onResume reloads the order.
		Intent intent = new Intent(context, BookCardValidateActivity.class);
		startActivity(intent);
		context.overridePendingTransition(R.anim.activity_left_out,
				R.anim.activity_anim);
	}

	// ===============处理订单列表返回的数据======================//
	/**
	 * 获取订单数据成功
	 * */
	@Override
	public void onSuccess(ResultBase orderItem) {
		hideLoadingDialog();
		// Response keys map to fields: cardMoney to reserveMoneyStr, payMoney to orderMoneyStr,
		// countMoney to totalMoneyStr, usercard to LearnMoneyStr, orderid to orderID.
		Map<String, Object> map = (Map<String, Object>) orderItem.getValue("map");
		hideLoadingDialog();
		reserveMoneyStr = (String) map.get("cardMoney");
		orderMoneyStr = (String) map.get("payMoney");
		totalMoneyStr = (String) map.get("countMoney");
		LearnMoneyStr = (String) map.get("usercard");
		orderID = (String) map.get("orderid");
		updateView();
	}

	/**
	 * 获取订单数据失败
	 * */
	@Override
	public void onFailure() {
		hideLoadingDialog();
		showOrderInfoDialog("数据加载错误");
	}

	// =======网校支付处理方式====================================//
	@Override
	public void onAccountPaySuc() {
		// The success paths share one sequence: tip, clear the cart, then sync and download; the
		// loading dialog stays until the handler or a failure path closes it.
		DeviceUtils.showTip(context, R.drawable.tips_smile, R.string.order_success_ok);
		hasSelectedService.deleteHasSelect();
		startOnlineDate();
	}

	@Override
	public void onAccountPayFal() {
		hideLoadingDialog();
		// Unlike the Alipay and UnionPay failures, this shows the order dialog, whose retry
		// fetches the order again rather than repeating the payment.
		showOrderInfoDialog("数据加载错误");
	}

	// =======支付宝支付==========================================//
	@Override
	public void onAliPaySuccess() {
		DeviceUtils.showTip(context, R.drawable.tips_smile, R.string.order_success_ok);
		hasSelectedService.deleteHasSelect();
		startOnlineDate();
	}

	@Override
	public void onCancelInstall() {
		// Only closes the loading dialog; no retry dialog is shown.
		hideLoadingDialog();
	}

	@Override
	public void onAliPayFailure() {
		hideLoadingDialog();
		showFaultDialog("支付宝支付失败");
	}

	// =======银联支付处理方式====================================//
	protected UnionPayer mUnionPayer;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The UnionPay control reports in the "pay_result" extra; a null intent or a missing value
		// ends here with no dialog, and the loading dialog stays open.
		if (data == null) {
			return;
		}
		/**
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		String str = data.getExtras().getString("pay_result");
		if (str == null) {
			return;
		}
		// Success is verified with the account name through the same mUnionPayer; "fail" takes the
		// UnionPay failure path; "cancel" shows the retry dialog, whose retry starts UnionPay
		// again via buttonType.
		if (str.equalsIgnoreCase("success")) {
			// 支付成功
			mUnionPayer.verify(PageExtra.getAccountName());
		} else if (str.equalsIgnoreCase("fail")) {
			// 支付失败
			onUnionPayFal();
		} else if (str.equalsIgnoreCase("cancel")) {
			// 用户取消了支付
			showFaultDialog("您取消了支付");
		}

	}

	/**
	 * 银联支付成功
	 * */
	@Override
	public void onUnionPaySuc() {
		// Same post-payment sequence as the Alipay and account paths, with its own tip.
		DeviceUtils.showTip(context, R.drawable.tips_success, R.string.order_success_yinlian);
		hasSelectedService.deleteHasSelect();
		startOnlineDate();

	}

	@Override
	public void onUnionPayCancelInstall() {
		hideLoadingDialog();
	}

	/**
	 * 银联支付失败
	 * */
	@Override
	public void onUnionPayFal() {
		hideLoadingDialog();
		showFaultDialog("银联支付失败");
	}

	private void showDialog(String msg) {
		// Each call makes a new dialog, and userBookListener dismisses the last one made, so only
		// a single book fetch may be open at a time.
		pd = new ProgressDialog(this);
		pd.setMessage(msg);
		pd.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this screen from the application's activity manager after the usual teardown.
		BaseApplication application = ((BaseApplication) this.getApplication());
		application.getActivityManager().popActivity(this);
	}

}
