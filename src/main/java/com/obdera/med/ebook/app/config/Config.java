/*
 * Collects the app's integer status and action codes as public static final int constants, so
 * callers compare against shared names rather than bare numbers.
 */
package com.obdera.med.ebook.app.config;

public class Config {

	/* 图书存储 */
	public static final int BOOKSHELF_KEY = 500; // 上传书架book后界面切换

	/* 网络请求 */
	public static final int MAJOR_SAVE_SUCCESS = 3; // 下载关联专业列表

	/**
	 * Success and failure codes come in adjacent pairs with success first, here 4 and 5; the same
	 * pattern holds for 6/7, 30/31, 36/37, 16/17 and 18/19.
	 */
	public static final int BOOK_GAIN_SUCCESS = 4;
	public static final int BOOK_GAIN_FAULT = 5;

	public static final int BOOK_SAVE_SUCCESS = 6;
	public static final int BOOK_SAVE_FAULT = 7;

	public static final int GO_VERIFT_CARD = 8;

	public static final int GO_BOOK_SHOPP = 9; // 去书城
	public static final int GO_BOOK_DETAIL = 10; // 打开详情
	public static final int GO_BOOK_BUY = 11; // 去购买
	public static final int GO_BOOK_DELETE = 12; // 删除

	/**
	 * Values do not follow declaration order (16 to 19 and 15 sit below 29), so a new code must be
	 * checked against every existing value.
	 */
	public static final int DOWNLOAD_PATH_FAULT = 29;

	public static final int DOWNLOAD_INFO_SUCCESS = 30;
	public static final int DOWNLOAD_INFO_FAULT = 31;

	public static final int DIRECTORY_SUCCESS = 36;
	public static final int DIRECTORY_FAULT = 37;

	public static final int USER_NO_SHOPINGBOOK = 38; // 没有购买图书

	public static final int HAS_SAVE_SUCCESS = 16;
	public static final int HAS_SAVE_FAULT = 17;

	public static final int HAS_NET_SUCCESS = 18;
	public static final int HAS_NET_FAULT = 19;

	public static final int HAS_USER_SHOP_SUCCESS = 39;
	public static final int MAJOR_DATE_SUCCESS = 40; // 关联专业列表

	public static final int SHELFLIST = 15; // 我的教材
	public static final int TOPICLIST = 15; // 考试题库

	public static final int ONLINE_FAULT = 404;

}
