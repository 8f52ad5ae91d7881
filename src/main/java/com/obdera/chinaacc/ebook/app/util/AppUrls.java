/*
 * Exposes named settings from the asset url.properties through static getters, each of which looks
 * up one key via get. Every getter returns null when the properties cannot be loaded or the key is
 * missing, so callers that build paths or URLs from them must handle null.
 */
package com.obdera.chinaacc.ebook.app.util;

import com.obdera.chinaacc.ebook.app.config.AssetConfig;

import java.util.Properties;

/**
 * 
 * 接口地址、密钥及目录名，读取asset下的url.properties（由AssetConfig初始化）
 */
public class AppUrls {

	/**
	 * Properties are requested from AssetConfig anew on every call; any caching is up to
	 * AssetConfig.
	 */
	private static String get(String key) {
		Properties properties = AssetConfig.getInstance().loadProperties();
		return properties == null ? null : properties.getProperty(key);
	}

	/** 电子书接口地址 **/
	public static String getBaseUrl() {
		return get("baseurl");
	}

	/** 订单、目录接口地址 **/
	public static String getApiUrl() {
		return get("apiurl");
	}

	/** 书架、目录接口主机 **/
	public static String getApiHost() {
		return get("apihost");
	}

	/** 书城、知识点接口主机 **/
	public static String getHost() {
		return get("host");
	}

	/** 接口密钥 **/
	public static String getKey() {
		return get("key");
	}

	public static String getSignKey() {
		return get("signkey");
	}

	public static String getSecretKey() {
		return get("secretkey");
	}

	/** 图书目录密钥 **/
	public static String getPrivateKey() {
		return get("privatekey");
	}

	public static String getPlatformSource() {
		return get("platformsource");
	}

	/** 公司电话 **/
	public static String getCompanyPhone() {
		return get("companyphone");
	}

	/** 已购图书目录（存储卡下） **/
	public static String getBuyBookDir() {
		return get("buybookdir");
	}

	/**
	 * Alias of getBuyBookDir that reads the same buybookdir key, so both names always return the
	 * same directory.
	 */
	public static String getBoughtBookDir() {
		return getBuyBookDir();
	}

	/** 试读图书目录（存储卡下） **/
	public static String getTrialBookDir() {
		return get("trialbookdir");
	}

	/** 下载目录（存储卡下） **/
	public static String getDownloadFileName() {
		return get("downloadfilename");
	}

	/** 图书目录文件名（小写） **/
	public static String getCatalogFileName() {
		return get("catalogfilename");
	}
}
