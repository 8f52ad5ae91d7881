/*
 * Package helpers: read this app's PackageInfo and signature, install a downloaded apk from the
 * configured path, and end the process.
 */
package com.obdera.frame.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.net.AppConfig;

import java.io.File;

/**
 * 应用包信息工具类
 */
public class PackageUtil {

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // If the lookup fails, a blank PackageInfo holding only packageName comes back, so
            // callers see a null versionName instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            PackageInfo info = new PackageInfo();
            info.packageName = context.getPackageName();
            return info;
        }
    }

    /**
     * 应用签名的MD5
     */
    @SuppressWarnings("deprecation")
    public static String getSign(Context context) {
        try {
            Signature[] signs = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed, through HashUtil.hash of its character form;
            // every other outcome returns an empty string.
            if (signs != null && signs.length > 0)
                return HashUtil.hash(signs[0].toCharsString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 安装下载目录下的官方安装包（appname.apk）
     */
    public static void installApk(Context context) {
        java.util.Properties prop = AppConfig.getInstance().getProperties();
        // The path is the storage root, then downloadpath, then appname.apk, with both values from
        // AppConfig; a missing file returns silently.
        File apk = new File(Environment.getExternalStorageDirectory(), prop.getProperty("downloadpath")
                + File.separator + prop.getProperty("appname") + ".apk");
        if (!apk.exists())
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK is required when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 退出应用
     */
    public static void exit(Activity activity) {
        activity.finish();
        // The process is killed right after finish(), so the rest of the app ends with it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
