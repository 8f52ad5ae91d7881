/*
 * Formats dates with fixed patterns in the Chinese locale. A new SimpleDateFormat is built on
 * every call, so no formatter is shared between threads.
 */
package com.obdera.chinaacc.ebook.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * 日期格式化：日期 yyyy-MM-dd，时间 yyyy-MM-dd HH:mm:ss
 */
public class DateUtils {

	private static final String DAY = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * yyyy-MM-dd
	 */
	public static String format(Date date) {
		return new SimpleDateFormat(DAY, Locale.CHINA).format(date);
	}

	public static String today() {
		return format(new Date());
	}

	/**
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDateTime(Date date) {
		return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(date);
	}

	/**
	 * formatDate and formatTime both return the full date-time string, the same as formatDateTime;
	 * only format gives the date alone.
	 */
	public static String formatDate(Date date) {
		return formatDateTime(date);
	}

	public static String formatTime(Date date) {
		return formatDateTime(date);
	}

	public static String getCurrentTime() {
		return formatDateTime(new Date());
	}
}
