/*
 * Builds the common query parameters for shop requests, returning a fresh mutable map on every
 * call so callers can add their own keys.
 */
package com.obdera.chinaacc.ebook.shopping.util;

import android.content.Context;

import com.obdera.frame.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 商城请求的公共参数
 */
public class ParamUtil {

    /**
     * 返回公共参数 phoneType、platformSource，传入 Context 时再加上 version
     */
    public static Map<String, String> getParams(Object context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phoneType", "1");
        params.put("platformSource", "1");
        // The parameter type is Object, so any non-Context argument, including null, simply omits
        // version instead of failing.
        if (context instanceof Context) {
            params.put("version", DeviceInfo.getVersionName((Context) context));
        }
        return params;
    }
}
