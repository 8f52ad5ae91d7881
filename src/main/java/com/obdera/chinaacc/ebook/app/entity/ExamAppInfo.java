/*
 * A serializable bean for one recommended app. It has a getter and setter for each field and no
 * other logic, so values pass through unchanged.
 */
package com.obdera.chinaacc.ebook.app.entity;

import java.io.Serializable;

/**
 * 推荐应用信息（更多应用）
 */
public class ExamAppInfo implements Serializable {

	/**
	 * Fixed at 1, so objects serialized before a field was added or removed still deserialize.
	 * Added fields come back with their defaults.
	 */
	private static final long serialVersionUID = 1L;
	private String recomId;// 推荐id
	private String appPackageName;// 包名
	private String appName;// 应用名称
	private String appNameRecommend;// 推荐语
	private String platform;// 平台
	private String siteName;// 网站名称
	private String downloadLink;// 下载地址
	private String appUrl;// 图标地址
	/**
	 * A primitive int, so it is 0 when never set, while the String fields default to null.
	 */
	private int orderShow;// 显示顺序

	public String getRecomId() {
		return recomId;
	}

	public void setRecomId(String recomId) {
		this.recomId = recomId;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppNameRecommend() {
		return appNameRecommend;
	}

	public void setAppNameRecommend(String appNameRecommend) {
		this.appNameRecommend = appNameRecommend;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public int getOrderShow() {
		return orderShow;
	}

	public void setOrderShow(int orderShow) {
		this.orderShow = orderShow;
	}
}
