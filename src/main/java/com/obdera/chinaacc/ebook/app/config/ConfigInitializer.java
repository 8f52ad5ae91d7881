/*
 * Writes fixed build and feature settings into FrameConfig's static fields. It must run before any
 * frame code reads them, and each call resets them to these values.
 */
package com.obdera.chinaacc.ebook.app.config;

import android.content.Context;

import com.obdera.frame.config.FrameConfig;

public class ConfigInitializer{
	
	public static void initConfig(Context context){
		FrameConfig.debugMode = false;
		
		FrameConfig.packageName = "com.obdera.med.ebook";
		FrameConfig.appCode = "cdelmed";
		FrameConfig.versionCode = 330;
		FrameConfig.versionName = "3.3.0";
		FrameConfig.channel = "cpd360";
		
		//是否启用测试模式
		FrameConfig.testMode = false;
		FrameConfig.pushEnabled = false;
		FrameConfig.shareEnabled = false;
		FrameConfig.updateEnabled = true;
		FrameConfig.statEnabled = false;
	}
}
