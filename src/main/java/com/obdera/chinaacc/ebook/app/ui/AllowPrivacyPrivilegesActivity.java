/*
 * Privacy consent screen. It loads a local asset page into a WebView and opens any link tapped in
 * it in WebActivity. Accepting saves the choice through AppPreferences and finishes with result
 * code 2. Refusing only shows an explanatory dialog and keeps the screen open. The back key closes
 * that dialog if it is showing, and otherwise finishes with result code 3.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.jpush.WebActivity;

public class AllowPrivacyPrivilegesActivity extends AppBaseActivity implements View.OnClickListener {

    public WebView privacyWebView;
    public Button refuseButton;
    public Button allowButton;
    private AlertDialog confirmDialog;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_allow_privacy_privileges);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        privacyWebView = (WebView) findViewById(R.id.privacy_privileges_webview);
        refuseButton = (Button) findViewById(R.id.privacy_privileges_refuse);
        allowButton = (Button) findViewById(R.id.privacy_privileges_allow);
    }

    @Override
    protected void initListeners() {
        refuseButton.setOnClickListener(this);
        allowButton.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        WebSettings settings = privacyWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true); // 设置可以访问文件
        settings.setBuiltInZoomControls(true); // 设置支持缩放
        privacyWebView.loadUrl("file:///android_asset/xxbszy.shtml");
        privacyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link tapped in the page opens in WebActivity with its url and a fixed
                // title; returning true keeps this WebView on the asset page.
                Intent intent = new Intent(AllowPrivacyPrivilegesActivity.this, WebActivity.class);
                intent.putExtra("Url", url);
                intent.putExtra("Title", "梦想成真电子书");
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.privacy_privileges_refuse:
                showRefuseDialog();
                break;
            case R.id.privacy_privileges_allow:
                AppPreferences.getInstance().setPrivacyAllowed(true);
                // Result code 2 marks acceptance, while the back-out paths use 3, so the caller
                // can tell the two apart.
                setResult(2);
                finish();
                break;
        }
    }
    /**
     * 显示点击不同意的提示框
     */
    private void showRefuseDialog() {
        // The dialog is built once and reused; a showing copy is dismissed before show is called
        // again, so repeated taps all reuse one dialog.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        }
        if (confirmDialog == null) {
            confirmDialog = new AlertDialog.Builder(AllowPrivacyPrivilegesActivity.this)
                    .setTitle(getString(R.string.privacy_privileges_dialog_title))
                    .setMessage(getString(R.string.privacy_privileges_dialog_content))
                    .setPositiveButton(getString(R.string.privacy_privileges_dialog_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The only button just closes the dialog, and the user stays on the
                            // consent screen.
                            dialog.dismiss();
                        }
                    }).create();
        }
        confirmDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the refuse dialog is open, back only closes it; the screen finishes with
            // result 3 only when no dialog is showing.
            if (confirmDialog != null) {
                if (confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                } else {
                    setResult(3);
                    finish();
                }
            } else {
                setResult(3);
                finish();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }
}
