/*
 * Immutable holder for the school id, the site id and a nested site key and course id pair that
 * describe where a download belongs. The constructor builds the nested SiteConfig itself, and
 * callers get it only through getSiteConfig.
 */
package com.obdera.download.down;

import android.text.TextUtils;

/**
 * 功能：下载所属的网校、站点与课程信息
 */
public class SiteInfo {

	private final String schoolId;
	private final String siteId;
	private final SiteConfig siteConfig;

	public SiteInfo(String schoolId, String siteId, String siteKey, String courseId) {
		this.schoolId = schoolId;
		this.siteId = siteId;
		this.siteConfig = new SiteConfig(siteKey, courseId);
	}

	/**
	 * 网校和站点都已知
	 */
	public boolean isAvailable() {
		// Null and empty count the same; siteKey and courseId play no part here.
		return !TextUtils.isEmpty(schoolId) && !TextUtils.isEmpty(siteId);
	}

	public String getSchoolId() {
		return schoolId;
	}

	public String getSiteId() {
		return siteId;
	}

	public SiteConfig getSiteConfig() {
		return siteConfig;
	}

	/**
	 * 站点标识与课程
	 */
	public static class SiteConfig {
		private final String siteKey;
		private final String courseId;

		/**
		 * Package-private, so only this package creates configs.
		 */
		SiteConfig(String siteKey, String courseId) {
			this.siteKey = siteKey;
			this.courseId = courseId;
		}

		public String getSiteKey() {
			return siteKey;
		}

		public String getCourseId() {
			return courseId;
		}
	}
}
