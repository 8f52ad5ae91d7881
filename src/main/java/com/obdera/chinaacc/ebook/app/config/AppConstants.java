package com.obdera.chinaacc.ebook.app.config;

/**
 * 
 * 各种常量
 */
public class AppConstants {

	/**
	 * 应用名称
	 */
	public static String appName;
	
	//书名
	public static String bookTitle = "梦想成真电子书";
}
