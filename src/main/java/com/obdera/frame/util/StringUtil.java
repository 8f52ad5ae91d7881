/*
 * String emptiness checks, query-string building and host replacement.
 */
package com.obdera.frame.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 字符串工具类
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 是否含有非空白字符
     */
    public static boolean hasText(String str) {
        return str != null && str.trim().length() > 0;
    }

    /**
     * 拼接请求地址：url?key=value&key=value，参数值按UTF-8编码
     */
    public static String buildUrl(String url, Map<String, String> params) {
        // A null url, or null or empty params, returns the url unchanged.
        if (url == null || params == null || params.isEmpty())
            return url;
        StringBuilder sb = new StringBuilder(url);
        // For example, url u with {a: "b c"} becomes u?a=b+c, and a url that already holds ? gets
        // &a=b+c; parameter order follows the map's iteration order.
        sb.append(url.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first)
                sb.append('&');
            first = false;
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // A null key or value encodes as an empty string.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * 把地址中的主机换成给定的ip（可带端口）
     */
    public static String replaceHost(String url, String ip) {
        if (isEmpty(url) || isEmpty(ip))
            return url;
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = url.indexOf('/', start);
        if (end < 0)
            end = url.length();
        return url.substring(0, start) + ip + url.substring(end);
    }
}
