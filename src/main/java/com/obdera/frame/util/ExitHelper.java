/*
 * Back key double-press to exit: the first press shows a toast, and a second press within INTERVAL
 * milliseconds finishes the activity.
 */
package com.obdera.frame.util;

import android.app.Activity;

import com.obdera.frame.widget.ToastUtil;

/**
 * 再按一次返回键退出
 */
public class ExitHelper {

    private static final long INTERVAL = 2000;
    private static long lastPressTime;

    public static void handleBackPress(Activity activity) {
        long now = System.currentTimeMillis();
        // lastPressTime is static, so every activity shares one window. Presses at 10000 and 11500
        // ms finish the activity; a second press at 12500 toasts again.
        if (now - lastPressTime > INTERVAL) {
            lastPressTime = now;
            ToastUtil.show(activity, "再按一次退出程序");
        } else {
            lastPressTime = 0;
            activity.finish();
        }
    }
}
