/*
 * Parses server timestamps and reformats them for display, returning "" when the input is missing
 * or cannot be parsed. The String overloads parse with parseDate and pass the Date to the matching
 * Date formatter. All four formats are shared static instances.
 */
package com.obdera.chinaacc.ebook.faq.util;

import com.obdera.frame.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @ClassName FaqDateUtils
 * @Description 自定义提交时间格式
 */
public class FaqDateUtils {

	public static final SimpleDateFormat shortFormat = new SimpleDateFormat("d/M HH:mm");   	//eg：5/2 18:24
	public static final SimpleDateFormat longFormat = new SimpleDateFormat("yyyy.M.d HH:mm");	//eg：2015.5.4 06:32
	private static final SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public static String formatShort(Date date) {
		return date != null ? shortFormat.format(date) : "";
	}

	public static String formatLong(Date date) {
		return date != null ? longFormat.format(date) : "";
	}

	public static String formatShort(String dateStr) {
		return formatShort(parseDate(dateStr));
	}

	public static String formatLong(String dateStr) {
		return formatLong(parseDate(dateStr));
	}

	/**
	 * Tries the pattern with seconds first, then the one with minutes, so input without seconds
	 * fails the first and parses with the second. Null, empty, or text matching neither pattern
	 * returns null, which the formatters turn into "".
	 */
	public static Date parseDate(String dateStr) {
		Date date = null;
		if (StringUtil.isNotEmpty(dateStr)) {
			try {
				date = fullFormat.parse(dateStr);
			} catch (ParseException e) {
				try {
					date = minuteFormat.parse(dateStr);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
		}
		return date;
	}

}
