/*
 * Shows a short toast from a string or from a string resource id; with a null context both methods
 * do nothing instead of calling Toast.
 */
package com.obdera.frame.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast提示
 */
public class ToastUtil {

    public static void show(Context context, String msg) {
        if (context != null)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        if (context != null)
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
