/*
 * Drives the bookshelf screen's side menu. It shows the signed-in user's name and avatar, an
 * unread-push dot and an answered-question badge, and sends menu taps either to
 * MainActivity.onNavigate or to the login screen when the action needs an account. Changing the
 * avatar runs as a chain: the photo dialog starts the camera (request 0) or the gallery picker
 * (request 1), and both results go to CropAct (request 8). The cropped bitmap is cached and
 * uploaded by RemoteQueryTask, and the returned URL goes out in a signed request from
 * buildSignedAvatarUrl. currentBitmap is shared by every path and is the image restored when a
 * download or upload fails.
 */
package com.obdera.chinaacc.ebook.shelf.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.CropAct;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.app.util.ImageCacheHelper;
import com.obdera.chinaacc.ebook.app.util.PhotoDialog;
import com.obdera.chinaacc.ebook.app.util.StatisticsUtil;
import com.obdera.chinaacc.ebook.faq.store.FaqStore;
import com.obdera.chinaacc.ebook.jpush.JPushHistoryContentProvider;
import com.obdera.chinaacc.ebook.jpush.manager.PushManager;
import com.obdera.chinaacc.ebook.permison.PermissionRequester;
import com.obdera.chinaacc.ebook.permison.callback.PermissionCallback;
import com.obdera.chinaacc.ebook.shelf.request.CodeStringRequest;
import com.obdera.chinaacc.ebook.shelf.request.RemoteQueryTask;
import com.obdera.chinaacc.ebook.shopping.ui.BookCardValidateActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.jpush.ui.MsgObserver;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.widget.ToastUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The lint suppression allows the constructor that takes arguments. When the system recreates the
 * fragment it uses the empty constructor, and onActivityCreated then fills context and
 * mainActivity from the host activity.
 */
@SuppressLint("ValidFragment")
public class BookShelfLeftFragment extends Fragment implements View.OnClickListener {
	/**
	 * Image currently shown in the avatar view, and the fallback re-shown after a failed download
	 * or upload; initViews starts it as notLoginBitmap.
	 */
	private Bitmap currentBitmap;
	PhotoDialog photoDialog;
	private Context context;
	private MainActivity mainActivity;
	/**
	 * Bitmap from the latest crop result. uploadListener copies it into currentBitmap only after
	 * the server answers "1".
	 */
	private Bitmap cropBitmap;
	boolean pendingUpload = false;
	String TAG = "BookShelfLeftFragment";

	private TextView userInfoView;
	private Bitmap notLoginBitmap;
	private ImageView notLoginIcon;
	private ImageView settingButton;
	private ImageView messageDot;
	private TextView myBookshelfView;
	private TextView myExamView;
	private RelativeLayout faqLayout;
	private TextView myBookView;
	private TextView myFaqView;
	private RelativeLayout moreAppLayout;
	private ImageView bookCardVerifyIcon;
	private TextView recommendAppView1;
	private TextView recommendAppView2;
	private TextView recommendAppView3;
	private RelativeLayout faqContainer;
	private TextView faqAnswerCountView;
	private View faqLine;
	private CircleImageView userPhotoView;
	/**
	 * Capture target for the camera, named after the account id inside the image-loader cache
	 * directory. It is deleted before each new capture and again when the crop returns.
	 */
	File photoFile = null;

	/**
	 * takePhoto runs only after PermissionRequester reports these permissions granted.
	 */
	private final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

	public BookShelfLeftFragment() {

	}

	/**
	 * The context is cast to MainActivity, so anything else causes a ClassCastException here; the
	 * app argument is not kept.
	 */
	public BookShelfLeftFragment(Context context, ModelApplication app) {
		this.context = context;
		this.mainActivity = (MainActivity) context;
	}

	@Override
	public void onClick(View v) {
		// Cases that need an account pass startLoginActivity the same number they give onNavigate
		// when logged in, for example 102 for exams and 3 for questions.
		switch (v.getId()) {
		case R.id.setting_set:
			startActivity(new Intent(context, NewSettingAct.class));
			break;
		// Tapping the name text or the photo opens the photo dialog when logged in; otherwise it
		// opens login with target 1.
		case R.id.setting_user_info:
		case R.id.user_photo:
			if (PageExtra.isLoggedIn()) {
				showPhotoDialog();
			} else {
				startLoginActivity(1,"BookShelfLeftFragment");
			}
			break;
		case R.id.setting_my_bookshelf:
			// 我的书架
			mainActivity.onNavigate(1);
			break;
		case R.id.setting_my_exam: {
			// 我的考试
			StatisticsUtil.onEventZCCD_WDXT(context);
			if (PageExtra.isLoggedIn()) {
				mainActivity.onNavigate(102);
			} else {
				startLoginActivity(102,"BookShelfLeftFragment");
			}
		}
			break;
		case R.id.setting_my_faq_rl: {
			// 我的提问
			StatisticsUtil.onEventZCCD_TW(context);
			if (PageExtra.isLoggedIn()) {
				mainActivity.onNavigate(3);
			} else {
				startLoginActivity(3,"BookShelfLeftFragment");
			}

		}
			break;
		case R.id.setting_my_book: {
			// YGTS
			StatisticsUtil.onEventZCCD_YGTS(context);
			if (PageExtra.isLoggedIn()) {
				mainActivity.onNavigate(4);
			} else {
				startLoginActivity(4,"BookShelfLeftFragment");
			}

		}
			break;
		case R.id.setting_more_app_rl: {
			// 更多应用
			StatisticsUtil.onEventZCCD_RMYY(context);
			mainActivity.onNavigate(5);
		}
			break;
		case R.id.setting_bookcard_verify:

			// 书卡验证
			StatisticsUtil.onEventZCCD_TSK(context);
			startActivity(new Intent(context, BookCardValidateActivity.class));
			break;
		case R.id.cancel:
			// 取消
			dismissPhotoDialog();
			break;
		// On denial nothing runs, so the photo dialog stays open for another choice.
		case R.id.take_photo:
			PermissionRequester.request((Activity) context, new PermissionCallback() {
				@Override
				public void onGranted() {
					takePhoto();
				}

				@Override
				public void onDenied() {

				}
			}, context.getResources().getString(R.string.permission_camera_title),
					context.getResources().getString(R.string.permission_camera_content), cameraPermissions);

			break;

		case R.id.take_img:
			// 从相册中选取
			pickImage();
			break;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.debug(TAG, "onCreate");
		disableFileUriExposure();

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void disableFileUriExposure() {
		// Replaces the VM policy with an empty one so that file:// URIs can be handed to other apps
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
	}

	@Override
	public void onStart() {
		super.onStart();
		LogHelper.debug(TAG, "onStart");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogHelper.debug(TAG, "onActivityCreated");

		// When the no-argument constructor was used, for example after the system restores the
		// fragment, both fields are still null here and are taken from the host activity.
		if (context == null) {
			context = getActivity();
		}
		if (mainActivity == null) {
			mainActivity = (MainActivity) getActivity();
		}
		// initViews must come before setClickListeners, because the listeners are set on the views
		// it looks up from contentView.
		initViews();

		setClickListeners();

		// The observer is registered for the push history URI and its descendants (true). On
		// change it messages the handler, which re-evaluates the unread dot.
		historyObserver = new MsgObserver(handler);
		getActivity().getContentResolver().registerContentObserver(
				JPushHistoryContentProvider.CONTENT_URI, true, historyObserver);
	}

	/**
	 * The dot is visible for any unread count above zero: 3 unread shows it, 0 hides it.
	 */
	private void updateMessageDot() {
		if (PushManager.getUnreadCount(context) > 0) {
			messageDot.setVisibility(View.VISIBLE);
		} else {
			messageDot.setVisibility(View.GONE);
		}
	}

	private View contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogHelper.debug(TAG, "onCreateView");
		// Kept so initViews, which runs later in onActivityCreated, can find child views after
		// this method returns.
		contentView = inflater.inflate(R.layout.new_setting_layout, container, false);
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Name and avatar, answer badge and unread dot are re-read on every resume, so changes
		// made on other screens such as login show up on return.
		refreshUserInfo();
		updateFaqCount();
		updateMessageDot();
	}

	public void setUserInfoText(String text) {
		userInfoView.setText(text);
	}

	public void setClickListeners() {
		userInfoView.setOnClickListener(this);
		userPhotoView.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		bookCardVerifyIcon.setOnClickListener(this);

		myBookView.setOnClickListener(this);
		myBookshelfView.setOnClickListener(this);
		myExamView.setOnClickListener(this);
		faqLayout.setOnClickListener(this);
		recommendAppView1.setOnClickListener(this);
		recommendAppView2.setOnClickListener(this);
		recommendAppView3.setOnClickListener(this);
		moreAppLayout.setOnClickListener(this);
	}

	LinearLayout rootLayout;

	private void initViews() {
		rootLayout = (LinearLayout) contentView.findViewById(R.id.root_view);

		userInfoView = (TextView) contentView.findViewById(R.id.setting_user_info);
		userPhotoView = (CircleImageView) contentView.findViewById(R.id.user_photo);
		notLoginIcon = (ImageView) contentView.findViewById(R.id.notlogin);
		settingButton = (ImageView)contentView.findViewById(R.id.setting_set);
		messageDot = (ImageView)contentView.findViewById(R.id.setting_has_msg);
		myBookshelfView = (TextView)contentView.findViewById(R.id.setting_my_bookshelf);
		myExamView = (TextView)contentView.findViewById(R.id.setting_my_exam);
		faqLayout = (RelativeLayout)contentView.findViewById(R.id.setting_my_faq_rl);
		myBookView = (TextView)contentView.findViewById(R.id.setting_my_book);
		myFaqView = (TextView)contentView.findViewById(R.id.setting_my_faq);
		bookCardVerifyIcon = (ImageView)contentView.findViewById(R.id.setting_bookcard_verify);
		recommendAppView1=(TextView)contentView.findViewById(R.id.recommand_app_1);
		recommendAppView2=(TextView)contentView.findViewById(R.id.recommand_app_2);
		recommendAppView3=(TextView)contentView.findViewById(R.id.recommand_app_3);
		moreAppLayout = (RelativeLayout)contentView.findViewById(R.id.setting_more_app_rl);

		// This uses the same id as faqLayout, so both fields point to the same question row.
		faqContainer = (RelativeLayout) contentView
				.findViewById(R.id.setting_my_faq_rl);
		faqAnswerCountView = (TextView) contentView.findViewById(R.id.faq_answer_count);
		faqLine = contentView.findViewById(R.id.setting_my_faq_line);
		// Decoded once and reused whenever no user avatar is available.
		notLoginBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.photo_notlogin);
		currentBitmap = notLoginBitmap;
		// The question row, its divider and the book-card icon start hidden, and nothing in this
		// class makes them visible again.
		faqContainer.setVisibility(View.GONE);
		faqLine.setVisibility(View.GONE);
		bookCardVerifyIcon.setVisibility(View.GONE);

	}

	/**
	 * The target number and caller tag go to LoginActivity as the extras target_name and
	 * activityTag. context must be an Activity for the transition call.
	 */
	private void startLoginActivity(int target,String acTag) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("activityTag", acTag);
		intent.putExtra("target_name", target);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_right_out,
				R.anim.activity_anim);
	}

	/**
	 * The dialog is built once and reused. Its three buttons are pointed at onClick on every show,
	 * reaching the take_photo, take_img and cancel cases.
	 */
	private void showPhotoDialog() {
		if (photoDialog == null) {
			photoDialog = new PhotoDialog(context, R.style.takePhotoDialog);
		}
		photoDialog.show();
		photoDialog.takePhotoButton.setOnClickListener(this);
		photoDialog.pickImageButton.setOnClickListener(this);
		photoDialog.cancelButton.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 0 is the camera, 1 the gallery picker and 8 CropAct; codes 0 and 1 both
		// start a request 8. resultCode is never checked.
		switch (requestCode) {
		case 0:
			// 拍照
			if (photoFile != null && photoFile.exists()) {
				Intent intent = new Intent(context, CropAct.class);
				intent.putExtra("path", photoFile.getAbsolutePath());
				intent.putExtra("type", "camera");
				startActivityForResult(intent, 8);
				break;
			}
			return;

		case 1:
			// 从相册选取
			if (data != null) {
				Intent intent = new Intent(context, CropAct.class);
				intent.setData(data.getData());
				intent.putExtra("type", "local");
				startActivityForResult(intent, 8);
			}
			break;
		case 8:
			// 处理裁剪之后的图片
			if (photoFile != null && photoFile.exists()) {
				DeviceUtils.deleteFile(photoFile.getAbsolutePath());
			}
			if (data != null) {
				handleCropResult(data);
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Besides the observer message, this handler also posts the delayed runnables of
	 * refreshUserInfo and selectMenuItem.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// sent by the push history observer when the history changes
			case MsgObserver.MSG_CHANGED:
				updateMessageDot();
				break;
			}
		}
	};
	private MsgObserver historyObserver;

	/**
	 * 更新学生头像
	 */
	private void refreshUserInfo() {
		// 更新 username and userphoto
		handler.postDelayed(new Runnable() {

			// Runs 500 ms after being posted. A cached avatar wins; without one, a stored URL is
			// downloaded; with neither, the default image is shown.
			@Override
			public void run() {
				// 如果已登录，显示用户名和头像
				if (PageExtra.isLoggedIn()) {
					notLoginIcon.setVisibility(View.GONE);
					setUserInfoText(PageExtra.getAccountPsw());

					// Stored in the imageUrl field, which buildSignedAvatarUrl also reads.
					imageUrl = AppPreferences.getInstance().getImageUrl(PageExtra.getAccountId());
					Bitmap bitmap = ImageCacheHelper.getInstance().loadCachedAvatar(PageExtra.getAccountId(), context);
					if (bitmap != null) {
						currentBitmap = bitmap;
						userPhotoView.setImageBitmap(currentBitmap);
					} else if (bitmap == null && imageUrl != null) {
						// When a URL is stored but there is no network, the default image is shown
						// rather than currentBitmap.
						if (NetworkUtil.isNetworkAvailable(context)) {
							// 从网上下载头像
							try {
								// Volley passes the result to bitmapListener or
								// bitmapErrorListener. Zero max width and height keep the decoded
								// size, and RGB_565 uses two bytes per pixel.
								BaseApplication.getInstance().addToRequestQueue(
										new ImageRequest(imageUrl, bitmapListener, 0, 0,
												Bitmap.Config.RGB_565, bitmapErrorListener));
							} catch (Exception e) {
								e.printStackTrace();
								userPhotoView.setImageBitmap(currentBitmap);
							}
						} else {
							userPhotoView.setImageBitmap(notLoginBitmap);
						}
					} else {
						// Reached when there is neither a cached avatar nor a stored URL.
						userPhotoView.setImageBitmap(notLoginBitmap);
					}
				} else {
					// 未登录
					notLoginIcon.setVisibility(View.VISIBLE);
					userInfoView.setText("点击登录");
					currentBitmap = notLoginBitmap;
					userPhotoView.setImageBitmap(currentBitmap);
				}
			}
		}, 500);

	}

	/**
	 * 处理裁剪之后的图片
	 */
	private void handleCropResult(Intent data) {
		// CropAct returns the bitmap under the extra "data". Without extras, the previous avatar
		// is re-shown and nothing is uploaded.
		Bundle extras = data.getExtras();
		if (extras != null) {
			cropBitmap = (Bitmap) extras.get("data");
			currentBitmap = cropBitmap;
			// Saved before the upload, because uploadAvatar reads the file back through
			// getAvatarPath for the same account.
			ImageCacheHelper.getInstance().saveAvatar(PageExtra.getAccountId(), cropBitmap,
					context);
			uploadAvatar();
		} else {
			userPhotoView.setImageBitmap(currentBitmap);
		}
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {
		// The capture file name is fixed per account, so a leftover capture is removed before
		// reusing the name.
		if (photoFile != null && photoFile.exists()) {
			DeviceUtils.deleteFile(photoFile.getAbsolutePath());
		}
		photoFile = new File(StorageUtils.getCacheDirectory(context), PageExtra.getAccountId() + ".jpg");

		Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to photoFile. The request-0 branch of onActivityResult
		// then only checks that this file exists and ignores the returned intent.
		camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

		startActivityForResult(camera_intent, 0);
		// The dialog closes right after launching, so the result returns with no dialog on screen.
		dismissPhotoDialog();
	}

	/**
	 * 从相册选取照片
	 */
	private void pickImage() {
		Intent photo_picker_intent = new Intent(Intent.ACTION_PICK, null);
		photo_picker_intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// The picked image comes back as a content URI in the result data, which case 1 forwards
		// to CropAct.
		startActivityForResult(photo_picker_intent, 1);
		dismissPhotoDialog();
	}

	/**
	 * 关闭Dialog
	 */
	private void dismissPhotoDialog() {
		if (photoDialog != null && photoDialog.isShowing()) {
			photoDialog.dismiss();
		}
	}

	/**
	 * 上传自定义头像
	 */
	private void uploadAvatar() {
		// Without a network nothing is sent; the cropped bitmap stays only in the local cache
		// written by handleCropResult.
		if (!NetworkUtil.isNetworkAvailable(context)) {
			ToastUtil.show(context, "当前网络不可用 请检查您的网络连接");
			return;
		}

		// 先上传图片到服务器
		String avatarPath = ImageCacheHelper.getInstance().getAvatarPath(PageExtra.getAccountId(), context).toString();
		// Two steps. RemoteQueryTask uploads the cached file and returns its URL. onSuccess stores
		// that URL and sends the signed update request, whose reply goes to uploadListener or
		// uploadErrorListener.
		RemoteQueryTask remoteQueryTask = new RemoteQueryTask(new RemoteQueryTask.ResultCallback() {
			@Override
			public void onSuccess(String imageUrl) {
				LogHelper.debug("BookShelfLeftFragment", imageUrl);
				BookShelfLeftFragment.this.imageUrl = imageUrl;
				// 上传成功后，调用更新头像接口
				AppPreferences.getInstance().saveImageUrl(PageExtra.getAccountId(), BookShelfLeftFragment.this.imageUrl);

				CodeStringRequest codeStringRequest = new CodeStringRequest(buildSignedAvatarUrl(), uploadListener,
						uploadErrorListener);
				BaseApplication.getInstance().getRequestQueue().add(codeStringRequest);
			}

			@Override
			public void onFailure() {
				ToastUtil.show(context, "上传头像失败");
				// On a failed file upload, the view is reset to currentBitmap, which
				// handleCropResult has already set to the cropped bitmap.
				userPhotoView.setImageBitmap(currentBitmap);
			}
		});

		remoteQueryTask.execute(avatarPath);

	}

	/**
	 * Shared by refreshUserInfo, the upload callback and buildSignedAvatarUrl; the signature uses
	 * whatever value was written last.
	 */
	private String imageUrl = "";
	// 下载头像成功
	private Response.Listener<Bitmap> bitmapListener = new Response.Listener<Bitmap>() {
		// A non-null download is compressed, cached for the account and shown. A null response
		// re-shows the previous currentBitmap.
		public void onBitmapResponse(Bitmap response) {
			if (response != null) {
				currentBitmap = ImageCacheHelper.getInstance().compressBitmap(response);
				ImageCacheHelper.getInstance().saveAvatar(PageExtra.getAccountId(),
						currentBitmap, context);
			}
			userPhotoView.setImageBitmap(currentBitmap);
		}

		@Override
		public void onResponse(Bitmap response) {
			onBitmapResponse(response);
		}
	};
	// 下载头像失败
	private Response.ErrorListener bitmapErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Only a non-null message is logged. The view always reverts to currentBitmap.
			if (error != null) {
				if (error.getMessage() != null) {
					LogHelper.debug(TAG, error.getMessage());
				}
			}
			userPhotoView.setImageBitmap(currentBitmap);
		}
	};

	// 上传头像成功
	private Response.Listener<String> uploadListener = new Response.Listener<String>() {
		public void onUploadResponse(String response) {
			// Only the exact body "1" counts as success. Any other body, including null, shows the
			// retry toast and leaves the avatar unchanged.
			if ("1".equals(response)) {
				currentBitmap = cropBitmap;
				userPhotoView.setImageBitmap(currentBitmap);
				AppPreferences.getInstance().saveImageUrl(PageExtra.getAccountId(), imageUrl);
				ImageCacheHelper.getInstance().saveAvatar(PageExtra.getAccountId(),
						currentBitmap, context);
				// Runs refresh again; 500 ms later it loads the avatar just saved to the cache.
				refreshUserInfo();
				LogHelper.debug(TAG, "个人头像修改成功");
				ToastUtil.show(context, "个人头像修改成功");
			} else {
				ToastUtil.show(context, "个人头像修改失败 请重试");
				LogHelper.debug(TAG, "个人头像修改失败 请重试");
			}
		}

		@Override
		public void onResponse(String response) {
			onUploadResponse(response);
		}
	};

	// 上传头像失败
	private Response.ErrorListener uploadErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (error != null) {
				if (error.getMessage() != null) {
					LogHelper.debug("BookShelfLeftFragment", error.getMessage());
				}
			}
			// A network error gives the same toast as a non-"1" reply.
			ToastUtil.show(context, "个人头像修改失败 请重试");
			LogHelper.debug(TAG, "个人头像修改失败 请重试 onerror");
		}
	};

	/**
	 * Produces memberapi + UPDATE_AVATAR_PATH with the query parameters pkey, time, uid and
	 * imgurl. pkey is HashUtil.hash over uid, imageUrl, time and personal_key joined in that
	 * order; for uid "42", URL "u", time T and key K it hashes "42uTK".
	 */
	public String buildSignedAvatarUrl() {
		Properties prop = AppConfig.getInstance().getProperties();

		String time = DateUtil.format(new Date());
		Map<String, String> params = new HashMap<String, String>();

		String sourceAppId = "";
		if (!TextUtils.isEmpty(prop.getProperty("platformsource"))) {
			sourceAppId = prop.getProperty("platformsource");
		}
		String uid = PageExtra.getAccountId();
		String pkey = prop.getProperty("personal_key");
		// The joining order is part of the signature, so swapping the pieces yields a different
		// pkey.
		params.put("pkey", HashUtil.hash(uid + imageUrl + time + pkey));
		params.put("time", time);
		params.put("uid", uid);
		params.put("imgurl", imageUrl);
		String url = prop.getProperty("memberapi") + ApiConstants.UPDATE_AVATAR_PATH;
		url = appendQueryParams(url, params);
		return url;
	}

	/**
	 * Appends each map entry as an encoded query parameter through Uri.Builder. A null URL or null
	 * map returns the input unchanged, and since the map is a HashMap the parameter order is not
	 * fixed.
	 */
	public String appendQueryParams(String urlString, Map<String, String> params) {
		if (urlString != null && params != null) {
			Uri.Builder builder = Uri.parse(urlString).buildUpon();
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
			urlString = builder.toString();
		}
		return urlString;
	}

	public void updateFaqCount() {
		if (!PageExtra.isLoggedIn()) {
			faqAnswerCountView.setVisibility(View.GONE);
			return;
		}
		// The count is kept as a string preference and parsed on each resume.
		int count = Integer.parseInt(FaqStore.getPreference(context.getApplicationContext(),
				"faq_all_answer_count"));
		if (count > 0) {
			// For example 150 shows "99+" and 7 shows "7"; zero or negative hides the badge.
			if (count > 99) {
				faqAnswerCountView.setText("99+");
			} else {
				faqAnswerCountView.setText(String.valueOf(count));
			}
			faqAnswerCountView.setVisibility(View.VISIBLE);
		} else {
			faqAnswerCountView.setVisibility(View.GONE);
		}
	}



	@Override
	public void onPause() {
		super.onPause();
		LogHelper.debug(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		LogHelper.debug(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		// Unregisters only if onActivityCreated got as far as creating the observer.
		if (historyObserver != null) {
			context.getContentResolver().unregisterContentObserver(historyObserver);
		}
		super.onDestroy();
		LogHelper.debug(TAG, "onDestroy");
	}

	public void selectMenuItem(final int index) {
		// Until initViews has run, the call re-posts itself every 1000 ms through the handler.
		if (myBookshelfView == null) {
			// views not created yet, retry later
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					selectMenuItem(index);
				}
			}, 1000);
			return;
		}
		// Indexes 1 to 5 mark one item selected and clear the other four; any other index changes
		// nothing.
		switch (index) {
		case 1:
			myBookshelfView.setSelected(true);
			myExamView.setSelected(false);
			myFaqView.setSelected(false);
			myBookView.setSelected(false);
			moreAppLayout.setSelected(false);
			break;
		case 2:
			myExamView.setSelected(true);
			myBookshelfView.setSelected(false);
			myFaqView.setSelected(false);
			myBookView.setSelected(false);
			moreAppLayout.setSelected(false);
			break;
		case 3:
			myFaqView.setSelected(true);
			myExamView.setSelected(false);
			myBookshelfView.setSelected(false);
			myBookView.setSelected(false);
			moreAppLayout.setSelected(false);
			break;
		case 4:
			myBookView.setSelected(true);
			myExamView.setSelected(false);
			myFaqView.setSelected(false);
			myBookshelfView.setSelected(false);
			moreAppLayout.setSelected(false);
			break;
		case 5:
			moreAppLayout.setSelected(true);
			myExamView.setSelected(false);
			myFaqView.setSelected(false);
			myBookView.setSelected(false);
			myBookshelfView.setSelected(false);
			break;

		}
	}

}
