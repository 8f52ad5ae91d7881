/*
 * Builds the bookshelf's side menu, which holds a login header, a push-message badge, up to three
 * recommended-app slots and rows that open other screens. onCreate builds the services from the
 * context. onCreateView inflates the layout once and caches it, then finds the views, fills the
 * app slots and registers this fragment as the one click listener. onResume refreshes the login
 * header and push badge on every return, and onClick routes each tap by view id. Logout goes
 * through a confirmation dialog that clears the account and FAQ data and then reopens
 * BookshelfActivity.
 */
package com.obdera.med.ebook.shelf.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.frame.download.IErrorListener;
import com.obdera.frame.download.ISuccessListener;
import com.obdera.frame.update.Updater;
import com.obdera.lib.utils.NetUtil;
import com.obdera.lib.utils.StringUtil;
import com.obdera.med.ebook.R;
import com.obdera.med.ebook.app.entity.AppRecommandInstaller;
import com.obdera.med.ebook.app.entity.MoreAppInfo;
import com.obdera.med.ebook.app.entity.PageExtra;
import com.obdera.med.ebook.app.service.MoreAppService;
import com.obdera.med.ebook.app.ui.AboutActivity;
import com.obdera.med.ebook.app.ui.AlreadyBuyBooksActivity;
import com.obdera.med.ebook.app.ui.FeedbackActivity;
import com.obdera.med.ebook.app.ui.LoginActivity;
import com.obdera.med.ebook.app.ui.ModelApplication;
import com.obdera.med.ebook.app.ui.RegisterActivity;
import com.obdera.med.ebook.app.ui.SettingMoreAppActivity;
import com.obdera.med.ebook.exam.ui.ExamCollectActivity;
import com.obdera.med.ebook.faq.config.FaqPreference;
import com.obdera.med.ebook.faq.service.FaqService;
import com.obdera.med.ebook.faq.ui.FaqListActivity;
import com.obdera.med.ebook.push.service.MsgService;
import com.obdera.med.ebook.push.ui.PushMessageActivity;
import com.obdera.med.ebook.read.entity.ReadDBHelper;
import com.obdera.med.ebook.shelf.service.BookshelfService;
import com.obdera.med.ebook.shopping.util.LoadImageAsyncTask;

import java.util.List;

/**
 * 书架左侧菜单栏
 * 
 */
@SuppressLint("ValidFragment")
public class BookShelfLeftFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * Set by the two-argument constructor or, when that left it null, by onCreate. The
	 * screen-opening methods and updateCheck cast it to Activity, so it must be one.
	 */
	private Context context;
	private ModelApplication model;
	/**
	 * Cached root view; onCreateView inflates and wires views only while this is null, so a later
	 * call returns the same view without rebuilding it.
	 */
	private View mView;
	private LinearLayout ll_managebook, ll_examcollect, ll_feedback, ll_about,
			ll_update;
	private Button login_btn, register_btn, cancel_btn;
	private TextView head_title;
	private MoreAppService appService;

	private LinearLayout ll_push;
	private TextView push_image;
	private TextView faq_answer_number;

	private LinearLayout more_app;
	/**
	 * Each slot row carries its MoreAppInfo as its view tag, set in initAppmore and read back by
	 * the matching appNClickListener.
	 */
	private LinearLayout app1, app2, app3;
	private ImageView app_image1, app_image2, app_image3;
	private TextView app_text1, app_text2, app_text3;
	/**
	 * One installer is shared by all three slots; each click first sets the item and then
	 * installs, so the item set last is the one used.
	 */
	private AppRecommandInstaller installer;
	private MsgService msgService;
	private FaqService faqService;

	/**
	 * The services built in onCreate take this context; an instance made with the empty
	 * constructor (as the system recreates it) takes its activity in onCreate.
	 */
	public BookShelfLeftFragment(Context context, ModelApplication model) {
		this.context = context;
		this.model = model;
	}

	public BookShelfLeftFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the fragment was created through the empty constructor, as the system does on
		// recreation, so the hosting activity is used instead.
		if (context == null) {
			context = getActivity();
		}
		// These services must exist before onCreateView, because initAppmore reads appService
		// while the view is first built.
		appService = new MoreAppService(context);
		installer = new AppRecommandInstaller(context);
		msgService = new MsgService(context);
		faqService = new FaqService(context);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater
					.inflate(R.layout.setting_layout, container, false);
			// initView must run first, since initAppmore writes into the slot views and
			// setOnClickListener attaches to the views it finds.
			initView();
			initValidata();
			setOnClickListener();
		}
		return mView;
	}

	/**
	 * Runs on every resume, so the header and badge reflect changes made in the login, register or
	 * message screens after the user comes back.
	 */
	@Override
	public void onResume() {
		// 设置界面状态显示
		setupView();
		// 显示推送消息

		pushImage();

		super.onResume();
	}

	public void setupView() {

		// Logged in shows the user name with only the cancel button; otherwise the settings title
		// shows with login and register buttons.
		if (PageExtra.isLoggedIn()) {
			Logged(PageExtra.getUserName());
		} else {
			notLogin();
		}
	}

	private void pushImage() {
		// The count comes from the message service; for example 3 gives a visible badge reading
		// "3", and 0 or less hides it.
		int pushNum = msgService.selectPushMsgsCount();
		if (pushNum > 0) {
			pushShowImage(pushNum);
		} else {
			pushGoneImage();
		}
	}

	public void setOnClickListener() {
		ll_managebook.setOnClickListener(this);
		ll_examcollect.setOnClickListener(this);
		ll_feedback.setOnClickListener(this);
		ll_about.setOnClickListener(this);
		ll_update.setOnClickListener(this);
		login_btn.setOnClickListener(this);
		register_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		ll_push.setOnClickListener(this);
		more_app.setOnClickListener(this);
		app1.setOnClickListener(this);
		app2.setOnClickListener(this);
		app3.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Views not registered in setOnClickListener never reach here; any other id falls to the
		// empty default.
		switch (v.getId()) {
		case R.id.cancel_btn:
			cancelLogin();
			break;
		case R.id.ll_managebook:// 管理书籍
			// Logged-out users are sent to login with AlreadyBuyBooksActivity as the class extra
			// and this fragment's name as the tag, while the plain login button passes null and an
			// empty tag.
			if (PageExtra.isLoggedIn()) {
				manageBookAct();
			}
			else {
				loginAct(AlreadyBuyBooksActivity.class,
						"BookShelfLeftFragment");
			}

			break;
		case R.id.ll_examcollect:// 考试收藏
			examCollectAct();
			break;
		case R.id.ll_feedback:// 意见反馈
			feedBackAct();
			break;
		case R.id.ll_about:// 关于
			aboutAct();
			break;
		case R.id.ll_update:
			updateCheck();
			break;
		case R.id.ll_push:
			PushmesageAct();
			break;
		case R.id.more_app:
			MoreAppsAct();
			break;
		case R.id.app1:
			app1ClickListener();
			break;
		case R.id.app2:
			app2ClickListener();
			break;
		case R.id.app3:
			app3ClickListener();
			break;
		case R.id.login_btn:
			loginAct(null, "");
			break;
		case R.id.register_btn:
			registerAct();
			break;
		default:
			break;
		}
	}

	private void initValidata() {
		initAppmore();
	}

	private void initView() {
		ll_managebook = (LinearLayout) mView.findViewById(R.id.ll_managebook);
		ll_examcollect = (LinearLayout) mView.findViewById(R.id.ll_examcollect);
		ll_feedback = (LinearLayout) mView.findViewById(R.id.ll_feedback);
		ll_about = (LinearLayout) mView.findViewById(R.id.ll_about);
		ll_update = (LinearLayout) mView.findViewById(R.id.ll_update);
		login_btn = (Button) mView.findViewById(R.id.login_btn);
		register_btn = (Button) mView.findViewById(R.id.register_btn);
		cancel_btn = (Button) mView.findViewById(R.id.cancel_btn);
		head_title = (TextView) mView.findViewById(R.id.head_title);
		ll_push = (LinearLayout) mView.findViewById(R.id.ll_push);
		push_image = (TextView) mView.findViewById(R.id.push_image);
		faq_answer_number = (TextView) mView.findViewById(R.id.faq_number);
		more_app = (LinearLayout) mView.findViewById(R.id.more_app);
		app1 = (LinearLayout) mView.findViewById(R.id.app1);
		app2 = (LinearLayout) mView.findViewById(R.id.app2);
		app3 = (LinearLayout) mView.findViewById(R.id.app3);
		app_text1 = (TextView) mView.findViewById(R.id.app_text1);
		app_text2 = (TextView) mView.findViewById(R.id.app_text2);
		app_text3 = (TextView) mView.findViewById(R.id.app_text3);
		app_image1 = (ImageView) mView.findViewById(R.id.app_image1);
		app_image2 = (ImageView) mView.findViewById(R.id.app_image2);
		app_image3 = (ImageView) mView.findViewById(R.id.app_image3);
	}

	/**
	 * With stored apps, list index i fills slot i+1, so a two-item list fills slots one and two
	 * and leaves slot three as the layout set it. A null entry hides its slot. Without stored
	 * apps, two built-in entries with bundled names and icons fill slots one and two, and slot
	 * three is left unchanged.
	 */
	private void initAppmore() {
		if (appService.hasApp()) {
			List<MoreAppInfo> list = appService.selectThree();
			// A null or empty list changes no slot, so all three keep their layout state and carry
			// no tag.
			if (list != null && list.size() > 0) {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					switch (i) {
					case 0:
						if (list.get(0) != null) {
							app1.setVisibility(View.VISIBLE);
							app1.setTag(list.get(0));
							putImage(list.get(0).getAppUrl(), app_image1);
							// The recommended name is used unless it is empty or the literal text
							// "null"; otherwise the plain app name is shown, trimmed in both
							// cases.
							if (!StringUtil.isEmpty(list.get(0)
									.getAppNameRecommend())
									&& !"null".equals(list.get(0)
											.getAppNameRecommend())) {
								app_text1.setText(list.get(0)
										.getAppNameRecommend().trim());
							} else {
								app_text1.setText(list.get(0).getAppName()
										.trim());
							}
						} else {
							app1.setVisibility(View.GONE);
						}
						break;
					case 1:
						if (list.get(1) != null) {
							app2.setVisibility(View.VISIBLE);
							app2.setTag(list.get(1));
							putImage(list.get(1).getAppUrl(), app_image2);
							if (!StringUtil.isEmpty(list.get(1)
									.getAppNameRecommend())
									&& !"null".equals(list.get(1)
											.getAppNameRecommend())) {
								app_text2.setText(list.get(1)
										.getAppNameRecommend().trim());
							} else {
								app_text2.setText(list.get(1).getAppName()
										.trim());
							}
						} else {
							app2.setVisibility(View.GONE);
						}
						break;
					case 2:
						if (list.get(2) != null) {
							app3.setVisibility(View.VISIBLE);
							app3.setTag(list.get(2));
							putImage(list.get(2).getAppUrl(), app_image3);
							if (!StringUtil.isEmpty(list.get(2)
									.getAppNameRecommend())
									&& !"null".equals(list.get(2)
											.getAppNameRecommend())) {
								app_text3.setText(list.get(2)
										.getAppNameRecommend().trim());
							} else {
								app_text3.setText(list.get(2).getAppName()
										.trim());
							}
						} else {
							app3.setVisibility(View.GONE);
						}
						break;
					}
				}
			}
		} else {
			// These fallback entries carry only a download link and package name, which is what
			// the installer gets when a fallback slot is tapped.
			MoreAppInfo itme1 = new MoreAppInfo();
			itme1.setDownloadlink("http://recommend-one.example/android/app.apk");
			itme1.setPackageName("com.obdera.med.phone");
			app_text1.setText(R.string.app_name1);
			app_image1.setBackgroundResource(R.drawable.recommend_app1);
			app1.setTag(itme1);
			app1.setVisibility(View.VISIBLE);

			MoreAppInfo itme2 = new MoreAppInfo();
			itme2.setDownloadlink("http://recommend-two.example/android/app.apk");
			itme2.setPackageName("com.obdera.med.safe");
			app_text2.setText(R.string.app_name2);
			app_image2.setBackgroundResource(R.drawable.recommend_app2);
			app2.setTag(itme2);
			app2.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Loads the icon from the given address on a background task. beforeImageLoad shows a bundled
	 * placeholder, and onImageLoaded replaces it only with a non-null bitmap, so a failed load
	 * keeps the placeholder.
	 */
	private void putImage(String url, final ImageView imageview) {
		LoadImageAsyncTask loadasyntask = new LoadImageAsyncTask(
				new LoadImageAsyncTask.LoadImageAsynTaskCallBack() {
					@Override
					public void onImageLoaded(Bitmap bitmap) {
						if (bitmap != null) {
							imageview.setImageBitmap(bitmap);
						}
					}

					@Override
					public void beforeImageLoad() {
						imageview.setImageResource(R.drawable.recommend_app2);
					}
				});
		// The url is the task's only parameter.
		loadasyntask.execute(new String[] { url });
	}

	/**
	 * 已登录
	 */
	public void Logged(String name) {
		// Shows the user name in place of the settings title and leaves only the cancel button
		// visible.
		head_title.setText(name);
		cancel_btn.setVisibility(View.VISIBLE);
		login_btn.setVisibility(View.GONE);
		register_btn.setVisibility(View.GONE);
	}

	/**
	 * 未登陆
	 */

	public void notLogin() {
		// Restores the settings title and the login and register buttons that Logged hides.
		head_title.setText(R.string.setting);
		login_btn.setVisibility(View.VISIBLE);
		register_btn.setVisibility(View.VISIBLE);
		cancel_btn.setVisibility(View.GONE);
	}

	public void app1ClickListener() {
		// The tag is whatever initAppmore stored for this slot.
		MoreAppInfo item1 = (MoreAppInfo) app1.getTag();
		installer.setItem(item1);
		installer.installerApp();
	}

	public void app2ClickListener() {
		MoreAppInfo item2 = (MoreAppInfo) app2.getTag();
		installer.setItem(item2);
		installer.installerApp();
	}

	public void app3ClickListener() {
		MoreAppInfo item3 = (MoreAppInfo) app3.getTag();
		installer.setItem(item3);
		installer.installerApp();
	}

	public void pushShowImage(int pushNum) {
		// The badge shows the raw count as text and is made visible only together with setting it.
		push_image.setText(new StringBuilder(String.valueOf(pushNum))
				.toString());
		push_image.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the FAQ answer badge when logged out. Otherwise it reads the stored answer count
	 * string under "faq_all_answer_count" and shows it only when greater than zero.
	 * Integer.parseInt throws if that stored string is not a number.
	 */
	public void showImageFaq() {

		if (!PageExtra.isLoggedIn()) {
			faq_answer_number.setVisibility(View.GONE);
		} else {
			String spCount = FaqPreference.readAnswerCountBook(
					context.getApplicationContext(),
					"faq_all_answer_count");
			int spCountI = Integer.parseInt(spCount);
			if (spCountI > 0) {
				faq_answer_number.setText(String.valueOf(spCountI));
				faq_answer_number.setVisibility(View.VISIBLE);
			} else {
				faq_answer_number.setVisibility(View.GONE);
			}
		}

	}

	public void pushGoneImage() {
		push_image.setVisibility(View.GONE);
	}

	public void cancelShelf() {
		// Updates the shelf records for the current account id, so it has to run while that id is
		// still set.
		BookshelfService service = new BookshelfService(context);
		service.updateBookShelfCancel(PageExtra.getAccountId());
	}

	/**
	 * 管理书籍的activity
	 */
	private void manageBookAct() {
		// The transition override runs after startActivity so it applies to the screen just
		// started; each screen-opening method below repeats this pattern.
		Intent intent = new Intent(context, AlreadyBuyBooksActivity.class);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_right_out,R.anim.activity_anim);
	}

	/**
	 * 考试收藏的activity
	 */
	private void examCollectAct() {
		Intent intent = new Intent(context, ExamCollectActivity.class);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_right_out,R.anim.activity_anim);
	}

	/**
	 * 意见反馈的activity
	 */
	private void feedBackAct() {
		Intent intent = new Intent(context, FeedbackActivity.class);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_right_out,R.anim.activity_anim);
	}

	/**
	 * 关于的activity
	 */
	private void aboutAct() {
		Intent intent = new Intent(context, AboutActivity.class);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_right_out,R.anim.activity_anim);
	}

	/**
	 * 登录界面
	 */
	private void loginAct(Class class1, String tag) {
		// LoginActivity receives the tag under "activityTag" and the class under "classStr"; from
		// the menu row the class is AlreadyBuyBooksActivity, from the login button it is null.
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("activityTag", tag);
		intent.putExtra("classStr", class1);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_right_out,R.anim.activity_anim);
	}

	/**
	 * 注册界面
	 */
	private void registerAct() {
		Intent intent = new Intent(context, RegisterActivity.class);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_right_out,R.anim.activity_anim);
	}

	/**
	 * 推送消息界面
	 */
	private void PushmesageAct() {
		Intent intent = new Intent(context, PushMessageActivity.class);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_right_out,R.anim.activity_anim);
	}

	/**
	 * 更多apps
	 */
	private void MoreAppsAct() {
		Intent intent = new Intent(context, SettingMoreAppActivity.class);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_right_out,R.anim.activity_anim);
	}

	/**
	 * 检查更新
	 */
	private void updateCheck() {
		// Without a network the user gets a short toast and no Updater is built.
		boolean isNetConnect = NetUtil.detectAvailable(context);
		if (!isNetConnect) {
			Toast.makeText(context, "请联网后再试!", Toast.LENGTH_SHORT).show();
		} else {

			// The false flag is passed through to Updater as is. Both listeners below are empty,
			// so this fragment takes no action on the check's result.
			Updater updater = new Updater((Activity) context, false);
			updater.setOnSucess(new ISuccessListener() {
				@Override
				public void onSucess(String... result) {
				}
			});

			updater.setOnError(new IErrorListener() {
				@Override
				public void onError(String msg) {
				}
			});
			updater.checkUpdate();

		}

	}

	/*
	 * 取消用户登录
	 */
	protected void cancelLogin() {

		// Asks for confirmation first, because logout clears local data; the negative button has
		// no listener and only dismisses the dialog.
		new AlertDialog.Builder(
				new ContextThemeWrapper(context,
						android.R.style.Theme_Holo_Light_Dialog))
				.setTitle("退出提示").setMessage("注销后本地数据会被清空，是否继续？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancelShelf reads PageExtra.getAccountId(), so it must come before the uid is
						// reset below.
						cancelShelf();
						// After the shelf update, the session fields are reset so
						// PageExtra.isLoggedIn() is false and setupView shows the logged-out
						// header.
						PageExtra.setLogin(false);
						PageExtra.setSid("");
						PageExtra.setUid("");
						PageExtra.setUserName("");
						// FAQ data is cleared in three places: the preferences, the question table
						// through faqService, and the FAQ records held by ReadDBHelper.
						FaqPreference.clearFaqPre(context
								.getApplicationContext());
						faqService.deleteAllFaq();// 删除 提问vo表
						ReadDBHelper readDBHelper = new ReadDBHelper();
						readDBHelper.DeleteFaqAll();
						// BookshelfActivity is started with quitLogin set to true; unlike the
						// other screens, no transition override is applied here.
						Intent it = new Intent();
						it.putExtra("quitLogin", true);
						it.setClass(context, BookshelfActivity.class);
						startActivity(it);

					}
				}).setNegativeButton("取消", null).show();

	}

	/**
	 * 问答
	 */
	protected void faqListAct() {
		// Opens the FAQ list with the same slide transition as the other menu screens; no click
		// case in onClick calls this method.
		Intent intent = new Intent(context, FaqListActivity.class);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_right_out,R.anim.activity_anim);
	}

}
