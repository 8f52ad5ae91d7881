/*
 * Wraps a SettingView panel in a full-width popup and reports which reading settings changed once
 * the panel closes. Closing takes two steps: dismiss() first asks a showing panel to hide with
 * hideIn(). The popup window itself is closed from the panel's close callback, which then passes
 * the theme and text-size flags to the listener.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 阅读设置弹窗（主题、夜间、亮度、字号、字体、行距、翻页方式），关闭时通知设置改变
 */
public class MenuPopup extends PopupWindow {

    private SettingView settingView;

    private SettingChangeListener listener;

    /**
     * isUpdateBitmap：背景或颜色变了；isReloading：需要重新分页
     */
    public interface SettingChangeListener {
        void onSettingChanged(boolean isUpdateBitmap, boolean isReloading);
    }

    public MenuPopup(Activity activity) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        settingView = new SettingView(activity);
        setContentView(settingView.getSettingView());
        // A transparent background, together with outside-touchable and focusable, lets a tap
        // outside the popup or the back key close it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
        settingView.setOnCloseLisenter(new SettingView.OnCloseLisenter() {
            @Override
            public void close(boolean themeChanged, boolean textSizeChanged, boolean restTimeChanged) {
                // super is called so the overridden dismiss() is not entered again. The third flag
                // is not passed on to the listener.
                if (MenuPopup.super.isShowing()) {
                    MenuPopup.super.dismiss();
                }
                if (listener != null) {
                    listener.onSettingChanged(themeChanged, textSizeChanged);
                }
            }
        });
    }

    public void setListener(SettingChangeListener listener) {
        this.listener = listener;
    }

    public SettingView getSettingView() {
        return settingView;
    }

    @Override
    public void showAsDropDown(android.view.View anchor, int xoff, int yoff) {
        settingView.showOut();
        super.showAsDropDown(anchor, xoff, yoff);
    }

    /** 关闭时由设置面板报告改变 */
    @Override
    public void dismiss() {
        if (settingView.isShowing()) {
            settingView.hideIn();
        } else {
            super.dismiss();
        }
    }
}
