/*
 * Shows a warning page in a WebView for the user named in the intent and closes itself when the
 * page asks. onCreate sets up the WebView and its clients, reads the uid and username extras, and
 * then loads a URL. That URL is signed with a hash of those values plus the app version and the
 * current time. The page can call exam.close() from JavaScript, which posts a message to
 * closeHandler; the handler then finishes the activity on the main thread.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdera.chinaacc.ebook.R;
import com.obdera.frame.analysis.SessionTimer;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户警告提示页面
 */

@SuppressLint("SetJavaScriptEnabled")
public class UserWarningWebActivity extends Activity {
    private Context context;
    private WebView webView;
    private final int warningCode = 1;
    private String warningUrl = "http://member.ebook.example/mobilewap/wap/moniexam/login/logWarning.shtm";
    private String userId = "";
    private String userName = "";

    @SuppressLint("HandlerLeak")
    private Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case warningCode:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_web);
        context = this;
        initWebView();
        initWebClients();
        initUi();
        // The extras are read before loadUrl because buildWarningUrl uses userId and userName; a
        // missing extra leaves its field null.
        userId = getIntent().getStringExtra("uid");
        userName = getIntent().getStringExtra("username");
        webView.loadUrl(buildWarningUrl());
    }

    @SuppressLint("SimpleDateFormat")
    private String buildWarningUrl() {
        Map<String, String> params = new HashMap<String, String>();
        // 生成时间戳
        String time = DateUtil.formatDate(new Date());
        params.put("platformSource", "1");
        String version = DeviceInfo.getVersionName(context);
        // pkey hashes the uid, the literal 1, the version name, the time and a fixed salt, in that
        // order; the time and version are also sent as plain parameters.
        params.put("pkey", HashUtil.hash(userId + "1" + version + time + "YOUR_PKEY_SALT"));
        params.put("time", time);
        params.put("version", version);
        params.put("uid", userId);
        params.put("userName", userName);
        String url = StringUtil.buildUrl(SessionTimer.BASE_URL, params);
        LogHelper.info("WebActivity", url);
        return url;
    }

    private void initWebView() {
        webView = (WebView) this.findViewById(R.id.exam_web_webview);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // JavaScript must be enabled for the page to reach the exam bridge registered next.
        webView.getSettings().setJavaScriptEnabled(true);
        // 添加js调用接口
        webView.addJavascriptInterface(new ExamJsInterface(), "exam");
    }

    /**
     * 初始化WebView客户端
     */
    private void initWebClients() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // 添加js调用接口
                webView.addJavascriptInterface(new ExamJsInterface(), "exam");
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // Registered last, so this client replaces the one set above and handles navigation.
        webView.setWebViewClient(new WarningWebViewClient());
    }



    private void initUi() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * webview的客户端，拦截页面跳转请求
     */
    class WarningWebViewClient extends WebViewClient {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit
         * .WebView, java.lang.String)
         *
         * 处理网页导航到新的URL
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading in the same view and returning true keeps every navigation inside this
            // WebView.
            view.loadUrl(url);
            return true;
        }
    }
    /**
     * js调用java的接口
     */
    class ExamJsInterface{
        @JavascriptInterface
        public void close(){
            // Bridge calls arrive off the main thread, so closing goes through the handler.
            closeHandler.sendEmptyMessage(warningCode);
        }
    }
}
