/*
 * Holds app-wide string constants, three installed-app package names, and a non-final static
 * ANDROID_ID that stays null until some caller assigns it.
 */
package com.obdera.med.ebook.app.config;

public class Constants {
	public static final String server_url = "https://msp.alipay.com/x.htm";

	public final static String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";
	/**安全设备**/
	public static String ANDROID_ID;
	/** 更多APP的包名 判断应用程序是否安装******/
	public static final String packageName1 = "com.obdera.med.phone";
	public static final String packageName2 = "com.obdera.med.safe";
	public static final String packageName3 = "com.obdera.chinaacc.phone";

}
