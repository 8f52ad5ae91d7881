package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Stand-in for Tencent Bugly's crash reporting. The served library (com.tencent.bugly:crashreport)
 * loads under Robolectric, but its init contacts Tencent's servers over HTTPS, which no run or test
 * here may do; this stand-in keeps the strategy and reports nothing.
 */
public class CrashReport {

    private static UserStrategy strategy;
    private static String appId;

    public static class UserStrategy {
        private final Context context;
        private boolean uploadProcess = true;

        public UserStrategy(Context context) {
            this.context = context;
        }

        public UserStrategy setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
            return this;
        }
    }

    /**
     * Keeps only appId and installs no crash handler, unlike Bugly's, which catches and reports
     * crashes.
     */
    public static void initCrashReport(Context context, String appId, boolean debug) {
        CrashReport.appId = appId;
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        CrashReport.strategy = strategy;
        initCrashReport(context, appId, debug);
    }
}
