/*
 * Runs a registration form: it collects username, password, real name and phone, checks them
 * locally, then sends a register request through the Volley queue held by BaseApplication. A
 * successful register response is recorded for statistics and its session id is reported. Unless a
 * session is already logged in, it then sends a login request with the same credentials. A
 * successful login stores account data in PageExtra, AppPreferences and the local UserDao, then
 * finishes the activity. The flags usernameTaken, registering and checkingUsername are shared
 * between UI handlers and Volley callbacks; they block submitting a taken name and overlapping
 * username checks.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.dao.UserDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.request.PlainTextRequest;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.jpush.manager.PushManager;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.analysis.UserRegisterUploader;
import com.obdera.frame.crypto.CipherUtil;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.CheckUserExistRequest;
import com.obdera.frame.net.LoginRequest;
import com.obdera.frame.net.RegisterRequest;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.stats.StatisticsManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The same instance is the focus listener for all four fields. setOnClickListener(activity) also
 * compiles, so AppBaseActivity must supply View.OnClickListener, which reaches the onClick below.
 */
public class RegisterActivity extends AppBaseActivity implements View.OnFocusChangeListener {

	/**
	 * Set true when a username check or register response returns "-2", and reset by every edit of
	 * the username field. validateForm refuses to submit while it is true.
	 */
	boolean usernameTaken = false;

	/**
	 * True from a local submit until the register response, register error, or the offline branch
	 * of submitRegister. While it is true, checkUsername sends nothing.
	 */
	boolean registering = false;

	/**
	 * Keeps checkUsername to one request at a time. It is cleared when a check response or error
	 * arrives.
	 */
	boolean checkingUsername = false;
	
	/**
	 * Only releases the check lock, so the next focus loss can check again. usernameTaken keeps
	 * whatever value it had.
	 */
	Response.ErrorListener usernameCheckErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			checkingUsername = false;
		}
	};

	Response.Listener<String> usernameCheckListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			handleCheckUsernameResponse(response);
		}

		// Only the body "-2" marks the name as taken and shows a toast; any other body leaves
		// usernameTaken unchanged. checkingUsername is cleared in every case.
		private void handleCheckUsernameResponse(String code) {
			LogHelper.debug("CheckUserNameRequset", "code = " + code);
			if ("-2".equals(code)) {
				usernameTaken = true;
				Toast.makeText(RegisterActivity.this, "用户名已被占用，请更换用户名", Toast.LENGTH_LONG).show();
			}
			checkingUsername = false;
		}
	};

	/**
	 * username, password, trueName and phone are trimmed snapshots taken by validateForm. The
	 * request builders and response handlers read these later, so they hold the submitted values,
	 * not the live field text.
	 */
	private String username;
	private String password;
	private String trueName;
	private String phone;
	private UserDao userDao;
	private Button registerButton;
	/**
	 * Set to this in initData; it is used both as the Context for tips and as the listener object.
	 */
	private RegisterActivity activity;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private EditText trueNameEditText;
	private EditText phoneEditText;
	private ImageView nameIcon;
	private ImageView passwordIcon;
	private ImageView trueNameIcon;
	private ImageView phoneIcon;
	private ImageView headLeftView;
	private TextView titleView;
	private LinearLayout progressLayout;
	private ScrollView contentScrollView;
	private TextView loadingTextView;
	private ImageView loadingIcon;

	/**
	 * Resets registering so the form can be submitted again, and brings the form back from the
	 * loading view before showing the tip.
	 */
	Response.ErrorListener registerErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			registering = false;
			hideLoading();
			DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.register_error);
		}
	};

	Response.Listener<ContentValues> loginListener = new Response.Listener<ContentValues>() {

		@Override
		public void onResponse(ContentValues response) {
			handleLoginResponse(response);
		}

		// The form is restored first, in every outcome. A null response gives a null code, which
		// matches no branch, so nothing is shown. Codes "-4" and "-1" share one message, and codes
		// not listed are ignored silently.
		protected void handleLoginResponse(ContentValues contentValues) {
			hideLoading();
			String code = contentValues == null ? null : (String) contentValues.get("code");
			if ("0".equals(code)) {
				// The stored values come straight from this response. The account id set here is
				// what saveUserInfo and setUid read next.
				PageExtra.setAccountPsw(username);
				// setAccountId must run before setUid and saveUserInfo, which both read the id
				// back through PageExtra.getAccountId().
				PageExtra.setAccountId((String) contentValues.get("uid"));
				PageExtra.setAccountName((String) contentValues.get("sid"));
				PageExtra.setLoggedIn(true);
				AppPreferences.getInstance().setUid(PageExtra.getAccountId());
				AppPreferences.getInstance().saveImageUrl((String) contentValues.get("uid"), (String) contentValues.get("imgurl"));
				PushManager.setPushEnabled(context, true);
				StatisticsManager.onLogin((String) contentValues.get("uid"), username);
				// Writes the local user row keyed by the account id stored above, then the
				// activity closes.
				saveUserInfo();
				closeActivity();
			} else if ("-4".equals(code)) {
				DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_auth);
			} else if ("-1".equals(code)) {
				DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_auth);
			} else if ("-5".equals(code)) {
				DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_nouser);
			} else if ("-12".equals(code)) {
				StatisticsManager.onLoginDenied((String) contentValues.get("uid"), username);
				DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_third_device);
			}
		}
	};

	Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			hideLoading();
			DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error);
		}
	};

	Response.Listener<ContentValues> registerListener = new Response.Listener<ContentValues>() {

		@Override
		public void onResponse(ContentValues response) {
			handleRegisterResponse(response);
		}

		// On "0" it shows a success tip, uploads the new uid, reports the session id and logs the
		// register event. It then either finishes or chains into submitLogin, which shows its own
		// loading view. On "-2" usernameTaken is set, so the next submit is blocked until the
		// username is edited. Other codes show a generic error and log msg.
		protected void handleRegisterResponse(ContentValues contentValues) {
			hideLoading();
			String code = (String) contentValues.get("code");
			String msg = (String) contentValues.get("msg");
			if ("0".equals(code)) {
				DeviceUtils.showTip(activity, R.drawable.tips_smile, R.string.register_success);
				// 统计注册用户
				new UserRegisterUploader(context).registerUser((String) contentValues.get("uid"), username);
				// 上传注册用户的sessionId
				reportSession((String) contentValues.get("sid"));
				StatisticsManager.onRegister((String) contentValues.get("uid"), phone, username);
				// When a session is already logged in, the automatic login is skipped and the
				// activity just closes.
				if (PageExtra.isLoggedIn()) {
					finish();
					return;
				}
				submitLogin();
			} else if ("-1".equals(code)) {
				DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error_auth);
			} else if ("-2".equals(code)) {
				DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.register_error_word);
				usernameTaken = true;
			} else {
				DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.register_error);
				LogHelper.debug("registerSuccessListener", msg);
			}
			// Reached for every code except the already-logged-in early return above.
			registering = false;
		}
	};

	/**
	 * The whole string must be 4 to 20 ASCII letters, digits or underscores. For example, "ab_1"
	 * passes with 4 characters, "abc" fails for being too short, and "user-1" fails on the hyphen.
	 * The pattern is compiled on each call.
	 */
	public static boolean isValidUsername(String username) {
		String pattern = "^[0-9a-zA-Z_]{4,20}$";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(username);
		return m.matches();
	}

	public void setRegisterTitle() {
		titleView.setText(R.string.register);
	}

	/**
	 * The register button validates and then hides the keyboard. The header's left view finishes
	 * with the same transition as the back key. super.onClick runs for every view once the switch
	 * is done.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// 注册
		case R.id.register_btn:
			validateForm();
			hideKeyboard(v.getWindowToken());
			break;
		// 返回键
		case R.id.head_left:
			finish();
			activity.overridePendingTransition(R.anim.activity_anim, R.anim.activity_right_in);
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * 验证用户信息是否填写
	 */
	private void validateForm() {
		// All four values are trimmed, so lengths and patterns are checked on the text without
		// surrounding spaces.
		username = usernameEditText.getText().toString().trim();
		password = passwordEditText.getText().toString().trim();
		trueName = trueNameEditText.getText().toString().trim();
		phone = phoneEditText.getText().toString().trim();
		
		// Checks run in order, and only the first failure moves focus and shows its tip.
		if (!StringUtil.hasText(username)) {
			usernameEditText.requestFocus();
			DeviceUtils.showTip(this, R.drawable.tips_error, R.string.please_input_username);
		} else if (!isValidUsername(username)) {
			usernameEditText.requestFocus();
			DeviceUtils.showTip(this, R.drawable.tips_error, R.string.username_not_pattern);
		} else if (!StringUtil.hasText(password)) {
			passwordEditText.requestFocus();
			DeviceUtils.showTip(this, R.drawable.tips_error, R.string.please_input_psw);
		} else if (password.length() < 6 || password.length() > 15) {
			passwordEditText.requestFocus();
			DeviceUtils.showTip(this, R.drawable.tips_error, R.string.passward_not_pattern);
		} else if (!StringUtil.isEmpty(phone)) {
			if (DeviceInfo.isPhoneNumber(phone)) {
				if (usernameTaken) {
					Toast.makeText(this, "用户名已被占用，请更换用户名", Toast.LENGTH_LONG).show();
				} else {
					registering = true;
					submitRegister();
				}
			} else {
				phoneEditText.requestFocus();
				DeviceUtils.showTip(this, R.drawable.tips_error, R.string.input_error_phone);
			}
		} else {
			phoneEditText.requestFocus();
			DeviceUtils.showTip(this, R.drawable.tips_error, R.string.input_error_phone);
		}
	}

	/**
	 * The loading view appears before the network check, so the offline branch must hide it again
	 * and clear registering.
	 */
	private void submitRegister() {
		showLoading(getString(R.string.being_register));
		if (NetworkUtil.isNetworkAvailable(activity)) {
			Request<ContentValues> registerRequest = new RegisterRequest(context, username, password, trueName, phone, registerErrorListener, registerListener);
			BaseApplication.getInstance().getRequestQueue().add(registerRequest);
		} else {
			hideLoading();
			DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.please_online_fault);
			registering = false;
		}
	}

	/**
	 * Reuses the username and password captured by validateForm. Unlike submitRegister, it does
	 * not touch the registering flag.
	 */
	private void submitLogin() {
		showLoading(getString(R.string.being_login));
		if (NetworkUtil.isNetworkAvailable(activity)) {
			Request<ContentValues> loginRequest = new LoginRequest(context, username, password, loginErrorListener, loginListener);
			BaseApplication.getInstance().getRequestQueue().add(loginRequest);
		} else {
			hideLoading();
			DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	/**
	 * Updates the stored password if a row exists for the current account id, otherwise inserts a
	 * new row; in both cases the last-login time is then set to the current formatted time. The
	 * password is encrypted with CipherUtil only when it has text. If encryption throws, the trace
	 * is printed and pswString keeps its initial value.
	 */
	private void saveUserInfo() {
		boolean isExists = userDao.existsUser(PageExtra.getAccountId());
		String pswString = "";
		String key = AppConstants.appName;
		if (StringUtil.hasText(password)) {
			try {
				pswString = CipherUtil.encrypt(key, password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isExists) {
			userDao.updatePassword(PageExtra.getAccountId(), pswString);
		} else {
			if (!isExists) {
				userDao.addUser(PageExtra.getAccountId(), username, pswString);
			}
		}
		userDao.updateLastLogin(PageExtra.getAccountId(), DateUtils.formatDateTime(new Date()));
	}

	private void closeActivity() {
		finish();
	}

	/**
	 * The back key behaves like the header's left view. It returns true so the default back
	 * handling does not also run.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			activity.overridePendingTransition(R.anim.activity_anim, R.anim.activity_right_in);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The token is null when the view has no window, and then nothing is done.
	 */
	private void hideKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.setting_register_layout);
	}

	/**
	 * activity and userDao are used as listeners, as a Context and in saveUserInfo, so both stay
	 * null until this runs.
	 */
	@Override
	protected void initData() {
		activity = this;
		userDao = new UserDao(activity);
	}

	@Override
	protected void initViews() {
		headLeftView = (ImageView) this.findViewById(R.id.head_left);
		titleView = (TextView) this.findViewById(R.id.head_title);
		usernameEditText = (EditText) findViewById(R.id.userRegisterNameEditText);
		passwordEditText = (EditText) findViewById(R.id.userRegisterPswEditText);
		trueNameEditText = (EditText) findViewById(R.id.userTrueNameEditText);
		phoneEditText = (EditText) findViewById(R.id.userPhoneEditText);
		registerButton = (Button) findViewById(R.id.register_btn);
		nameIcon = (ImageView) findViewById(R.id.nameicon);
		passwordIcon = (ImageView) findViewById(R.id.passwordicon);
		trueNameIcon = (ImageView) findViewById(R.id.truenameicon);
		phoneIcon = (ImageView) findViewById(R.id.phoneicon);
		progressLayout = (LinearLayout) this.findViewById(R.id.registe_progress);
		contentScrollView = (ScrollView) this.findViewById(R.id.registe_layout);
		loadingTextView = (TextView) findViewById(R.id.tv_loading_text);
		loadingIcon = (ImageView) findViewById(R.id.iv_loading);
	}

	@Override
	protected void initListeners() {
		registerButton.setOnClickListener(activity);
		headLeftView.setOnClickListener(activity);
		usernameEditText.setOnFocusChangeListener(activity);
		passwordEditText.setOnFocusChangeListener(activity);
		trueNameEditText.setOnFocusChangeListener(activity);
		phoneEditText.setOnFocusChangeListener(activity);
		nameIcon = (ImageView) findViewById(R.id.nameicon);
		passwordIcon = (ImageView) findViewById(R.id.passwordicon);
		trueNameIcon = (ImageView) findViewById(R.id.truenameicon);
		phoneIcon = (ImageView) findViewById(R.id.phoneicon);
		// Any edit of the username clears usernameTaken. A name rejected as taken can be
		// resubmitted only after it changes, and the next focus loss checks it again.
		usernameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				usernameTaken = false;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				// The clear icon is visible exactly while the field has text. The three watchers
				// below apply the same rule to their own fields.
				if (s.length() == 0) {
					if (nameIcon.isShown()) {
						nameIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!nameIcon.isShown()) {
						nameIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		passwordEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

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
		trueNameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					if (trueNameIcon.isShown()) {
						trueNameIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!trueNameIcon.isShown()) {
						trueNameIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		phoneEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					if (phoneIcon.isShown()) {
						phoneIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!phoneIcon.isShown()) {
						phoneIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Clearing the text here also fires the TextWatcher above. For the username field, that
		// resets usernameTaken as well.
		nameIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (nameIcon.isShown()) {
					nameIcon.setVisibility(View.INVISIBLE);
					usernameEditText.setText("");
				}
			}
		});

		passwordIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (passwordIcon.isShown()) {
					passwordIcon.setVisibility(View.INVISIBLE);
					passwordEditText.setText("");
				}
			}
		});

		trueNameIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (trueNameIcon.isShown()) {
					trueNameIcon.setVisibility(View.INVISIBLE);
					trueNameEditText.setText("");
				}
			}
		});

		phoneIcon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (phoneIcon.isShown()) {
					phoneIcon.setVisibility(View.INVISIBLE);
					phoneEditText.setText("");
				}
			}
		});
	}

	@Override
	protected void loadData() {
		// The title is set here, after the views have been looked up.
		setRegisterTitle();
	}

	/**
	 * 注册时，上传sessionId<br>
	 * ①生成sign值<br>
	 * ②组装参数为map<br>
	 * ③访问服务器 <br>
	 * 
	 * @param sid
	 */
	private void reportSession(String sid) {
		// Nothing is sent when sid is empty. The sign is HashUtil.hash over sid, then the
		// formatted time, then AppUrls.getSignKey(), concatenated in that order. The same time
		// string is sent alongside it, so the two must come from this one call.
		if (!StringUtil.isEmpty(sid)) {
			if (NetworkUtil.isNetworkAvailable(activity)) {
				String time = DateUtils.formatDateTime(new Date());
				String signCode = HashUtil.hash(sid + time + AppUrls.getSignKey());
				Map<String, String> params = new HashMap<String, String>();
				params.put("time", time);
				params.put("pkey", signCode);
				params.put("sid", sid);
				String urlString = AppUrls.getBaseUrl() + ApiConstants.UPLOAD_SID_PATH;
				// time, pkey and sid become query parameters on the upload path, and both the
				// response body and any error are ignored.
				String url = StringUtil.buildUrl(urlString, params);
				PlainTextRequest request = new PlainTextRequest(url, new Response.Listener<String>() {
					public void onResponse(String response) {
						handleSessionResponse(response);
					}

					protected void handleSessionResponse(String result) {

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
				BaseApplication.getInstance().getRequestQueue().add(request);
			} else {
				// The offline branch hides the loading view and shows a tip. After that,
				// handleRegisterResponse still goes on to submitLogin, which checks the network
				// again.
				hideLoading();
				DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.please_online_fault);
			}
		}
	}

	/**
	 * Gaining focus shows a field's clear icon only if the field has text; losing focus always
	 * hides it. Only the username field does more: on focus loss with non-empty text it calls
	 * checkUsername with the untrimmed text.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.userRegisterNameEditText:
			if (hasFocus) {
				String name = usernameEditText.getText().toString();
				if (name == null || name.length() <= 0) {
					if (nameIcon.isShown()) {
						nameIcon.setVisibility(View.INVISIBLE);
					}
				} else if (!nameIcon.isShown()) {
					nameIcon.setVisibility(View.VISIBLE);
				}
			} else {
				String name = usernameEditText.getText().toString();
				if (nameIcon.isShown()) {
					nameIcon.setVisibility(View.INVISIBLE);
				}
				if (name != null && name.length() > 0) {
					checkUsername(name);
				}
			}
			break;
		case R.id.userRegisterPswEditText:
			if (hasFocus) {
				String psw = passwordEditText.getText().toString();
				if (psw == null || psw.length() <= 0) {
					if (passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!passwordIcon.isShown()) {
						passwordIcon.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (passwordIcon.isShown()) {
					passwordIcon.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case R.id.userTrueNameEditText:
			if (hasFocus) {
				String truename = trueNameEditText.getText().toString();
				if (truename == null || truename.length() <= 0) {
					if (trueNameIcon.isShown()) {
						trueNameIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!trueNameIcon.isShown()) {
						trueNameIcon.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (trueNameIcon.isShown()) {
					trueNameIcon.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case R.id.userPhoneEditText:
			if (hasFocus) {
				String phone = phoneEditText.getText().toString();
				if (phone == null || phone.length() <= 0) {
					if (phoneIcon.isShown()) {
						phoneIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!phoneIcon.isShown()) {
						phoneIcon.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (phoneIcon.isShown()) {
					phoneIcon.setVisibility(View.INVISIBLE);
				}
			}
			break;
		}
	}

	/**
	 * Swaps the form for the progress layout and spins the icon 0 to 360 degrees around its
	 * centre. Each turn takes 1000 ms at a linear rate and repeats Integer.MAX_VALUE times, which
	 * in practice means until hideLoading clears the animation.
	 */
	private void showLoading(String text) {
		progressLayout.setVisibility(View.VISIBLE);
		contentScrollView.setVisibility(View.GONE);
		loadingTextView.setText(text);
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
		loadingIcon.startAnimation(rotateAnimation);
	}

	/**
	 * This is the reverse of showLoading. Calling it while the form is already showing only sets
	 * the same visibilities again.
	 */
	private void hideLoading() {
		contentScrollView.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
		loadingIcon.clearAnimation();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A call made while a check is in flight or a registration is pending is dropped, not queued.
	 * That name is checked only on a later focus loss.
	 */
	public void checkUsername(String username) {
		if (!checkingUsername && !registering) {
			checkingUsername = true;
			Request<String> usernameCheckRequest = new CheckUserExistRequest(username, usernameCheckErrorListener, usernameCheckListener);
			BaseApplication.getInstance().getRequestQueue().add(usernameCheckRequest);
		}
	}

	/**
	 * While a session is logged in, the button text is set to the register string each time the
	 * activity resumes.
	 */
	protected void onResume() {
		super.onResume();

		if (PageExtra.isLoggedIn()) {
			registerButton.setText(R.string.register);
		}
	}

}
