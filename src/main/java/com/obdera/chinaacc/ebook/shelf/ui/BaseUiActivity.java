/*
 * Base class for screens that show the book shelf with a left menu that swipes in. onCreate
 * removes the title bar, registers the activity with the application's activity manager, builds
 * the left menu fragment and mounts it behind the main content, then starts a repeating timer that
 * asks FaqAnswerLoader for answers. init adds the activity-manager entry and onBackPressed removes
 * it. Subclasses get the exit dialog through handleKeyDown and exit, and can override onNavigate
 * and onExit.
 */
package com.obdera.chinaacc.ebook.shelf.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Window;

import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.faq.service.FaqAnswerLoader;
import com.obdera.frame.log.LogHelper;
import com.obdera.med.ebook.view.slidingmenu.SlidingFragmentActivity;
import com.obdera.med.ebook.view.slidingmenu.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class BaseUiActivity extends SlidingFragmentActivity {
    /**
     * Holds this activity itself. It is set in init, so it is non-null only after onCreate has
     * reached init, which onResume and onPause rely on.
     */
    private BaseUiActivity mContext;
    private ModelApplication model;
    protected BookShelfLeftFragment leftMenu;
    /** 正在加载数据时为true，书架据此不弹出清理提示 */
    public boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this stays ahead of
        // super.onCreate and setBehindContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        LogHelper.error("main", "BaseUiActivity");
        // init must run first, because initSlidingMenu commits the leftMenu created there.
        init();
        initSlidingMenu(savedInstanceState);
        queryFaqTime();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseApplication application = (BaseApplication) getApplication();
        // Removes the entry pushed in init. It runs after super.onBackPressed, which may already
        // be finishing the activity.
        application.getActivityManager().popActivity(BaseUiActivity.this);
    }

    private void init() {
        mContext = this;
        model = (ModelApplication) getApplication();
        // The fragment gets this activity and the application object; initSlidingMenu then places
        // it into R.id.menu_frame.
        leftMenu = new BookShelfLeftFragment(mContext, model);
        model.getActivityManager().pushActivity(BaseUiActivity.this);
    }

    private void initSlidingMenu(Bundle savedInstanceState) {
        setBehindContentView(R.layout.menu_frame);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame, leftMenu)
                .commit();
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.bookshelf_baseuiact_shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // With fade degree and behind-scroll scale both at 0.25, the menu dims as it slides and
        // moves a quarter as far as the content above it. Full-screen touch mode lets a swipe
        // anywhere on the content open it.
        sm.setFadeDegree(0.25f);
        sm.setBehindScrollScale(0.25f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session timing: this call pairs with MobclickAgent.onPause below, and both use the
        // same activity.
        MobclickAgent.onResume(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }

    /**
     * 程序退出的按钮点击
     */
    protected void exit() {
        // The wrapper gives the dialog the Holo light dialog theme whatever the activity's own
        // theme is. The cancel button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(new ContextThemeWrapper(BaseUiActivity.this,
                android.R.style.Theme_Holo_Light_Dialog))
                .setTitle("退出提示")
                .setMessage("您真的要退出吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onExit();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 确定退出按钮的点击
     */
    protected void onExit() {
        // Default confirm action. Subclasses can override it to run their own steps around
        // DeviceUtils.exitApp.
        DeviceUtils.exitApp(mContext);
    }

    /**
     * 切换到左侧菜单中的某一项，由子类实现
     */
    public void onNavigate(int tabId) {
    }

    /**
     * 按下返回键时弹出退出提示，其他按键交给默认处理
     */
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so a subclass that forwards onKeyDown here shows
        // the dialog rather than reaching onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void queryFaqTime() {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                FaqAnswerLoader.getInstance(mContext).requestAnswers();
            }
        };
        // The first run comes after 5*60*1000 = 300000 ms (5 minutes), then every 1800000 ms (30
        // minutes). The task runs on the Timer's own background thread, not the UI thread.
        timer.scheduleAtFixedRate(task, 5 * 60 * 1000, 30 * 60 * 1000);
    }

}
