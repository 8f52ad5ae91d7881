/*
 * First-run screen that lists majors under a login header. Once a major is chosen through
 * startMain, it fetches the user's purchased books and moves on to the bookshelf. Majors load on a
 * background thread through MajorService. Books come from a Volley request whose success listener
 * hands a non-empty result to BookThread on another thread. Both background paths report back
 * through one Handler using codes 40 (majors loaded), 6 (go to the bookshelf) and 7 (save failed),
 * which keeps UI work on the main thread. A single progressDialog field is shared by the loading
 * steps.
 */
package com.obdera.med.ebook.app.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.utils.DateUtil;
import com.obdera.lib.utils.NetUtil;
import com.obdera.lib.utils.StringUtil;
import com.obdera.lib.widget.MyDialog;
import com.obdera.med.ebook.R;
import com.obdera.med.ebook.app.adapter.LeadMajorAdapter;
import com.obdera.med.ebook.app.config.Preference;
import com.obdera.med.ebook.app.entity.LeadMajorList;
import com.obdera.med.ebook.app.entity.PageExtra;
import com.obdera.med.ebook.app.service.BookThread;
import com.obdera.med.ebook.app.service.MajorService;
import com.obdera.med.ebook.app.util.AppUtil;
import com.obdera.med.ebook.app.util.PathUtil;
import com.obdera.med.ebook.shelf.entity.Book;
import com.obdera.med.ebook.shelf.task.BookShelfRequest;
import com.obdera.med.ebook.shelf.ui.BookshelfActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The handler is an anonymous inner class that holds a reference to this activity; the lint
 * warning about that is suppressed.
 */
@SuppressLint("HandlerLeak")
public class LeadMajorActivity extends AppBaseActivity {
    private ListView MajorList;
    private LeadMajorAdapter majorAdapter;
    private TextView loginButton;
    private List<LeadMajorList> majorLists;
    private LeadMajorActivity context;
    private MajorService majorService;
    private ModelApplication model;
    /** 加载等待框 */
    private ProgressDialog progressDialog;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_lead_major);
    }

    /**
     * majorService is created here, and fillData's background thread relies on it being set
     * already.
     */
    protected void init() {
        this.context = this;
        model = (ModelApplication) getApplicationContext();
        this.majorService = new MajorService(this.context);
    }

    protected void findViews() {
        MajorList = (ListView) findViewById(R.id.lead_major_list);
        View MajorHead = View.inflate(context, R.layout.activity_lead_major_head, null);
        loginButton = (TextView) MajorHead.findViewById(R.id.loginbutton);
        // Disabling the header keeps it from acting as a selectable list row.
        MajorHead.setEnabled(false);
        // The header is added here, before updateMajorList sets an adapter. On older platform
        // versions a ListView rejects headers added after an adapter is set.
        MajorList.addHeaderView(MajorHead);
    }

    protected void setListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeadMajorActivity.this.context, LoginActivity.class);
                // The extra names this screen as the caller under the key activityTag.
                intent.putExtra("activityTag", "LeadMajorActivity");
                startActivity(intent);
                context.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    /**
     * A non-empty list is saved on a new thread that is given the handler, so the outcome returns
     * to the main thread as a message. A null or empty list falls through to the bookshelf with an
     * error toast, the same path as a request error.
     */
    Response.Listener<List<Book>> userBookSuccessListener = new Response.Listener<List<Book>>() {
        @Override
        public void onResponse(List<Book> bookList) {
            if (bookList != null && bookList.size() > 0) {
                new Thread(new BookThread(context, handler, bookList, PageExtra.getAccountId(), "LeadMajorActivity")).start();
            } else {
                hideLoadingDialog();
                intentBookshelf();
                AppUtil.showToast(context, R.drawable.tips_error, R.string.please_date_fault);
            }
        }

    };
    /**
     * A failed request still sends the user to the bookshelf, after closing the dialog and showing
     * the error toast.
     */
    Response.ErrorListener userBookErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            hideLoadingDialog();
            intentBookshelf();
            AppUtil.showToast(context, R.drawable.tips_error, R.string.please_date_fault);
        }
    };

    /**
     * 获取用户购买的图书信息，并保存在本地。
     */
    private void startOnlineData() {
        // The dialog is shown before the network check, so the else branch has to hide it again.
        showLoadingDialog("正在为您获取图书信息");
        // The request is made only when a network is available and the connection is not WAP.
        if (NetUtil.detectAvailable(context) && !com.obdera.med.ebook.app.util.NetUtil.detectWap(context)) {
            // ptime is computed once because the same string must go into both the signature and
            // the time parameter.
            String ptime=DateUtil.getString(new Date());
            // The signature is the MD5 of uid, then ptime, then the person key, in that order.
            // Changing the order or the date format changes the hash.
            String pkey = MD5.getMD5(PageExtra.getAccountId() + ptime +PathUtil.getPersonkey());
            Map<String, String> map = new HashMap<String, String>();
            map.put("pkey", pkey);
            map.put("time", ptime);
            map.put("uid", PageExtra.getAccountId());
            // This reads the major id that startMain has just written.
            map.put("classIDs", Preference.getInstance_2().readMajorid());
            map.put("smallClassIDs", "");
            map.put("phoneType", "1");
            //如需添加参数，在这个地方添加
            String url = PathUtil.getMemberApi() + "/newApi/bookshop/getUserOrderBook.shtm";
            // StringUtil.getRequestUrl combines the base URL with the map to build the final
            // request URL.
            url = StringUtil.getRequestUrl(url, map);
            BookShelfRequest bookShelfRequest = new BookShelfRequest(url, userBookSuccessListener, userBookErrorListener);
            // Volley delivers the listener callbacks on the main thread, so they may touch views
            // and the dialog directly.
            BaseApplication.getInstance().getRequestQueue().add(bookShelfRequest);
        } else {
            hideLoadingDialog();
            AppUtil.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
        }
    }

    /**
     * 处理图书保存结果与专业列表加载完成的消息
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 40:
                hideLoadingDialog();
                // At this point majorLists has already been written by the fillData thread,
                // because that thread sends 40 only after the assignment.
                updateMajorList();
                break;
            case 6:
                hideLoadingDialog();
                Intent intent = new Intent(context, BookshelfActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so going back from the bookshelf does not return
                // here.
                finish();
                context.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case 7:
                hideLoadingDialog();
                // On failure the dialog closes but the user stays on this screen.
                Logger.i("leadTopic", "数据保存失败");
                break;
            default:
                break;
            }
        }

    };

    @Override
    protected void handleMessage() {
        // This base-class hook is the point where loading the major list starts.
        fillData();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the header label changes after the user comes back from
        // LoginActivity. It needs loginButton, which findViews assigns.
        if (PageExtra.isLoggedIn()) {
            loginButton.setText("已登录");
            loginButton.setFocusable(false);
            loginButton.setClickable(false);
        } else {
            loginButton.setText("登录·注册");
            loginButton.setClickable(true);
            loginButton.setFocusable(true);
        }
        super.onResume();
    }

    // 填充数据
    private void fillData() {
        // Majors load only while the list is null or empty. An empty result therefore triggers a
        // new load on each call, while an existing list just closes the dialog.
        if (majorLists == null || majorLists.isEmpty()) {
            showLoadingDialog("正在获取数据，请稍候...");
            new Thread() {
                @Override
                public void run() {
                    majorLists = majorService.selectMajor();
                    handler.sendEmptyMessage(40);
                }
            }.start();
        } else {
            hideLoadingDialog();
        }
    }

    /**
     * 更新类别列表
     */
    private void updateMajorList() {
        // An adapter is built only once. Later 40 messages that find an adapter already set change
        // nothing.
        majorAdapter = (LeadMajorAdapter) MajorList.getAdapter();
        if (majorAdapter == null) {
            if (majorLists != null && majorLists.size() > 0) {
                majorAdapter = new LeadMajorAdapter(majorLists, context);
                MajorList.setAdapter(majorAdapter);
            } else {
                AppUtil.showToast(context, R.drawable.tips_error, R.string.booklead_no_major);
            }
        }
    }

    /**
     * 显示加载框
     */
    private void showLoadingDialog(String title) {
        // Each call puts a new dialog in the field, so hideLoadingDialog reaches only the most
        // recent one.
        progressDialog = MyDialog.createLoadingDialog(context, title);
        progressDialog.show();
    }

    /**
     * 隐藏加载框
     */
    private void hideLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and the field cleared when the activity is destroyed.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    // 设置专业Id

    public void startMain(String majorid) {
        // When a major id is already stored, it is first overwritten with an empty string before
        // the new id is written.
        if (StringUtil.isNotNull(Preference.getInstance_2().readMajorid())) {
            Preference.getInstance_2().writeMajorid("");
        }
        // startOnlineData reads this value back as the classIDs parameter, so it must be written
        // first.
        Preference.getInstance_2().writeMajorid(majorid);
        startOnlineData();
    }

    /**
     * Used on the empty-result and error paths; it ends the same way as handler case 6.
     */
    private void intentBookshelf() {
        Intent intent = new Intent(context, BookshelfActivity.class);
        startActivity(intent);
        finish();
        context.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
