/*
 * Screen where the user types a book card number and password, either to validate the card or to
 * list the books the card offers. Both actions build the same signed parameter set in cardParams,
 * append it to an API URL and add a Volley request to the application's shared queue. A validation
 * reply opens ValidateResultActivity, and on success it also flags the shelf as changed in
 * PageExtra. A book-list reply opens SelectBookActivity with the parsed list. Of the overridden
 * BaseActivity hooks, only setupContentView, initViews and initListeners do any work.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.request.CardBalanceRequest;
import com.obdera.chinaacc.ebook.shopping.request.BookListRequest;
import com.obdera.frame.activity.BaseActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图书卡验证：输入卡号和密码，验证结果在 ValidateResultActivity 中显示；也可查看此卡可选的图书
 */
public class BookCardValidateActivity extends BaseActivity {
	private EditText cardNumView;
	private EditText cardPwdView;

	@Override
	protected void setupContentView() {
		setContentView(R.layout.activity_book_card_validate);
	}

	@Override
	protected void initViews() {
		cardNumView = (EditText) findViewById(R.id.et_card_num);
		cardPwdView = (EditText) findViewById(R.id.et_card_pwd);
		((TextView) findViewById(R.id.head_title)).setText("图书卡验证");
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.head_left).setOnClickListener(this);
		findViewById(R.id.btn_validate).setOnClickListener(this);
		findViewById(R.id.tv_card_books).setOnClickListener(this);
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initExtras() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			finish();
			// The transition is set right after finish, so the closing screen slides out to the
			// right.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.btn_validate:
			validateCard();
			break;
		case R.id.tv_card_books:
			loadCardBooks();
			break;
		default:
			break;
		}
		// The BaseActivity onClick still runs after the local handling, for every click.
		super.onClick(v);
	}

	/** 卡号、时间与 pkey 等公共参数 */
	private Map<String, String> cardParams(String cardNum) {
		// The time is taken once so that the hashed value and the time parameter carry exactly the
		// same string.
		String time = DateUtils.formatDate(new Date());
		Map<String, String> params = new HashMap<String, String>();
		// pkey hashes the account id, card number, time and sign key concatenated in this order
		// with no separators, so changing the order or any part changes the signature.
		params.put("pkey", HashUtil.hash(PageExtra.getAccountId() + cardNum + time + AppUrls.getSignKey()));
		params.put("time", time);
		params.put("uid", PageExtra.getAccountId());
		params.put("cardNum", cardNum);
		return params;
	}

	/** 验证图书卡，成功后卡内图书加入书架 */
	private void validateCard() {
		// The input is trimmed, so a card number made only of spaces is rejected as empty.
		String cardNum = cardNumView.getText().toString().trim();
		if (StringUtil.isEmpty(cardNum)) {
			DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.card_num_empty);
			return;
		}
		// Checks run in this order: empty card, then login, then network. A logged-out user is
		// sent to LoginActivity and has to tap validate again after returning.
		if (!PageExtra.isLoggedIn()) {
			DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.shopping_hasselect_nologin);
			startActivity(new Intent(activity, LoginActivity.class));
			return;
		}
		if (!NetworkUtil.isNetworkAvailable(activity)) {
			DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.please_online_fault);
			return;
		}
		Map<String, String> params = cardParams(cardNum);
		// The password is added only for validation, since loadCardBooks sends the common
		// parameters without it. An empty password is not rejected here.
		params.put("cardPwd", cardPwdView.getText().toString().trim());
		String url = StringUtil.buildUrl(AppUrls.getApiUrl() + ApiConstants.CARD_CHECK, params);
		BaseApplication.getInstance().getRequestQueue().add(new CardBalanceRequest(url,
				new Response.Listener<Map<String, Object>>() {
					@Override
					public void onResponse(Map<String, Object> map) {
						Intent intent = new Intent(activity, ValidateResultActivity.class);
						// A null map still opens the result screen, just without the code and msg
						// extras.
						if (map != null) {
							intent.putExtra("code", (String) map.get("code"));
							intent.putExtra("msg", (String) map.get("msg"));
							// 卡内图书已加入用户的书架：书架再显示时从服务器同步
							if ("1".equals(map.get("code"))) {
								// Only the exact string "1" counts as success, and the flag is set
								// before the result screen is started.
								PageExtra.setShelfChanged(true);
							}
						}
						startActivity(intent);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and parse failures only show a tip, and no result screen opens.
						DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.please_date_fault);
					}
				}));
	}

	/** 查看此卡可选的图书 */
	private void loadCardBooks() {
		String cardNum = cardNumView.getText().toString().trim();
		if (StringUtil.isEmpty(cardNum)) {
			DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.card_num_empty);
			return;
		}
		// Sends only the common card parameters from cardParams, with no password.
		String url = StringUtil.buildUrl(AppUrls.getApiUrl() + ApiConstants.CARD_BOOKS, cardParams(cardNum));
		BaseApplication.getInstance().getRequestQueue().add(new BookListRequest(url,
				new Response.Listener<Map<String, Object>>() {
					@Override
					public void onResponse(Map<String, Object> map) {
						// BookListRequest reads code with optString, so a missing code arrives as
						// an empty string and shows the error tip.
						if (!"1".equals(map.get("code"))) {
							DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.please_date_fault);
							return;
						}
						Intent intent = new Intent(activity, SelectBookActivity.class);
						// Copying into an ArrayList selects the Serializable putExtra overload.
						// BookListRequest always supplies a list, though it may be empty.
						intent.putExtra("bookList", new ArrayList<Book>((List<Book>) map.get("bookListInfo")));
						startActivity(intent);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.please_date_fault);
					}
				}));
	}

	@Override
	protected void releaseResources() {
	}
}
