/*
 * Returns the app's display label and the external storage root path.
 */
package com.obdera.frame.util;

import android.content.Context;
import android.os.Environment;

/**
 * 存储路径工具类
 */
public class StoragePathUtils {

    /**
     * 应用名称（应用的label）
     */
    public static String getAppName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // A null label falls back to the package name.
        return label == null ? context.getPackageName() : label.toString();
    }

    /**
     * 存储卡根目录
     */
    public static String getStoragePath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
