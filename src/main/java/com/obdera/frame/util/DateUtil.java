/*
 * Date formatting and parsing helpers built on two fixed patterns. Each call makes its own
 * SimpleDateFormat with Locale.CHINA, so no formatter instance is shared between threads.
 */
package com.obdera.frame.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

    /** 日期时间格式，按字符串排序即按时间排序 */
    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE = "yyyy-MM-dd";

    /**
     * 按指定格式格式化日期
     */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * 格式化为 yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return formatDate(date, DATE);
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm:ss
     */
    public static String format(Date date) {
        return formatDate(date, DATE_TIME);
    }

    /**
     * 距给定时间（yyyy-MM-dd HH:mm:ss）已过去的分钟数，无法解析时返回-1
     */
    public static int elapsedSince(String datetime) {
        // null or empty input returns -1 without trying to parse.
        if (StringUtil.isEmpty(datetime))
            return -1;
        try {
            Date date = new SimpleDateFormat(DATE_TIME, Locale.CHINA).parse(datetime);
            // Converts milliseconds to whole minutes, truncated; a time 90 seconds ago gives 1.
            return (int) ((System.currentTimeMillis() - date.getTime()) / 60000);
        } catch (ParseException e) {
            return -1;
        }
    }
}
