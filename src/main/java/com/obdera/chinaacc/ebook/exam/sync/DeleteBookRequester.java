/*
 * Asks the server to delete one book for the current account and reports the outcome through a
 * MessageHandler. requestDelete signs the call with a hash of account name, book id, current time
 * and a configured key, puts the signature and the fields in the URL query, and queues a Volley
 * JSON POST. The response or error listener then calls the handler directly, not through a message
 * queue.
 */
package com.obdera.chinaacc.ebook.exam.sync;

import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeleteBookRequester {

    private String bookId;
    private MessageHandler callback;

    public DeleteBookRequester(String bookID, MessageHandler callback) {
        this.bookId = bookID;
        this.callback = callback;
    }

    public void requestDelete() {
        String url;
        Map<String, String> pMap = new HashMap<String, String>();
        // 时间
        String time = DateUtil.format(new Date());
        String key = AppConfig.getInstance().getProperties().getProperty("personal_key");
        // 用户名
        String userName = PageExtra.getAccountName();
        // 秘钥
        String value = userName + bookId + time + key;
        // The values are joined in the order userName, bookId, time, key, with no separator,
        // before hashing. The key itself never goes into the URL: only pkey and the other three
        // values are sent.
        String pkey = HashUtil.hash(value);
        // 接口
        String realUrl = AppUrls.getBaseUrl()
                + ApiConstants.DELETE_BOOK_PATH;
        pMap.put("bookID", bookId);
        pMap.put("time", time);
        pMap.put("pkey", pkey);
        pMap.put("sid", userName);
        // All four values travel in the query string built by StringUtil.buildUrl, and the POST
        // carries a null JSON body.
        url = StringUtil.buildUrl(realUrl, pMap);
        LogHelper.info("DeleteBook",url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject json) {
                        handleResponse(json);
                    }

                    // optString yields "" for a missing code, so an absent code falls to the else
                    // branch like any other code. Only code "1" sends what 100 with the book id as
                    // obj; every other reply sends 101 with no obj.
                    public void handleResponse(JSONObject json) {
                        String resultCode = json.optString("code");
                        if (resultCode.equals("1")) {
                            Message msg = new Message();
                            msg.what = 100;
                            msg.obj = bookId;
                            callback.handleMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = 101;
                            callback.handleMessage(msg);
                        }
                    }
                }, new Response.ErrorListener() {

                    // A network or parse error also sends 101, so the handler cannot tell a server
                    // refusal from a failed request.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message msg = new Message();
                        msg.what = 101;
                        callback.handleMessage(msg);
                    }
                });
        BaseApplication.getInstance().addToRequestQueue(request);
    }

}
