/*
 * Runs the startup splash screen. Once the base splash is done, it restores a saved local account
 * and logs in when the network is up. It then fetches the current exam subject list and routes to
 * the privacy, guide or main screen. Control moves through a main-thread Handler, whose message
 * codes pick each step, and through Volley listeners that resume the chain after each network
 * reply. The fields set in initData must exist before launchCompleteDoNext runs, and
 * restoreLocalUser fills userInfo before any login step reads it. Every path ends in navigateNext
 * or handleNoData, which start the next screen or close the app.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.stats.StatisticsManager;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.dao.AppStateManager;
import com.obdera.chinaacc.ebook.app.dao.DataLoader;
import com.obdera.chinaacc.ebook.app.dao.MajorSaveTask;
import com.obdera.chinaacc.ebook.app.dao.UserDao;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.request.LeadMajorRequest;
import com.obdera.chinaacc.ebook.app.entity.MajorEntity;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.entity.UserAccount;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.exam.model.entity.ExamRecord;
import com.obdera.chinaacc.ebook.exam.service.ExamRecordService;
import com.obdera.chinaacc.ebook.exam.sync.ExamSubmitTask;
import com.obdera.chinaacc.ebook.jpush.manager.PushManager;
import com.obdera.chinaacc.ebook.permison.callback.PermissionCallback;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.download.DownloadManager;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.analysis.SessionTimer;
import com.obdera.frame.crypto.CipherUtil;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.ApiCache;
import com.obdera.frame.net.LoginRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 启动界面
 */
public class SplashActivity extends AppBaseSplashActivity implements PermissionCallback {
    public static final String TAG = SplashActivity.class.getSimpleName();
    private ModelApplication app;
    private SplashActivity activity;
    private Handler handler;
    /**
     * Account restored from the local database, with its password decrypted in place; it stays
     * null until restoreLocalUser finds a row.
     */
    private UserAccount userInfo;
    private UserDao userDao;
    private AppStateManager appStateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before calling the base onCreate, so the value is already in place when the base
        // class starts up.
        splashTime = 500;
        LogHelper.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Handles the reply to the subject-list request. A non-empty list is saved on a worker thread
     * and the cache time is refreshed. A null or empty list is treated like a failure and goes to
     * handleNoData.
     */
    Response.Listener<List<MajorEntity>> majorListener = new Response.Listener<List<MajorEntity>>() {
        @Override
        public void onResponse(List<MajorEntity> majorEntities) {
            handleMajorList(majorEntities);
        }

        public void handleMajorList(List<MajorEntity> majorList) {
            LogHelper.debug(TAG, "majorSuccessListener");
            if (majorList != null && !majorList.isEmpty()) {
                // The handler is passed along so the save task can post back into this screen's
                // message loop.
                Thread thread = new Thread(new MajorSaveTask(activity, handler, majorList));
                thread.start();
                // The cache time is stamped when the save starts, not when it finishes.
                ApiCache.updateCacheTime(ApiConstants.MAJOR_LIST);
            } else {
                DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.booklead_no_major);
                handleNoData();
            }
        }
    };
    /**
     * Any network or parse failure shows the same tip as an empty list and falls back to
     * handleNoData.
     */
    Response.ErrorListener majorErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {
            LogHelper.debug(TAG, "majorErrorListener");
            DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.booklead_no_major);
            handleNoData();
        }
    };

    /**
     * A failed login does not stop startup: after the tip, the subject list is still fetched as if
     * there were no account.
     */
    Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {
            LogHelper.debug(TAG, "loginErrorListener");
            e.printStackTrace();
            DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.login_error);
            startMajorData();
        }
    };

    /**
     * 登录成功监听
     */
    Response.Listener<ContentValues> loginListener = new Response.Listener<ContentValues>() {
        @Override
        public void onResponse(ContentValues result) {
            handleLoginResult(result);
        }

        // Only code 0 sets up the session: account fields, push, the stats login and a session
        // timer. Codes -12 and -18 each show their own tip, and any other code shows nothing.
        // Whatever the code, loading is hidden, the subject list is fetched and exam records are
        // synced. A null result only fetches the subject list.
        public void handleLoginResult(ContentValues result) {
            LogHelper.debug(TAG, "loginSuccessListener");
            if (result != null) {
                String code = (String) result.get("code");
                if ("0".equals(code)) {
                    PageExtra.setAccountPsw(userInfo.getName());
                    PageExtra.setAccountId((String) result.get("uid"));
                    PageExtra.setAccountName((String) result.get("sid"));
                    PageExtra.setLoggedIn(true);
                    PushManager.setPushEnabled(context, true);
                    StatisticsManager.onLogin((String) result.get("uid"),
                            userInfo.getName());
                    SessionTimer sessionTimer = ((BaseApplication) SplashActivity.this.getApplication()).getSessionTimer();
                    // 2 * 60 * 1000 = 120000 ms, so the timer interval is two minutes.
                    sessionTimer.setInterval(2 * 60 * 1000);
                    sessionTimer.start();
                } else if ("-12".equals(code)) {
                    StatisticsManager.onLoginDenied((String) result.get("uid"),
                            userInfo.getName());
                    DeviceUtils.showTip(activity, R.drawable.tips_error,
                            R.string.login_error_third_device);
                } else if ("-18".equals(code)) {
                    StatisticsManager.onLoginDenied((String) result.get("uid"),
                            userInfo.getName());
                    DeviceUtils.showTip(activity, R.drawable.tips_error,
                            R.string.login_error_device);
                }

                DeviceUtils.hideLoading(SplashActivity.this);
                startMajorData();
                onStartupDone();
                // 同步考试记录
                syncExamRecords();
            } else {
                startMajorData();
            }
        }
    };

    /**
     * 判断登录情况 1.无有效帐户，进入选择科目界面 2.有有效帐户，尝试登陆 3.用户登录后，尝试同步数据
     */
    private void checkUserLogin() {
        // Login is tried only with both a stored uid and a local user whose password decrypts. In
        // that case message 110 starts an online login and 111 starts a local session; otherwise
        // 112 skips login. Posting to the handler instead of calling directly defers each step to
        // a later turn of the main loop.
        LogHelper.debug(TAG, "startUserLogin");
        String uid = PageExtra.getStoredUid();
        if (StringUtil.isNotEmpty(uid) && restoreLocalUser(uid)) {
            if (NetworkUtil.isNetworkAvailable(activity)) {
                LogHelper.debug(TAG, "NET_DELAY_TIME");
                handler.sendEmptyMessage(110);
            } else {
                LogHelper.debug(TAG, "LOCAL_DELAY_TIME");
                handler.sendEmptyMessage(111);
            }
        } else {
            // 无有效帐户，不登录
            handler.sendEmptyMessage(112);
        }

    }

    /**
     * 开始请求最新得到科目表
     */
    private void startMajorData() {
        // 请求最新考试科目表
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // When offline, the subject list is skipped entirely and navigation goes ahead with
            // whatever data is already stored.
            requestMajorList();
        } else {
            DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.please_online_fault);
            LogHelper.debug(TAG, "startMajorData: please_online_fault");
            navigateNext();
        }
    }

    /**
     * Returns true only when the row exists and decryption succeeds. The password is decrypted
     * with AppConstants.appName as the key and written back into userInfo, so later login requests
     * send the decrypted value. If decryption throws, userInfo stays set with its stored password
     * but the method returns false.
     */
    private boolean restoreLocalUser(String uid) {
        boolean has = false;
        userInfo = userDao.getUserById(uid);
        if (userInfo != null) {
            try {
                String desPsw = AppConstants.appName;
                String psw = userInfo.getPsw();
                psw = CipherUtil.decrypt(desPsw, psw);
                userInfo.setPsw(psw);
                has = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return has;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the privacy screen started by navigateNext. Result 2 restarts the
        // whole login chain, result 3 closes the splash, and any other result leaves it open.
        if (1 == requestCode) {
            if (2 == resultCode) {
                launchCompleteDoNext();
            } else if (3 == resultCode) {
                finish();
            }
        }
    }

    private void navigateNext() {
        // Nothing else is routed until privacy is accepted; the answer comes back through
        // onActivityResult.
        if (!AppPreferences.getInstance().isPrivacyAllowed()) {
            Intent intent = new Intent(this, AllowPrivacyPrivilegesActivity.class);
            startActivityForResult(intent, 1);
        } else {
            LogHelper.debug(TAG, "startDateSelect");
            int version = 1;
            try {
                // Falls back to 1 if the package lookup throws.
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A stored version that differs from the installed versionCode opens the guide once.
            // For example, with 5 stored and 6 installed, 6 is recorded and the guide opens; the
            // next launch has 6 stored and falls through to the data-ready check.
            Intent intent = new Intent();
            // 第一次进入程序时，使用引导制作用初始化
            if (AppPreferences.getInstance().getVersion() != version) {
                LogHelper.debug(TAG, "// 第一次进入");
                AppPreferences.getInstance().setVersion(version);
                intent.setClass(this, GuideActivity.class);
            } else {
                // Even on a known version, the guide is shown again while local data is not ready.
                if (!appStateManager.isDataReady()) {
                    LogHelper.debug(TAG, "/intent.setClass(this, GuideActivity.class);");
                    intent.setClass(this, GuideActivity.class);
                } else {
                    LogHelper.debug(TAG, "intent.setClass(this, MainActivity.class);");
                    intent.setClass(this, MainActivity.class);
                }
            }
            startActivity(intent);
            // The splash is finished so it leaves the back stack, and the slide transition is then
            // applied to the switch.
            finish();
            this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        }

    }

    /**
     * 监听Back键按下事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back always exits the whole app through DeviceUtils and is reported as handled, so the
        // splash is never simply popped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DeviceUtils.exitApp(this.activity);
        } else {
            // Call through to the default handling.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 请求最新考试科目
     */
    private void requestMajorList() {
        LogHelper.debug(TAG, "startDateTask");
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // The request is signed: pkey is the hash of the current formatted time joined with
            // AppUrls' secret key, and the same time string is sent next to it.
            String time = DateUtil.formatDate(new Date());
            String pkey = HashUtil.hash(time + AppUrls.getSecretKey());
            Map<String, String> params = new HashMap<String, String>();
            params.put("pkey", pkey);
            params.put("time", time);
            String url = StringUtil.buildUrl(AppUrls.getBaseUrl() + ApiConstants.MAJOR_LIST, params);
            LogHelper.debug("LeadMajorRequest", url);
            // Queued on the app-wide Volley queue; the reply arrives on majorListener or
            // majorErrorListener.
            BaseApplication.getInstance().getRequestQueue()
                    .add(new LeadMajorRequest(url, majorListener, majorErrorListener));
        } else {
            // Unlike startMajorData, this offline branch only shows a tip and does not navigate.
            DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.please_online_fault);
            LogHelper.debug(TAG, "startDateTask: please_online_fault");
        }
    }

    /**
     * Without ready local data there is nothing to show, so message 1 closes the app after a
     * delay. With data, MainActivity opens directly, skipping the privacy and guide checks.
     */
    public void handleNoData() {
        LogHelper.debug(TAG, "NoData");
        if (!appStateManager.isDataReady()) {
            LogHelper.debug(TAG, "handler.sendEmptyMessage(Config.CLOSE_APP);");
            handler.sendEmptyMessage(1);
        } else {
            LogHelper.debug(TAG, "Intent intent = new Intent(this, MainActivity.class);");
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * 用户登录
     */
    private void requestLogin() {
        LogHelper.debug(TAG, "startLoginTask");
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // userInfo must already hold the decrypted password from restoreLocalUser; message 110
            // is only sent after that succeeds.
            String userName = userInfo.getName();
            String psw = userInfo.getPsw();
            BaseApplication.getInstance().getRequestQueue()
                    .add(new LoginRequest(context, userName, psw, loginErrorListener, loginListener));
        } else {
            DeviceUtils.showTip(activity, R.drawable.tips_warning, R.string.please_online_fault);
            LogHelper.debug(TAG, "startLoginTask: please_online_fault");
        }
    }

    @Override
    protected void launchCompleteDoNext() {
        LogHelper.debug(TAG, "launchCompleteDoNext");
        // 判断登录情况 1.无有效帐户，进入选择科目界面 2.有有效帐户，尝试登陆 3.用户登录后，尝试同步数据
        checkUserLogin();
        DownloadManager.getInstance().setAutoDownload(false);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_splash);

    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void release() {

    }

    @Override
    protected void initData() {
        // The fields used by every later step are set here. The handler is created before the base
        // initData and loadData run, so messages can be posted from then on.
        this.activity = this;
        app = (ModelApplication) this.getApplicationContext();
        appStateManager = new AppStateManager(activity);
        userDao = new UserDao(activity);
        saveInitialSetting();
        PageExtra.setPrivacyAccepted(true);
        initUpdateHandler();
        super.initData();
        loadData(new DataLoader(context));
    }

    /**
     * 初始化handler
     */
    private void initUpdateHandler() {
        // The shelf tables are created before the handler exists, so no later step runs ahead of
        // them.
        ShelfDao dao = new ShelfDao(context);
        dao.createTables();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogHelper.debug(TAG, "updateUI.handleMessage");
                // Message 1 finishes the splash after 1000 ms, and 110, 111 and 112 come from
                // checkUserLogin. Message 3 is not sent in this class, but the handler is also
                // given to MajorSaveTask.
                switch (msg.what) {
                    case 1:
                        // 加载数据失败，关闭应用
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SplashActivity.this.finish();
                            }
                        }, 1000);
                        break;
                    case 112:
                        // 开始请求最新的考试科目
                        startMajorData();
                        break;
                    case 110:
                        requestLogin();
                        break;
                    case 111:
                        LogHelper.debug(TAG, "case LOCAL_DELAY_TIME:");
                        // Offline start: the stored uid and name are used as a logged-in session
                        // without contacting the server, and then the subject list is attempted.
                        PageExtra.setLoggedIn(true);
                        PageExtra.setAccountId(PageExtra.getStoredUid());
                        PageExtra.setAccountPsw(userInfo.getName());
                        PushManager.setPushEnabled(context, true);
                        startMajorData();
                        onStartupDone();
                        break;
                    case 3:
                        LogHelper.info("main", "数据保存成功。");
                        navigateNext();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private void measureVisibleFrame() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
    }

    @Override
    protected void onPause() {
        measureVisibleFrame();
        super.onPause();
    }

    private void onStartupDone() {

    }

    /**
     * 同步考试记录
     */
    private void syncExamRecords() {
        // Runs off the main thread. Records are read and submitted only when the session is marked
        // as logged in, and an empty list starts no task.
        Thread syncExamRecordsThread = new Thread() {
            @Override
            public void run() {
                super.run();
                if (PageExtra.isLoggedIn()) {
                    ExamRecordService service = new ExamRecordService();
                    ArrayList<ExamRecord> recordList = service.getRecordsByUser(PageExtra.getAccountId());
                    if (recordList.size() > 0) {
                        ExamSubmitTask task = new ExamSubmitTask(getApplicationContext(), recordList);
                        task.start();
                    }
                }
            }
        };
        syncExamRecordsThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages and the delayed finish so that none of them run against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 保存一些默认设置
     */
    private void saveInitialSetting() {
        // Only in debug mode is the user with this fixed id removed; a failure is printed and
        // startup continues.
        if (DeviceUtils.isDebugMode()) {
            try {
                // 移除debug帐号
                String debugUserId = "1024";
                userDao.deleteUser(debugUserId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onGranted() {
        //权限请求成功，什么都不需要做
    }

    @Override
    public void onDenied() {
        //权限请求失败，什么都不需要做
    }
}
