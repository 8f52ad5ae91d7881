/*
 * Reports the stored corrigendum time of several products to the server and sets corrigendum
 * status "1" for each product the server lists in reply. syncCorrigendum packs productTimes into a
 * JSON list, signs the call, and queues a Volley GET. handleSyncResponse applies the returned
 * product ids through ShelfDao inside one database transaction and reports through SyncCallback.
 * Code "1" means success and "0" means failure.
 */
package com.obdera.chinaacc.ebook.shelf.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.db.BookDBManager;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrigendumAckSync {

    private Context context;
    /**
     * Maps a product id to its corrigendum time. Each entry becomes one element of
     * corrigendumList.
     */
    private Map<String, String> productTimes;
    private RequestQueue requestQueue;
    private SQLiteDatabase database;
    private ShelfDao shelfDao;
    /**
     * Not null-checked, so it must be non-null before a reply or error arrives.
     */
    private SyncCallback callback;

    public CorrigendumAckSync(Context context, Map<String, String> productTimes, SyncCallback callback) {
        this.context = context;
        this.productTimes = productTimes;
        this.callback = callback;
        requestQueue = BaseApplication.getInstance().getRequestQueue();
        // Opened once here. handleSyncResponse reopens it if it has since been closed or is
        // read-only.
        database = BookDBManager.getInstance().openDatabase();
        shelfDao = new ShelfDao(context);
    }

    public void syncCorrigendum() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            Map<String, String> map = new HashMap<>();

            JSONObject mainJson = new JSONObject();
            JSONArray infoArray = new JSONArray();
            try {
                Set<Map.Entry<String, String>> entries = productTimes.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    JSONObject json = new JSONObject();
                    json.put("productID", entry.getKey());
                    json.put("corrigendumTime", entry.getValue());
                    infoArray.put(json);
                }
                mainJson.put("corrigendumList", infoArray);
                LogHelper.error("dmh",mainJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The same time value must be both hashed into pkey and sent as "time". pkey hashes
            // platform source, app version, time and sign key, in that order.
            String time = DateUtils.getCurrentTime();
            String pkey = HashUtil.hash(
                    AppUrls.getPlatformSource() + DeviceInfo.getVersionName(context) + time + AppUrls.getSignKey());

            // 公共参数
            map.put("pkey", pkey);
            map.put("time", time);

            // 请求参数
            map.put("corrigendMessage",mainJson.toString());
            map.put("platformSource", AppUrls.getPlatformSource());
            map.put("version",DeviceInfo.getVersionName(context));

            String url = StringUtil.buildUrl(AppUrls.getBaseUrl() + ApiConstants.CORRIGENDUM_ACK_PATH, map);
            StringRequest request = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handleSyncResponse(response);
                }
            }, new Response.ErrorListener() {
                // When offline, only the toast below is shown.
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley error, such as a timeout or a non-2xx status, reports code "0".
                    callback.onSyncResult("0","接口异常");
                }
            });
            requestQueue.add(request);
        } else {
            ToastUtil.show(context, "网络连接失败，请联网重试!");
        }
    }

    private void handleSyncResponse(String result) {
        // An empty reply does nothing, and the callback is not called.
        if (StringUtil.isNotEmpty(result)) {
            if (!database.isOpen() || database.isReadOnly()) {
                database = BookDBManager.getInstance().openDatabase();
            }
            try {
                // The transaction starts before parsing, so all status updates land together when
                // endTransaction runs.
                database.beginTransaction();
                JSONObject json = new JSONObject(result);
                if ("1".equals(json.getString("code"))) {
                    List<String> productIds = new ArrayList<>();
                    // Without "productList", the reply still counts as success with nothing to
                    // update.
                    if (json.has("productList")) {
                        JSONArray productArray = json.getJSONArray("productList");
                        int len = productArray.length();
                        for (int c = 0; c < len; c++) {
                            JSONObject jsonObject = productArray.getJSONObject(c);
                            productIds.add(jsonObject.optString("productID"));
                        }
                    }
                    if(productIds != null && !productIds.isEmpty()){
                        for(String productId : productIds){
                            // Entries without "productID" contribute "", which is passed to the
                            // DAO as is.
                            shelfDao.updateCorrigendumStatus(productId,"1");
                        }
                    }
                    callback.onSyncResult("1","数据获取成功");

                } else {
                    // 服务器异常
                    callback.onSyncResult("0","勘误失败 服务器异常");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                callback.onSyncResult("0","数据解析异常");
            } finally {
                // Runs on every path, so the transaction always ends and commits whatever updates
                // were made.
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
    }

    /**
     * Receives code "1" on success or "0" on failure, with a message meant for display.
     */
    public interface SyncCallback{
        void onSyncResult(String code ,String msg);
    }
}
