package com.obdera.base.util;

import com.obdera.frame.crypto.HashUtil;

/**
 * 接口参数签名（MD5，同 HashUtil.hash）
 */
public class SignUtils {

	public static String sign(String str) {
		return HashUtil.hash(str);
	}
}
