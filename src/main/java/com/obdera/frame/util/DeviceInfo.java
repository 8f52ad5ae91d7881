/*
 * Static lookups of device and app facts, read mostly from manifest meta-data, Build, Settings and
 * system services. Where a value can be missing, it falls back to FrameConfig or AppConfig.
 */
package com.obdera.frame.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.obdera.frame.config.FrameConfig;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.net.AppConfig;

import java.util.regex.Pattern;

/**
 * 设备及应用信息
 */
public class DeviceInfo {

    /**
     * Eleven digits: 1, then 3 to 9, then nine more. isPhoneNumber trims before matching, so
     * surrounding spaces are allowed.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 应用key：manifest中的meta-data APPKEY
     */
    public static String getAppKey(Context context) {
        String key = getMetaData(context, "APPKEY");
        // If the APPKEY meta-data is missing, FrameConfig.appCode is used.
        return key == null ? FrameConfig.appCode : key;
    }

    /**
     * 联盟ID：manifest中的meta-data MEMBERID，没有时为空
     */
    public static String getMemberId(Context context) {
        return getMetaData(context, "MEMBERID");
    }

    /**
     * 渠道号
     */
    public static String getChannelId(Context context) {
        return FrameConfig.channel;
    }

    /**
     * 设备ID：ANDROID_ID，取不到时用机型信息的摘要
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID is replaced by HashUtil.hash of Build.FINGERPRINT plus
        // Build.MODEL.
        return StringUtil.isEmpty(id) ? HashUtil.hash(Build.FINGERPRINT + Build.MODEL) : id;
    }

    /**
     * 推送用的设备标识
     */
    public static String getToken(Context context) {
        // Returns the same value as getDeviceId.
        return getDeviceId(context);
    }

    /**
     * 应用版本名称
     */
    public static String getVersionName(Context context) {
        // When PackageUtil.getPackageInfo falls back to a bare PackageInfo, versionName is null
        // and FrameConfig.versionName is used instead.
        String name = PackageUtil.getPackageInfo(context).versionName;
        return name == null ? FrameConfig.versionName : name;
    }

    /**
     * 系统API级别
     */
    public static String getLevel(Context context) {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * 平台来源：配置platformsource，默认1（android）
     */
    public static String getPlatformSource(Context context) {
        // A missing property gives "1".
        return AppConfig.getInstance().getProperties().getProperty("platformsource", "1");
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width, then height, in pixels, for example 1080*1920; the pair follows the current
        // orientation.
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * 运营商名称
     */
    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives an empty string.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static String getModelName(Context context) {
        return Build.MODEL;
    }

    public static String getBrand(Context context) {
        return Build.BRAND;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 是否为手机号
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }

    private static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Returns null when the app has no meta-data, the key is absent, or the value is not
            // stored as a string. Bundle.getString returns null for a value of another type, such
            // as a purely numeric entry.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
