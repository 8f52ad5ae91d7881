/*
 * Reports whether external storage is mounted, and therefore readable and writable.
 */
package com.obdera.frame.util;

import android.os.Environment;

/**
 * 存储卡状态工具类
 */
public class NetUtil {

    /**
     * SD卡是否可用
     */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
