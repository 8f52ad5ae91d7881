/*
 * Fetches the user's card balance and recharge balance with a Volley GET and delivers them as a
 * string-keyed map. parseNetworkResponse decodes the body using the header charset, or UTF-8 when
 * none is named. parseBalanceJson fills the map, and deliverResponse passes it to notifyListener.
 */
package com.obdera.chinaacc.ebook.shelf.request;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CardBalanceRequest extends Request {

    private Response.Listener<Map<String, Object>> listener;

    public CardBalanceRequest(String url, Response.Listener<Map<String, Object>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(Object response) {
        notifyListener((Map<String, Object>) response);
    }

    @Override
    protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
        // Stays null for an empty body or an unsupported charset. The listener then receives null
        // as a successful response.
        Map<String, Object> map = null;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            if (!TextUtils.isEmpty(json)) {
                map = parseBalanceJson(json);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void notifyListener(Map<String, Object> response) {
        if (null != listener) {
            listener.onResponse(response);
        }
    }

    /**
     * Never returns null. For code "1" the map holds code, cardMoney and recharegeMoney; otherwise
     * it holds code and msg. Any exception keeps only the keys put before it. For example, the
     * reply {"code":"0"} has no "msg", so getString throws before any put, and an empty map is
     * returned.
     */
    private Map<String, Object> parseBalanceJson(String result) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject json = new JSONObject(result);
            // getString converts a JSON number to its text, so a numeric 1 also matches "1". A
            // missing "code" throws, and the map comes back empty.
            String code = json.getString("code");
            if (code != null && code.equals("1")) {
                // 1成功 0失败
                String resultCode = json.getString("code");
                // 充值卡余额
                String cardMoney = json.getString("cardMoney");
                // 充值金额余额
                String recharegeMoney = json.getString("recharegeMoney");
                map.put("code", resultCode);
                map.put("cardMoney", cardMoney);
                map.put("recharegeMoney", recharegeMoney);
            } else {
                String msg = json.getString("msg");
                map.put("code", code);
                map.put("msg", msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
