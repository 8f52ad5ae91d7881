/*
 * Settings screen: initViews finds the rows, initListeners registers this activity as their click
 * listener, and onClick dispatches on the view id. onResume redraws the login button, the
 * auto-collect switch and the unread-message badge. While the screen exists, a content observer on
 * the push history provider posts to the handler so the badge also updates as messages arrive.
 * Clearing data deletes local files and the API cache on a background thread, then restarts the
 * app through the same handler. The debug row flips the LogHelper flag and saves it in
 * preferences.
 */
package com.obdera.chinaacc.ebook.shelf.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AboutActivity;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.FeedbackActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.ui.RegisterActivity;
import com.obdera.chinaacc.ebook.app.util.ConfirmDialog;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.exam.ui.fragment.ExamBaseDialogFragment;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.jpush.JPushHistoryContentProvider;
import com.obdera.chinaacc.ebook.jpush.MsgActivity;
import com.obdera.chinaacc.ebook.jpush.WebActivity;
import com.obdera.chinaacc.ebook.jpush.manager.PushManager;
import com.obdera.chinaacc.ebook.push.db.PushDbHelper;
import com.obdera.chinaacc.ebook.read.util.ClickGuard;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.frame.net.ApiCache;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.jpush.ui.MsgObserver;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.update.UpdateChecker;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.FileUtils;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.widget.DialogUtil;

import java.io.File;

/**
 * Settings screen. It fills in the AppBaseActivity hooks initLayout, initViews, initListeners and
 * initData, and the inherited onClick dispatches every registered view.
 */
public class NewSettingAct extends AppBaseActivity {
	/**
	 * Held so the anonymous listeners, threads and runnables below can use the activity as their
	 * Context.
	 */
	private NewSettingAct activity = this;
	private String tag = "NewSettingAct";
	View titleBar;
	private ImageView backButton; // 后退
	private TextView titleText;
	/**
	 * The view's tag holds the switch state as a Boolean; onClick casts it, so refreshLoginState
	 * must have set it before the first tap.
	 */
	private ImageView autoCollectToggle;// 自动收藏错题开关
	private RelativeLayout autoCollectRow;
	private RelativeLayout msgRow; // 消息
	private TextView msgCountText; //消息的数量
	private TextView feedbackText; // 意见反馈
	private TextView aboutText;// 关于
	private TextView checkUpdateText;// 检查更新
	private TextView debugModeText; // 调试模式
	private TextView clearCacheText;// 清除缓存
	private TextView uploadLogText;// 上传日志

	private TextView privacyText;// 隐私协议
	private TextView userAgreementText;
	private FaqDao faqData;
	private CartManager cartManager;
	private PushDbHelper pushDbHelper;
	private MsgObserver msgObserver;

	private Button loginButton; // 登录
	private TextView registerText; //注册

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The observer is given the handler, so provider changes arrive as MSG_CHANGED messages.
		// It watches descendant URIs too and is unregistered in onDestroy.
		msgObserver = new MsgObserver(handler);
		getContentResolver().registerContentObserver(
				JPushHistoryContentProvider.CONTENT_URI, true, msgObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both are re-read on every resume, so coming back from the login page or the message list
		// updates the button and badge.
		refreshLoginState();
		refreshMsgCount();
	}

	@Override
	protected void initData() {
		super.initData();
		cartManager = new CartManager(activity);
	}

	// 切换登录状态按钮
	private void refreshLoginState() {
		// When logged in, the button reads as logout and the register link is hidden; when logged
		// out, the button reads as login and the link is shown.
		if (PageExtra.isLoggedIn()) {
			loginButton.setText("退出登录");
			loginButton.setBackgroundResource(R.drawable.setting_login_out);
			registerText.setVisibility(View.GONE);
		} else {
			loginButton.setText("登录");
			loginButton.setBackgroundResource(R.drawable.public_btn_blue_orange_selector);
			registerText.setVisibility(View.VISIBLE);
		}

		// The switch image and its tag are both set from the stored preference.
		if (AppPreferences.getInstance().isAutoCollectMistake()) {
			autoCollectToggle.setImageResource(R.drawable.btn_on);
			autoCollectToggle.setTag(true);
		} else {
			autoCollectToggle.setImageResource(R.drawable.btn_off);
			autoCollectToggle.setTag(false);
		}
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.new_setting_content);
	}

	@Override
	protected void initViews() {
		super.initViews();
		faqData = new FaqDao();
		pushDbHelper = new PushDbHelper(activity);

		titleBar = findViewById(R.id.titlebarTextView);
		backButton = (ImageView) titleBar.findViewById(R.id.head_left);
		titleText = (TextView) titleBar.findViewById(R.id.head_title);

		autoCollectToggle = (ImageView) findViewById(R.id.is_auto_collect_misq);
		autoCollectRow = (RelativeLayout) findViewById(R.id.is_auto_collect_misq_rl);

		msgRow = (RelativeLayout) findViewById(R.id.msg_rl);
		msgCountText = (TextView) findViewById(R.id.msg_count);
		feedbackText = (TextView) findViewById(R.id.feedback_rl);
		aboutText = (TextView) findViewById(R.id.about_app_rl);

		checkUpdateText = (TextView) findViewById(R.id.check_update_rl);
		clearCacheText = (TextView) findViewById(R.id.setting_clear);
		debugModeText = (TextView) findViewById(R.id.tv_open_debug);
		uploadLogText = (TextView) findViewById(R.id.tv_upload_log);

		// The label and the upload-log row reflect LogHelper.enabled at creation; the upload row
		// is visible only when debugging is on.
		if (LogHelper.enabled) {
			debugModeText.setText("已开启调试模式");
			uploadLogText.setVisibility(View.VISIBLE);
		} else {
			debugModeText.setText("已关闭调试模式");
			uploadLogText.setVisibility(View.GONE);
		}

		loginButton = (Button) findViewById(R.id.login_state);
		registerText = (TextView) findViewById(R.id.register_account);

		titleText.setText("设置");

		privacyText = (TextView) findViewById(R.id.tv_ys);
		userAgreementText = (TextView) findViewById(R.id.tv_qx);

	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backButton.setOnClickListener(this);
		msgRow.setOnClickListener(this);
		feedbackText.setOnClickListener(this);
		aboutText.setOnClickListener(this);
		checkUpdateText.setOnClickListener(this);
		autoCollectToggle.setOnClickListener(this);
		autoCollectRow.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registerText.setOnClickListener(this);
		uploadLogText.setOnClickListener(this);
		debugModeText.setOnClickListener(this);
		clearCacheText.setOnClickListener(this);
		privacyText.setOnClickListener(this);
		userAgreementText.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.msg_rl:
			openMsg();
			break;
		case R.id.is_auto_collect_misq:
		case R.id.is_auto_collect_misq_rl:
			// Tapping the switch or its row flips the same state, updating the image, the tag and
			// the stored preference together.
			if ((Boolean) autoCollectToggle.getTag()) {
				autoCollectToggle.setImageResource(R.drawable.btn_off);
				autoCollectToggle.setTag(false);
				AppPreferences.getInstance().setAutoCollectMistake(false);
			} else {
				autoCollectToggle.setImageResource(R.drawable.btn_on);
				autoCollectToggle.setTag(true);
				AppPreferences.getInstance().setAutoCollectMistake(true);
			}
			break;
		case R.id.feedback_rl:
			openFeedback();
			break;
		case R.id.about_app_rl:
			openAbout();
			break;
		case R.id.tv_ys: {// 隐私政策
			Intent intent = new Intent(activity, WebActivity.class);
			// The page URL is read from the app config properties under "MED_YS" ("MED_QX" for the
			// other link), and both pages use the book title constant as their title.
			intent.putExtra("Url", AppConfig.getInstance().getProperties().getProperty("MED_YS"));
			intent.putExtra("Title", AppConstants.bookTitle);
			startActivity(intent);
			break;
		}
		case R.id.tv_qx: {
			Intent intent = new Intent(activity, WebActivity.class);
			intent.putExtra("Url", AppConfig.getInstance().getProperties().getProperty("MED_QX"));
			intent.putExtra("Title", AppConstants.bookTitle);
			startActivity(intent);
			break;
		}
		case R.id.check_update_rl:
			// Taps arriving within 1500 ms of the previous one are ignored, so one press starts
			// only one update check.
			if (!ClickGuard.isFastClick(1500)) {
				checkUpdate();
			}
			break;
		case R.id.setting_clear:
			showClearCacheDialog();// 获取清除缓存框
			break;
		case R.id.tv_open_debug:
			toggleDebugMode();
			break;
		case R.id.tv_upload_log:
			LogHelper.shareLogFile(activity);
			break;
		case R.id.login_state:
			// The same button opens the logout dialog when logged in and the login page otherwise.
			if (PageExtra.isLoggedIn()) {
				showLogoutDialog();// 获取退出登录框
			} else {
				startActivity(new Intent(activity, LoginActivity.class));//登录页面
			}
			break;
		case R.id.register_account:
			startActivity(new Intent(activity, RegisterActivity.class));//注册页面
			break;
		case R.id.head_left:
			finish();
			break;
		}
	}

	@Override
	protected void loadData() {
		super.loadData();
	}

	private void openMsg() {
		startActivity(new Intent(activity, MsgActivity.class));
		activity.overridePendingTransition(R.anim.activity_right_out, R.anim.activity_anim);
	}

	private void showClearCacheDialog() {
		final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
		confirmDialog.show();
		ConfirmDialog.ConfirmDialogViews cdv = confirmDialog.getViews();
		cdv.title.setText("请确认");
		cdv.message.setText(Html.fromHtml("<font color='#FF0000'>！！！警告！！！</font><br>此操作将永久删除该应用的所有本地数据，包括已下载的"
				+ "书籍，缓存数据等，慎用此功能！按确定删除。"));
		cdv.cancelButton.setText("取消");
		cdv.confirmButton.setText("确定");
		cdv.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming closes the dialog and shows a progress dialog that cannot be
				// cancelled. The deletion then runs on a new thread so that the UI thread is not
				// blocked.
				confirmDialog.cancel();
				final ProgressDialog progressDialog = DialogUtil.createProgressDialog(activity, "清理中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
				new Thread() {
					public void run() {
						// Order: local files first, then the API cache, then the restart is
						// scheduled 1000 ms later on the handler, so the result toast can appear
						// first.
						clearLocalData();
						// 清除缓存
						clearAppCache();
						handler.postDelayed(restartRunnable, 1000);
						progressDialog.cancel();
					};

				}.start();
			}
		});
	}

	private void clearLocalData() {
		try {
			// 删除私有目录数据库
			FileUtils.delete("/data/data/" + getPackageName());
			LogHelper.info(tag, "删除私有目录数据库");
			// 删除存储卡目录
			FileUtils.delete(DeviceUtils.getSdCardPath()
					+ File.separator
					+ AppConfig.getInstance().getProperties()
							.getProperty("basepath"));
			LogHelper.info(tag, "删除存储卡目录");
		} catch (Exception e) {
			LogHelper.error(tag, e.getMessage());
		}
	}

	/**
	 * 清除缓存
	 */
	public void clearAppCache() {
		try {
			// The cache is initialised before it is cleared. Success sends 100 and failure sends
			// 101; both toasts announce the restart.
			ApiCache.init(this);
			ApiCache.clearCache();
			handler.sendEmptyMessage(100);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(101);
		}
	}

	/**
	 * Created on the main thread, so the toasts, the badge refresh and the delayed restart all run
	 * on the UI thread, even when posted from the cleanup thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				Toast.makeText(activity, "清除数据成功,程序将自动重启，请稍候", Toast.LENGTH_SHORT)
						.show();
				break;
			case 101:
				Toast.makeText(activity, "缓存清除失败,程序将自动重启，请稍候",
						Toast.LENGTH_SHORT).show();
				break;
			case MsgObserver.MSG_CHANGED:
				refreshMsgCount();
				break;
			}

		};
	};
	private Runnable restartRunnable = new Runnable() {
		@Override
		public void run() {
			((ModelApplication) ModelApplication.getInstance()).finishAllActivities();
			restartApp();
			DeviceUtils.exitApp(activity);
		}
	};

	private void restartApp() {
		Intent i = activity.getPackageManager().getLaunchIntentForPackage(
				DeviceInfo.getAppPackageName(activity));
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private void openFeedback() {
		startActivity(new Intent(activity, FeedbackActivity.class));
		activity.overridePendingTransition(R.anim.activity_right_out, R.anim.activity_anim);
	}

	private void openAbout() {
		startActivity(new Intent(activity, AboutActivity.class));
		activity.overridePendingTransition(R.anim.activity_right_out, R.anim.activity_anim);
	}

	private void checkUpdate() {
		// Without a network it only shows a toast; otherwise it runs a new checker labelled
		// "SETTING".
		if (!NetworkUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "请联网后再试!", Toast.LENGTH_SHORT).show();
		} else {
			new UpdateChecker(activity, "SETTING").check();
		}
	}

	/**
	 * 显示退出提示框,YES按钮回调到退出事件
	 */
	protected void showLogoutDialog() {
		// Only onConfirm acts, logging out through DeviceUtils; dismissing or cancelling the
		// dialog does nothing.
		ExamBaseDialogFragment baseDialogFragment = new ExamBaseDialogFragment();
		baseDialogFragment.setTitle("退出提示", 0);
		baseDialogFragment.setMessage("您真的要注销吗？", 0);
		baseDialogFragment.setConfirmText("确定", 0);
		baseDialogFragment.setCancelText("取消", 0);
		baseDialogFragment.setCallback(new ExamBaseDialogFragment.DialogCallback() {

			@Override
			public void onDismiss() {

			}

			@Override
			public void onConfirm() {
				DeviceUtils.logout(activity);
			}

			@Override
			public void onCancel() {

			}
		});
		baseDialogFragment.show(getSupportFragmentManager(), "cancelLoginDialog");
	}

	private void refreshMsgCount() {
		// The badge shows only a positive count; for example, 3 unread messages show "3", and 0
		// hides the badge.
		int unreadCount = PushManager.getUnreadCount(activity);
		if (unreadCount > 0) {
			msgCountText.setVisibility(View.VISIBLE);
			msgCountText.setText(String.valueOf(unreadCount));
		} else {
			msgCountText.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// The observer is unregistered before super.onDestroy so it stops posting to this
		// activity's handler.
		if (msgObserver != null) {
			getContentResolver().unregisterContentObserver(msgObserver);
		}

		super.onDestroy();
	}

	/**
	 * 切换调试模式
	 */
	public void toggleDebugMode() {
		// The labels are chosen from the value before the flip; then the flag is inverted and the
		// new value is saved as the debug-mode preference.
		if (LogHelper.enabled) {
			debugModeText.setText("已关闭调试模式");
			uploadLogText.setVisibility(View.GONE);
		} else {
			debugModeText.setText("已启用调试模式");
			uploadLogText.setVisibility(View.VISIBLE);
		}
		LogHelper.enabled = !LogHelper.enabled;
		AppPreferences.getInstance().setDebugMode(LogHelper.enabled);
		LogHelper.debug(tag, " logger.isdebug" + LogHelper.enabled);
	}

}
