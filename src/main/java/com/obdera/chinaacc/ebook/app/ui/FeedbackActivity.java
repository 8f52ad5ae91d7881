/*
 * Feedback screen that reads a message and a contact entry, checks the message and passes it to
 * FeedbackSubmitter. The overridden setup hooks divide the work: initLayout sets the layout,
 * initViews looks up the widgets, initListeners sends the confirm and header-left clicks to
 * onClick, and initData fetches the application object. Confirm runs feedback() and then hides the
 * keyboard. The header-left button and the hardware back key both finish the screen with the same
 * exit animation.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.frame.analysis.FeedbackSubmitter;
import com.obdera.frame.model.FeedbackInfo;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

/**
 * 意见反馈页面
 */
public class FeedbackActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Self reference, passed wherever a helper needs a Context or this activity.
     */
    private FeedbackActivity context;

    private TextView head_title;
    private Button head_left, confirm_btn;
    private EditText ideaEditText, phoneEditText; // 编辑框
    /**
     * Both strings are overwritten with the trimmed field text on each confirm press, before any
     * check runs.
     */
    private String feedbackContent; // 要反馈的内容
    private String feedbackPhone; // 联系的电话

    private ModelApplication model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // head_title is assigned only in initViews, so this call must stay after super.onCreate.
        setupView();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.setting_feedback_layout);
    }

    @Override
    protected void initViews() {
        confirm_btn = (Button) findViewById(R.id.confirm_btn);
        ideaEditText = (EditText) findViewById(R.id.ideaEditText);// 意见内容
        phoneEditText = (EditText) findViewById(R.id.phoneEditText);// 联系的电话
        head_left = (Button) findViewById(R.id.head_left);
        head_title = (TextView) findViewById(R.id.head_title);
    }

    public void setupView() {
        head_title.setText(R.string.feedback);
    }

    @Override
    protected void initListeners() {
        confirm_btn.setOnClickListener(this);
        head_left.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.head_left:
            finish();
            // The transition is set right after finish() so this exit animation replaces the
            // default one.
            context.overridePendingTransition(R.anim.activity_anim, R.anim.activity_right_in);
            break;
        case R.id.confirm_btn:
            feedback(); // 反馈
            // Runs whether or not feedback() accepted the text, so the keyboard also closes when a
            // warning tip is shown.
            hideSoftInput(v.getWindowToken());
            break;
        default:
            break;
        }
    }

    /**
     * Checks run in order (network, empty, more than 300, fewer than 6 characters) and stop at the
     * first failure with a tip. After trimming, "hello" (5 characters) gets the too-few tip, 301
     * characters gets the too-many tip, and 6 to 300 characters are submitted. Input that is only
     * whitespace trims to empty.
     */
    private void feedback() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            feedbackContent = ideaEditText.getText().toString().trim();
            feedbackPhone = phoneEditText.getText().toString().trim();
            int contentLength = feedbackContent.length();
            if (!StringUtil.isNotEmpty(feedbackContent)) {
                DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.feedback_warning);
            } else if (300 < contentLength) {
                DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.content_more);
            } else if (6 > contentLength) {
                DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.content_few);
            } else {
                FeedbackInfo info = new FeedbackInfo();
                info.content = feedbackContent;
                // The contact text goes into the email field without any check and may be empty.
                info.email = feedbackPhone;
                new FeedbackSubmitter(context).submit(info);
            }
        } else {
            DeviceUtils.showTip(context, R.drawable.tips_warning, R.string.please_check_network);
        }
    }

    /**
     * 按下返回键监听方法
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            context.overridePendingTransition(R.anim.activity_anim, R.anim.activity_right_in);
            // Returning true consumes the back key, so super.onKeyDown does not handle it again.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initData() {
        // The cast assumes the application class is ModelApplication; otherwise it throws
        // ClassCastException.
        model = (ModelApplication) getApplicationContext();
    }

    private void hideSoftInput(IBinder token) {
        // A view with no window has a null token, and then nothing is hidden.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
