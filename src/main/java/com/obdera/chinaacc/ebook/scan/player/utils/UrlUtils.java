/*
 * Static helpers that read the host of a play URL and point a URL's "/sec" path at another host.
 * Both give an empty string when the URL cannot be parsed.
 */
package com.obdera.chinaacc.ebook.scan.player.utils;

import com.obdera.frame.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {
	public static String getHost(String playUrl) {
		String host = "";
		try {
			URL url = new URL(playUrl);
			host = url.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return host;
	}


	public static String toSecureUrl(String host, String playUrl) {
		// 例如
		// playUrl:"http://media.example/sec/ebook/0070011.html";
		// host:"127.0.0.1:11211";
		// return
		// "http://127.0.0.1:11211/ssec/ebook/0070011.html"
		host += "/ssec";
		String playHost = "";
		try {
			URL url = new URL(playUrl);
			playHost = url.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (StringUtil.isEmpty(playHost) || StringUtil.isEmpty(host)) {
			return "";
		}
		// 替换的是playUrl中的host
		return playUrl.replaceFirst(playHost + "/sec", host);
	}

}
