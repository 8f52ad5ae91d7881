/*
 * Shows and hides a single LoadingDialog held in a static field, so only the most recently shown
 * dialog can be dismissed through this class.
 */
package com.obdera.frame.net;

import android.app.Activity;
import android.content.Context;

import com.obdera.frame.widget.LoadingDialog;

/**
 * 加载对话框辅助类
 *
 */
public abstract class LoadingDialogHelper {

    public static LoadingDialog dialog;

    /**
     * 显示加载框
     *
     * @param context  context
     * @param loadMsg  loadMsg
     */
    public static void show(Context context, String loadMsg) {
        // context must be an Activity, since it is cast. Nothing is shown for a finishing
        // Activity, and each new show replaces the stored reference.
        if (context != null && !((Activity) context).isFinishing()) {
            dialog = new LoadingDialog(context);// 显示加载框
            dialog.show();
            dialog.setMessage(loadMsg);
        }
    }

    /**
     * 隐藏加载框
     *
     * @param context  context
     */
    public static void dismiss(Context context) {
        if (context != null && dialog != null
                && !((Activity) context).isFinishing()) {
            dialog.cancel();// 隐藏加载框
            dialog = null;
        }
    }
}
