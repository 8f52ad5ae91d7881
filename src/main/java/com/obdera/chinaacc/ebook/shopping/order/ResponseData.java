/*
 * Holds the result of an order-information request as two entries, a code and the raw response
 * map, read back through the ResultBase getValue lookup.
 */
package com.obdera.chinaacc.ebook.shopping.order;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取订单返回的结果
 */
public class ResponseData extends ResultBase {

    private Map<String, Object> map = new HashMap<String, Object>();

    /**
     * Keys other than "code" and "map" are ignored, so getValue returns null for them.
     */
    public void setValue(Object key, Object value) {
        if ("code".equals(key)) {
            map.put("code", value);
        }
        if ("map".equals(key)) {
            map.put("map", value);
        }
    }

    @Override
    public Object getValue(Object key) {
        Object res = null;
        if ("code".equals(key)) {
            res = map.get("code");
        }
        if ("map".equals(key)) {
            res = map.get("map");
        }
        return res;
    }
}
