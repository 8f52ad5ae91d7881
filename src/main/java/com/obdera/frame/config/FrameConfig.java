/*
 * Static switches and app identity shared across the process; they keep Java defaults (false,
 * null, 0) until startup code sets them.
 */
package com.obdera.frame.config;

/**
 * 框架开关与应用标识，由应用在启动时（ConfigInitializer）设置
 */
public class FrameConfig {

    public static boolean debugMode;
    public static boolean testMode;
    public static boolean pushEnabled;
    public static boolean shareEnabled;
    public static boolean updateEnabled;
    public static boolean statEnabled;

    public static String packageName;
    public static String appCode;
    public static String versionName;
    public static String channel;
    public static int versionCode;
}
