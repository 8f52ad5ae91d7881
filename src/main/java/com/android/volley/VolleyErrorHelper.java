/*
 * Maps a Volley error to one fixed user-facing message by testing its type in a fixed order.
 * Anything that matches no branch, null included since instanceof is false for null, gets the
 * generic failure message at the end.
 */
package com.android.volley;

import android.content.Context;

/**
 * Turns a Volley error into a message a user can read. (App class kept in Volley's package, where the
 * code imports it from.)
 */
public class VolleyErrorHelper {

    public static String getMessage(Object error, Context context) {
        if (error instanceof TimeoutError) {
            return "网络请求超时，请稍后重试";
        } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
            return "网络连接失败，请检查网络";
        } else if (error instanceof ServerError || error instanceof AuthFailureError) {
            // ServerError and AuthFailureError are VolleyError subclasses, so the cast holds. The
            // status code is added only when a response arrived; for example, a 503 reply yields
            // the server-error message with 503 in parentheses.
            NetworkResponse response = ((VolleyError) error).networkResponse;
            return response == null ? "服务器出错，请稍后重试" : "服务器出错（" + response.statusCode + "），请稍后重试";
        } else if (error instanceof ParseError) {
            return "数据解析出错";
        }
        return "网络请求失败，请稍后重试";
    }
}
