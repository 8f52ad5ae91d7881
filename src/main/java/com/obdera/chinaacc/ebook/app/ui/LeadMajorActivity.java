/*
 * Runs the major (coaching) selection page for new users. A background thread fetches the list
 * from MajorService, and a main-thread Handler then hides the loading dialog and binds the list to
 * a MajorAdapter. The login button shows a toast when the user is already logged in; otherwise it
 * opens LoginActivity with a "classStr" extra naming where to go next, chosen by whether
 * AppPreferences already holds a lead major id. selectMajor stores the chosen id and opens the
 * hot-recommendation page, and onDestroy clears pending Handler messages.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.adapter.MajorAdapter;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.MajorSelection;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.service.MajorService;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.app.util.StatisticsUtil;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.view.ScrollListView;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.ExitHelper;
import com.obdera.frame.util.StringUtil;

import java.util.List;

public class LeadMajorActivity extends AppBaseActivity {

    /**
     * Self reference for use inside the anonymous listener and Handler, where `this` would mean
     * the inner object.
     */
    LeadMajorActivity activity;

    private TextView titleView;

    private TextView hintView;

    private Button loginButton;

    private ScrollListView majorListView;

    private MajorService majorService;

    /**
     * Written by the worker thread in loadMajors and read on the main thread after message 40;
     * null or empty means nothing is loaded yet.
     */
    private List<MajorSelection> majors;
    private MajorAdapter majorAdapter;

    LoadingDialog loadingDialog;


    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_lead_major_select_coach_page);
    }

    @Override
    protected void initData() {

        activity = this;
        majorService = new MajorService(activity);
    }

    @Override
    protected void initViews() {

        titleView = (TextView) findViewById(R.id.tv_select_coach_title);
        hintView = (TextView) findViewById(R.id.tv_select_coach_page_hint_info);
        loginButton = (Button) findViewById(R.id.btn_user_login_txt);

        majorListView = (ScrollListView) findViewById(R.id.listview_select_coache);

        titleView.setText("选择辅导");
        hintView.setText("新手上路  整装待发");
    }

    @Override
    protected void initListeners() {

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (PageExtra.isLoggedIn()) {
                    Toast.makeText(activity, "您已登录，请选择辅导科目", Toast.LENGTH_SHORT).show();
                } else {


                    // The analytics event is recorded only on the not-logged-in path, just before
                    // the login page opens.
                    StatisticsUtil.onEventXZFD_DL(context);
                    Intent intent = new Intent(activity, LoginActivity.class);

                    // 设置登陆成功的跳转地址
                    if (StringUtil.isNotEmpty(AppPreferences.getInstance().getLeadMajorId())) {
                        // 如果选课成功就直接进入主界面
                        intent.putExtra("classStr", MainActivity.class);
                    } else {
                        // 本页面
                        intent.putExtra("classStr", LeadMajorActivity.class);
                    }

                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                }
            }
        });

    }

    @Override
    protected void onResume() {

        // This only switches the label to the logged-in text; nothing changes it back, so a
        // logged-out user keeps the layout's default label.
        if (PageExtra.isLoggedIn()) {
            loginButton.setText("已登录");
        }
        super.onResume();
    }

    @Override
    protected void loadData() {
        loadMajors();
    }

    /**
     * 加载辅导了列表
     */
    private void loadMajors() {

        // A cached non-empty list skips the fetch, so a repeat call only closes any open dialog
        // and does not rebind or refresh the list.
        if (majors != null && !majors.isEmpty()) {
            hideLoading();
        } else {
            showLoading("正在获取数据...");
            // The service call runs off the main thread, and its result returns only through the
            // Handler, because views may not be touched from this thread.
            new Thread() {
                @Override
                public void run() {
                    majors = majorService.getMajors();
                    // Code 40 means the majors are loaded; the Handler answers it by hiding the
                    // dialog and calling showMajors.
                    handler.sendEmptyMessage(40);
                }
            }.start();
        }

    }

    /**
     * 展示专业
     */
    private void showMajors() {

        // If the list already has an adapter, nothing is rebuilt, so data fetched later would not
        // appear on screen.
        majorAdapter = (MajorAdapter) majorListView.getAdapter();
        if (null == majorAdapter) {

            if (majors != null && majors.size() > 0) {
                majorAdapter = new MajorAdapter(this.majors, activity);
                majorListView.setAdapter(majorAdapter);
            } else {
                // A null result and an empty result both end here with an error tip instead of an
                // empty list.
                DeviceUtils.showTip(activity, R.drawable.tips_error, R.string.booklead_no_major);
            }
        }
    }

    private void showLoading(String loadingText) {

        // The dialog is built only once, so it keeps the text from the first call; later calls
        // with other text reuse the same dialog.
        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(this, loadingText,
                    android.R.style.Theme_Translucent_NoTitleBar);
        }
        loadingDialog.show();
    }

    private void hideLoading() {

        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        hideLoading();
        // Passing null removes every pending message, so a message 40 posted by a fetch thread
        // that finishes after destruction is never handled.
        handler.removeCallbacksAndMessages(null);
    }

    public void selectMajor(String majorId) {

        // Any earlier id is cleared first; the write below sets the new id in any case.
        if (StringUtil.isNotEmpty(AppPreferences.getInstance().getLeadMajorId())) {
            AppPreferences.getInstance().setLeadMajorId("");
        }

        AppPreferences.getInstance().setLeadMajorId(majorId);
        // 进入热门推荐页面
        startActivity(new Intent(activity, HotRecommendBookAct.class));

    }

    @Override
    public void onBackPressed() {
        // Back presses go to ExitHelper instead of the default finish.
        goBack();
    }

    protected void goBack() {
        ExitHelper.handleBackPress(activity);
    }

    /**
     * This Handler is created on the main thread when the field is initialised, so handleMessage
     * runs there and may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 40:
                    hideLoading();
                    showMajors();
                    break;
                // Case 6 hides the dialog, opens MainActivity, finishes this page and applies the
                // slide animation.
                case 6:
                    hideLoading();
                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                    finish();
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                // Case 7 only hides the dialog and logs that a save failed.
                case 7:
                    hideLoading();
                    LogHelper.info("leadTopic", "数据保存失败");
                    break;
            }
        }
    };
}
