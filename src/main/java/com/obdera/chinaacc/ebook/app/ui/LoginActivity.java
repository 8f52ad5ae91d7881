/*
 * Login screen that checks typed credentials online through a Volley LoginRequest, or offline
 * against locally stored accounts whose passwords are decrypted for comparison. attemptLogin
 * validates the two fields and picks the path. A successful online reply fills PageExtra and
 * AppPreferences, enables push, starts the session timer, saves the encrypted credentials and
 * fetches the user's ordered books. When the fetcher reports back, through the listener methods or
 * handler message 30, navigateAfterLogin picks the next screen from the launching intent's extras.
 * A reply code of "-12" opens DeviceKickDialog; confirming a device there sends ChangeMidRequest
 * and then repeats loginOnline with the same stored credentials.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.stats.StatisticsManager;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.dao.UserDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.entity.UserAccount;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.app.util.StatisticsUtil;
import com.obdera.chinaacc.ebook.jpush.WebActivity;
import com.obdera.chinaacc.ebook.jpush.manager.PushManager;
import com.obdera.chinaacc.ebook.read.sdk.ReadSdkInitializer;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.service.UserOrderBookFetcher;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.ui.OrderActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.analysis.SessionTimer;
import com.obdera.frame.crypto.CipherUtil;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.net.ChangeMidRequest;
import com.obdera.frame.net.LoginRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 自定义登录页面
 */
public class LoginActivity extends AppBaseActivity implements View.OnFocusChangeListener, UserOrderBookFetcher.UserOrderBookListener {

	private EditText usernameEdit;
	private EditText passwordEdit;
	private Button loginButton;
	private ImageView headLeft;
	private TextView headTitle;
	private Button headRight;
	private ImageView usernameIcon;
	private ImageView passwordIcon;
	/**
	 * loginProgress, loadingText and loadingIcon form the busy view that showLoading swaps in for
	 * loginLayout and hideLoading swaps back out.
	 */
	private LinearLayout loginProgress;
	// 登录页面
	private ScrollView loginLayout;
	private TextView loadingText;
	private ImageView loadingIcon;
	private LinearLayout qxYsLayout;
	private TextView accServiceView;
	private TextView ysView;
	private TextView qxView;

	private UserDao userDao;
	/**
	 * Copied from the edit fields by attemptLogin and read later by loginOnline, the login
	 * listener, saveCredentials and the dialog's retry, so a retry resends the values captured at
	 * the first attempt.
	 */
	private String username;
	private String password;
	/**
	 * Assigned this in initData and null before that; most callbacks show tips and start
	 * activities through it.
	 */
	private LoginActivity activity;
	/**
	 * Used only by navigateAfterLogin, to ask whether the account has shelf books or has already
	 * bought selectedBooks.
	 */
	private ShelfDao purchaseChecker;
	/**
	 * selectedBooks, activityTag, targetClass, extras and targetIndex all come from the launching
	 * intent in initData and steer navigateAfterLogin; targetIndex defaults to 0, which that
	 * method treats as no target.
	 */
	private String selectedBooks = null;
	private String activityTag = null;
	private Class targetClass;
	private Bundle extras;
	private int targetIndex;

	/**
	 * 设置头部信息（标题、右边按钮），并填入上次登录的用户名
	 */
	public void initHeader() {
		// Fills the username field only when getUserById finds an account for the last login id. A
		// failed decrypt is printed, and the name is still filled in.
		Resources res = getResources();
		headTitle.setText(R.string.login);
		headRight.setVisibility(View.VISIBLE);
		headRight.setBackgroundColor(res.getColor(R.color.transparent));
		headRight.setTextColor(res.getColor(R.color.black));
		headRight.setText(res.getString(R.string.register));
		
		String userid = userDao.getLastLoginUserId();
		UserAccount ua = userDao.getUserById(userid);
		if(ua != null){
			try {
				ua.setPsw(CipherUtil.decrypt(AppConstants.appName, ua.getPsw()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			usernameEdit.setText(ua.getName());
			usernameEdit.requestFocus();
		}
	}

	/**
	 * 控件的点击事件
	 */
	@Override
	public void onClick(View v) {
		// super.onClick(v) runs after the switch for every view id, including the cases that have
		// already called finish.
		switch (v.getId()) {
		case R.id.login_btn:
			attemptLogin();
			// The login request is started before the keyboard is hidden, so a validation tip
			// appears while the keyboard is still up.
			hideKeyboard(v.getWindowToken());
			break;
		case R.id.tv_acc_service: {
			Intent intent = new Intent(this, WebActivity.class);
			// Each legal link reads its URL from a named AppConfig property and opens WebActivity
			// with that URL and the shared book title.
			String service = AppConfig.getInstance().getProperties().getProperty("MED_SERVICE");
			intent.putExtra("Title", AppConstants.bookTitle);
			intent.putExtra("Url", service);
			startActivity(intent);
		}
			break;
		case R.id.tv_ys: {
			Intent intent = new Intent(this, WebActivity.class);
			String privacyUrl = AppConfig.getInstance().getProperties()
					.getProperty("MED_YS");
			intent.putExtra("Url", privacyUrl);
			intent.putExtra("Title", AppConstants.bookTitle);
			startActivity(intent);
		}
			break;
		case R.id.tv_qx: {
			Intent intent = new Intent(this, WebActivity.class);
			String permissionUrl = AppConfig.getInstance().getProperties()
					.getProperty("MED_QX");
			intent.putExtra("Url", permissionUrl);
			intent.putExtra("Title", AppConstants.bookTitle);
			startActivity(intent);
		}
			break;
		// Back arrow: logs the statistics event, sets the exit transition and closes this screen
		// without logging in.
		case R.id.head_left:
			StatisticsUtil.onEventDL_FH(activity);
			activity.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
			finish();
			break;
		case R.id.head_right:
			// The register button opens RegisterActivity and also closes this screen, so backing
			// out of registration does not return here.
			StatisticsUtil.onEventDL_ZC(activity);
			Intent registerIt = new Intent(activity, RegisterActivity.class);
			startActivity(registerIt);
			activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			finish();
			break;
		}
		super.onClick(v);
	}

	/**
	 * Checks run in a fixed order: an empty username is reported first, then an empty password,
	 * and only then does the network state pick the path. For example, username "a" with an empty
	 * password shows the password tip and sends nothing.
	 */
	private void attemptLogin() {
		username = usernameEdit.getText().toString();
		password = passwordEdit.getText().toString();
		if (!StringUtil.isNotEmpty(username)) {// 验证用户名
			DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.please_input_username);
		} else if (!StringUtil.isNotEmpty(password)) {// 验证密码
			DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.please_input_psw);
		} else if (NetworkUtil.isNetworkAvailable(activity)) {
			loginOnline();
		} else {
			loginOffline();
		}
	}

	/**
	 * 仅支持离线状态下登录
	 */
	private void loginOffline() {
		// The locals shadow the fields on purpose, so this.username and this.password are the
		// typed values. Each stored row is compared by exact name and decrypted password.
		List<UserAccount> users = userDao.getAllUsers();
		if (users != null) {
			boolean loginFlag = false;
			String username = "";
			String uid = "";
			String password = "";
			for (UserAccount user : users) {
				uid = user.getUid();
				username = user.getName();
				try {
					password = CipherUtil.decrypt(AppConstants.appName, user.getPsw());
				} catch (Exception e) {
					e.printStackTrace();
					// A row whose password fails to decrypt is compared as ""; attemptLogin
					// already rejects an empty typed password, so that row cannot match.
					password = "";
				}
				if (username.equals(this.username) && password.equals(this.password)) {
					loginFlag = true;
					break;
				}
			}
			// The break leaves uid holding the matching row's id. Unlike the online path, this
			// branch saves no credentials, fetches no books and skips navigateAfterLogin; it
			// simply closes the screen.
			if (loginFlag) {
				StatisticsUtil.onEventDL_Success(context);
				DeviceUtils.showTip(activity, R.drawable.tips_smile, R.string.login_success);
				PageExtra.setAccountId(uid);
				PageExtra.setAccountPsw(this.username);
				PageExtra.setLoggedIn(true);
				//开启推送
				PushManager.setPushEnabled(context, true);
				closeScreen();
			} else {
				DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error);
			}
		} else {
			// A null list gets the offline tip. An empty list never enters the loop, so loginFlag
			// stays false and it gets the login_error tip instead.
			hideLoading();
			DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	/**
	 * Encrypts the typed password with AppConstants.appName as the key, storing "" when the
	 * password is empty or encryption throws. It then updates the row if PageExtra's account id
	 * exists or inserts a new row with the username, and finally stamps that id with the current
	 * formatted date.
	 */
	private void saveCredentials(){
		boolean exist = userDao.existsUser(PageExtra.getAccountId());
		String enPsw = "";
		if (StringUtil.isNotEmpty(password)) {
			try {
				enPsw = CipherUtil.encrypt(AppConstants.appName, password);
			} catch (Exception e) {
				e.printStackTrace();
				enPsw = "";
			}
		}
		if (exist) {
			userDao.updatePassword(PageExtra.getAccountId(), enPsw);
		} else {
			userDao.addUser(PageExtra.getAccountId(), username, enPsw);
		}
		userDao.updateLastLogin(PageExtra.getAccountId(), DateUtil.format(new Date()));
	}
	
	private void closeScreen() {
		finish();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFinish = false;
		// Back is consumed by returning true, after finishing with a custom transition; all other
		// keys go to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			isFinish = true;
			finish();
			activity.overridePendingTransition(R.anim.activity_anim, R.anim.activity_right_in);
		}else {
			isFinish = super.onKeyDown(keyCode, event);
		}
	    return isFinish;
    }

	/**
	 * 隐藏软键盘
	 */
	private void hideKeyboard(IBinder windowToken) {
		// A view that is not attached to a window gives a null token; in that case the keyboard
		// call is skipped.
		if (windowToken != null) {
			InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			in.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Branches are tried in priority order, and every path finishes this screen. A
	 * "LeadMajorActivity" tag whose account has no shelf books falls through to the later checks.
	 * For example, the tag "BookShelfLeftFragment" with targetIndex 3 opens MainActivity with
	 * target_name 3.
	 */
	private void navigateAfterLogin() {
		if (activityTag != null && "LeadMajorActivity".equals(activityTag) && purchaseChecker.hasShelfBooks(PageExtra.getAccountId())) {
			// 跳转到主页面
			Intent intent = new Intent(activity, MainActivity.class);
			startActivity(intent);
		} else if (activityTag != null && targetIndex != 0 && "BookShelfLeftFragment".equals(activityTag)) {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("target_name", targetIndex);
			startActivity(intent);
		} else if (StringUtil.isNotEmpty(selectedBooks) && !purchaseChecker.hasBoughtBooks(PageExtra.getAccountId(), selectedBooks)) {
			Intent intent = new Intent(activity, OrderActivity.class);
			intent.putExtra("selectBooks", selectedBooks);
			activity.startActivity(intent);
		} else if (targetClass != null) {
			Intent intent = new Intent(activity, targetClass);
			if (extras != null) {
				// Forwards every extra from the launching intent, including selectBooks,
				// activityTag and classStr, to the target screen.
				intent.putExtras(extras);
			}
			// When the target is LeadMajorActivity, the built intent is never started; the screen
			// just finishes, so control returns to whatever screen is below.
			if (targetClass == LeadMajorActivity.class) {
				finish();
				return;
			}
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.setting_login_layout);
	}

	@Override
	protected void initData() {
		// activity, userDao and purchaseChecker are set here and used by initListeners and
		// loadData, so this must run before them.
		activity = this;
		userDao = new UserDao(activity);
		purchaseChecker = new ShelfDao(activity);
		// Keys read here must match the ones callers put on the intent: selectBooks, activityTag,
		// classStr and target_name.
		selectedBooks = getIntent().getStringExtra("selectBooks");
		activityTag = getIntent().getStringExtra("activityTag");// 判断是哪个页面发起登录的
		targetClass = (Class) getIntent().getSerializableExtra("classStr");
		targetIndex = getIntent().getIntExtra("target_name", 0);
		extras = getIntent().getExtras();
		// Set on every creation of this screen, whether or not a login follows.
		PageExtra.setShelfChanged(true);
	}

	@Override
	protected void initViews() {
		loginButton = (Button) findViewById(R.id.login_btn);
		usernameEdit = (EditText) findViewById(R.id.userNameEditText);
		passwordEdit = (EditText) findViewById(R.id.userPswEditText);
		headLeft = (ImageView) findViewById(R.id.head_left);
		headTitle = (TextView) findViewById(R.id.head_title);
		headRight = (Button) findViewById(R.id.head_right);
		usernameIcon = (ImageView) findViewById(R.id.usernameicon);
		passwordIcon = (ImageView) findViewById(R.id.passwdicon);
		loginProgress = (LinearLayout) findViewById(R.id.login_progress);
		loginLayout = (ScrollView) findViewById(R.id.login_layout);
		loadingText = (TextView) findViewById(R.id.tv_loading_text);
		loadingIcon = (ImageView) findViewById(R.id.iv_loading);
		qxYsLayout = (LinearLayout) findViewById(R.id.ll_qx_ys);
		// The row of legal links is forced visible whatever visibility the layout gives it.
		qxYsLayout.setVisibility(View.VISIBLE);
		accServiceView = (TextView) findViewById(R.id.tv_acc_service);
		ysView = (TextView) findViewById(R.id.tv_ys);
		qxView = (TextView) findViewById(R.id.tv_qx);
	}

	@Override
	protected void initListeners() {
		// The link views register this while the rest register activity; after initData both refer
		// to the same instance.
		accServiceView.setOnClickListener(this);
		ysView.setOnClickListener(this);
		qxView.setOnClickListener(this);
		loginButton.setOnClickListener(activity);
		headLeft.setOnClickListener(activity);
		headRight.setOnClickListener(activity);
		usernameEdit.setOnFocusChangeListener(activity);
		passwordEdit.setOnFocusChangeListener(activity);
		// 用户名
		usernameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon follows the text: it is hidden when the field becomes empty and
				// shown otherwise. The isShown checks avoid setting a visibility that is already
				// in place.
				if (s.length() == 0) {
					if (usernameIcon.isShown()) {
						usernameIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!usernameIcon.isShown()) {
						usernameIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// 密码
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					if (passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		usernameIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the field also fires the watcher above with an empty text, which keeps
				// the icon hidden.
				if (usernameIcon.isShown()) {
					usernameIcon.setVisibility(View.INVISIBLE);
					usernameEdit.setText("");
				}
			}
		});
		passwordIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (passwordIcon.isShown()) {
					passwordIcon.setVisibility(View.INVISIBLE);
					passwordEdit.setText("");
				}
			}
		});
	}

	@Override
	protected void loadData() {
		initHeader();
	}

	private void loginOnline() {
		// The network is checked again here because the device dialog calls this method directly
		// after changing devices, without going through attemptLogin.
		showLoading();
		if (NetworkUtil.isNetworkAvailable(activity)) {
			LoginRequest loginRequest = new LoginRequest(context, username, password, errorListener, loginListener);
			LogHelper.info("doLogin", loginRequest.getUrl());
			// The reply arrives on errorListener or loginListener; until then the busy view stays
			// up.
			BaseApplication.getInstance().getRequestQueue().add(loginRequest);
		} else {
			hideLoading();
			DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError arg0) {
			hideLoading();
			DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error);
		}
	};

	private Response.Listener<ContentValues> loginListener = new Response.Listener<ContentValues>() {
		@Override
		public void onResponse(ContentValues values) {
			handleResult(values);
		}

		public void handleResult(ContentValues values) {
			// A null or empty reply gets the login_error_cv tip. Otherwise the string under "code"
			// selects the branch, and any code not listed below gets that same tip.
			if (values != null && values.size() > 0) {
				String ret = (String) values.get("code");
				if ("0".equals(ret)) {
					// The success branch never calls hideLoading; the busy view stays up until
					// syncBookShelf or navigateAfterLogin ends the screen.
					DeviceUtils.showTip(activity, R.drawable.tips_smile, R.string.login_success);
					PageExtra.setAccountId((String) values.get("uid"));
					PageExtra.setAccountPsw(username);
					PageExtra.setAccountName((String) values.get("sid"));
					PageExtra.setLoggedIn(true);
					// 存到本地
					AppPreferences.getInstance().setUid(PageExtra.getAccountId());
					// The avatar URL is saved under the uid returned by the server, the same id
					// just stored in PageExtra.
					AppPreferences.getInstance().saveImageUrl((String) values.get("uid"), (String) values.get("imgurl"));
					//开启推送
					PushManager.setPushEnabled(context, true);
					StatisticsManager.onLogin((String)values.get("uid"), username);
					SessionTimer sessionTimer = ((BaseApplication) getApplication()).getSessionTimer();
					// The interval is 1000 * 60 * 2 = 120000 ms, two minutes, and it is set before
					// the timer starts.
					sessionTimer.setInterval(1000 * 60 * 2);
					sessionTimer.start();
					
					// This must follow PageExtra.setAccountId, because saveCredentials keys the local
					// account row on PageExtra.getAccountId().
					saveCredentials();
					
					// The shelf sync runs after the credentials are saved; its listener and
					// handler callbacks then lead to navigateAfterLogin.
					syncBookShelf();
					ReadSdkInitializer.getInstance().onUserLogin();
				} else if ("-4".equals(ret)) {
					hideLoading();
					DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_auth);
				} else if ("-1".equals(ret)) {
					hideLoading();
					DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_auth);
				} else if ("-5".equals(ret)) {
					hideLoading();
					DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_nouser);
				} else if ("-12".equals(ret)) {
					StatisticsManager.onLoginDenied((String) values.get("uid"), username);
					try {
						new DeviceKickDialog(activity, (String) values.get("result")).show();
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), "此账号登录设备过多", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					hideLoading();
				} else if("-18".equals(ret)){
					hideLoading();
					DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_device);
				}else {
					hideLoading();
					DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_cv);
				}
				// Runs for every non-empty reply, whichever code branch was taken.
				DeviceUtils.afterLogin(LoginActivity.this);
			} else {
				hideLoading();
				DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_cv);
			}
		}
	};
	
	/**
	 * Given to UserOrderBookFetcher in syncBookShelf. what 7 shows the book_keep_error tip and
	 * closes the screen, 6 hides the busy view, 30 calls navigateAfterLogin, and any other value
	 * is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:
				DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.book_keep_error);
				finish();
				break;
			case 6:
				hideLoading();
				break;
			case 30:
				navigateAfterLogin();
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * On gaining focus, the clear icon shows only if the field has text. On losing focus, it is
	 * always hidden, so at most the focused field shows its icon.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.userNameEditText:
			if (hasFocus) {
				String nameTexts = usernameEdit.getText().toString();
				if (nameTexts == null || nameTexts.length() <= 0) {
					if (usernameIcon.isShown()) {
						usernameIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!usernameIcon.isShown()) {
						usernameIcon.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (usernameIcon.isShown())
					usernameIcon.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.userPswEditText:
			if (hasFocus) {
				String pswText = passwordEdit.getText().toString();
				if (pswText == null || pswText.length() <= 0) {
					if (passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (passwordIcon.isShown())
					passwordIcon.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	/**
	 * Built from the "-12" reply's "result" JSON: "ssouid" identifies the account and each entry
	 * of the "mlist" array gives a device name ("mname") and id ("mid").
	 */
	private final class DeviceKickDialog extends Dialog {

		private List<DeviceItem> devices;
		private String ssoUid;
		
		protected DeviceKickDialog(Context context, String devicesStr) throws JSONException {
			super(context, R.style.gldialog);
			View contentView = View.inflate(getContext(), R.layout.dialog_kick, null);
			final ListView deviceListView = (ListView) contentView.findViewById(R.id.lv_dialog_kick);
			TextView cancelView = (TextView) contentView.findViewById(R.id.tv_cancel_dialog_kick);
			TextView okBtnView = (TextView) contentView.findViewById(R.id.tv_ok_dialog_kick);
			
			devices = new ArrayList<DeviceItem>();
			final JSONObject json = new JSONObject(devicesStr);
			ssoUid = json.optString("ssouid");
			JSONArray mlist = json.optJSONArray("mlist");
			for(int i=0; i<mlist.length(); i++){
				JSONObject item = mlist.optJSONObject(i);
				String mname = item.optString("mname");
				String mid = item.optString("mid");
				devices.add(new DeviceItem(mname, mid, false));
			}
			
			DeviceAdapter adapter = new DeviceAdapter();
			deviceListView.setAdapter(adapter);
			// Pre-checks the first row; the OK handler reads the selection back through
			// getCheckedItemPosition and uses it as an index into devices.
			deviceListView.setItemChecked(0, true);
			
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			okBtnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = deviceListView.getCheckedItemPosition();
					final DeviceItem item = devices.get(position);
					// Sends the account id and the chosen device's mid. A failure hides the busy
					// view and shows a toast while the dialog stays open; a success dismisses it
					// and calls loginOnline again with the stored credentials.
					ChangeMidRequest changeRequest = new ChangeMidRequest(getContext(), ssoUid, item.mid, 
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError arg0) {
								hideLoading();
								Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
							}
						}, new Response.Listener<ContentValues>() {
							@Override
							public void onResponse(ContentValues values) {
								handleResult(values);
							}
							
							public void handleResult(ContentValues values) {
								dismiss();
								// 换绑完成, 再次登录
								loginOnline();
							}
						});
					LogHelper.info("doLogin", changeRequest.getUrl());
					// The busy view is shown before queueing the request and is hidden only on
					// error or by the repeated login's own handling.
					showLoading();
					BaseApplication.getInstance().addToRequestQueue(changeRequest);
				}
			});
			
			setContentView(contentView);
		}
		
		/**
		 * Holds only the display name and mid. The check state lives in the ListView, which sees
		 * it through DeviceItemView's Checkable methods.
		 */
		private final class DeviceItem {
			public String name;
			public String mid;
			public DeviceItem(String name, String mid, boolean checked){
				this.name = name;
				this.mid = mid;
			}
		}
		
		/**
		 * Reads the enclosing dialog's devices list directly, so it reflects the list as parsed in
		 * the constructor; item ids are simply positions.
		 */
		private final class DeviceAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return devices.size();
			}

			@Override
			public Object getItem(int position) {
				return devices.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView = null;
				// Recycled rows are reused as they are, which relies on every row this adapter
				// creates being a DeviceItemView.
				if(convertView == null){
					itemView = new DeviceItemView(getContext());
				}else {
					itemView = convertView;
				}
				
				((DeviceItemView)itemView).bindItem(devices.get(position));
				
				return itemView;
			}
			
		}
		
		/**
		 * Implements Checkable by delegating to its CheckBox, so the ListView's checked position
		 * shows as a ticked box on the matching row.
		 */
		private final class DeviceItemView extends RelativeLayout implements Checkable {

			private TextView deviceNameView;
			private CheckBox deviceCheckBox;
			
			public DeviceItemView(Context context) {
				super(context);
				initItemView();
			}
			
			private void initItemView(){
				// The row layout is inflated without a parent and then added as this view's only
				// child.
				View contentView = View.inflate(getContext(), R.layout.item_dialog_kick, null);
				deviceNameView = (TextView) contentView.findViewById(R.id.tv_device_dialog_kick);
				deviceCheckBox = (CheckBox) contentView.findViewById(R.id.rb_device_dialog_kick);
				addView(contentView);
			}

			@Override
			public boolean isChecked() {
				return deviceCheckBox.isChecked();
			}

			@Override
			public void setChecked(boolean checked) {
				deviceCheckBox.setChecked(checked);
			}

			@Override
			public void toggle() {
				deviceCheckBox.toggle();
			}
			
			public void bindItem(DeviceItem item){
				// A null item leaves whatever name a recycled row already showed.
				if(item != null){
					deviceNameView.setText(item.name);
				}
			}
		}
	}
	
	private void showLoading(){
		loginProgress.setVisibility(View.VISIBLE);
		loginLayout.setVisibility(View.GONE);
		loadingText.setText("请稍候...");
		// Spins the icon from 0 to 360 degrees about its own center once every 1000 ms, with
		// linear speed. A repeat count of Integer.MAX_VALUE keeps it turning until hideLoading
		// clears it.
		RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
		loadingIcon.startAnimation(rotateAnimation);
	}
	
	private void hideLoading(){
		loginLayout.setVisibility(View.VISIBLE);
		loginProgress.setVisibility(View.GONE);
		loadingIcon.clearAnimation();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The null token removes every pending callback and message, so a late message 7, 6 or 30
	    // does not act on a destroyed screen.
	    handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBooksLoaded(List<Book> shelfBooks,
			List<Book> activeShelfBooks) {
		navigateAfterLogin();		
	}

	@Override
	public void onError(String msg) {
		// A failed book fetch still completes the login: the tip is shown and navigation
		// continues.
		DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.book_info_error);
		navigateAfterLogin();		
	}

	private void syncBookShelf() {
		// When offline, the user is already logged in and saved but stays on this screen with the
		// form restored and the offline tip shown.
		if (NetworkUtil.isNetworkAvailable(activity)) {
			// 同步书架
			UserOrderBookFetcher fetcher = new UserOrderBookFetcher(context, "LoginActivity", handler);
			fetcher.setResultListener(this);
			fetcher.fetch();
		} else {
			hideLoading();
			DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}
}
