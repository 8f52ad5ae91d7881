/*
 * Fetches corrigendum entries for one product, sending its last corrigendum time, and stores them
 * for the current account. fetchCorrigendum signs and queues a Volley GET. saveCorrigendum parses
 * the reply inside a database transaction, saves the server's currentDate in AppPreferences,
 * inserts each entry through ShelfDao and reports through CorrigendumCallback. Codes passed back
 * are "2" when entries were received for a known account, "1" for an accepted reply and "0" for
 * failures.
 */
package com.obdera.chinaacc.ebook.shelf.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.entity.Corrigendum;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrigendumSync {

    private RequestQueue requestQueue;
    private ShelfDao shelfDao;
    private String productId;
    private SQLiteDatabase database;
    private String accountId;
    private String corrigendumTime;
    private CorrigendumCallback callback;
    private Context context;

    public CorrigendumSync(Context context, String productId,String corrigendumTime,CorrigendumCallback callback) {
        this.context = context;
        this.callback = callback;
        this.productId = productId;
        // Read once at construction. If it is empty, fetched entries are reported but not stored.
        this.accountId = PageExtra.getAccountId();
        this.corrigendumTime = corrigendumTime;
        shelfDao = new ShelfDao(context);
        requestQueue = BaseApplication.getInstance().getRequestQueue();
        database = BookDBManager.getInstance().openDatabase();
    }

    public void fetchCorrigendum() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            Map<String,String> map = new HashMap<>();
            String time = DateUtils.getCurrentTime();
            // Unlike the acknowledgement call, this pkey starts with the product id, followed by
            // platform source, version, time and sign key.
            String pkey = HashUtil.hash( productId  + AppUrls.getPlatformSource() + DeviceInfo.getVersionName(context) + time + AppUrls.getSignKey());

            // Turns null into "" so the corrigendumTime parameter is always sent.
            if(StringUtil.isEmpty(corrigendumTime)){
                corrigendumTime = "";
            }

            // 公共参数
            map.put("pkey",pkey);
            map.put("time",time);

            // 请求参数
            map.put("productID",productId);
            map.put("corrigendumTime",corrigendumTime);
            map.put("platformSource",AppUrls.getPlatformSource());
            map.put("version",DeviceInfo.getVersionName(context));

            String url = StringUtil.buildUrl(AppUrls.getBaseUrl() + ApiConstants.CORRIGENDUM_PATH,map);
            StringRequest request = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    saveCorrigendum(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onResult("0","接口异常",null);
                }
            });
            requestQueue.add(request);
        } else {
            ToastUtil.show(context, "网络连接失败，请联网重试!");
            // When offline, the callback also gets code "0" in addition to the toast.
            callback.onResult("0","网络连接失败",null);
        }
    }

    private void saveCorrigendum(String result) {
        if (StringUtil.isNotEmpty(result)) {
            if (!database.isOpen() || database.isReadOnly()) {
                database = BookDBManager.getInstance().openDatabase();
            }
            try {
                database.beginTransaction();
                JSONObject json = new JSONObject(result);
                if ("1".equals(json.getString("code"))) {
                    List<Corrigendum> corrigendums = new ArrayList<>();
                    // Stored before the list is parsed. The preference write is outside the
                    // database transaction, so it survives a later parse failure.
                    if(json.has("currentDate")){
                        String currentDate = json.getString("currentDate");
                        LogHelper.error("dmh","这本书的勘误时间：：" + currentDate);
                        AppPreferences.getInstance().setBookShelfErratum(currentDate);
                    }
                    if(json.has("corrigendumList")){
                        JSONArray correArray = json.getJSONArray("corrigendumList");
                        int len = correArray.length();
                        for (int c = 0; c < len; c++) {
                            // A non-object entry throws, and the whole reply is reported as code
                            // "0".
                            JSONObject jsonObject = correArray.getJSONObject(c);
                            Corrigendum item = new Corrigendum();
                            item.setProductId(jsonObject.optString("productID"));
                            item.setPieceId(jsonObject.optString("pieceID"));
                            item.setPieceName(jsonObject.optString("pieceName"));
                            item.setChapterId(jsonObject.optString("chapterID"));
                            item.setChapterName(jsonObject.optString("chapterName"));
                            item.setSectionId(jsonObject.optString("sectionID"));
                            item.setSectionName(jsonObject.optString("sectionName"));
                            item.setContextAfter(jsonObject.optString("contextAfter"));
                            item.setContextBefore(jsonObject.optString("contextBefore"));
                            item.setHrmlUrl(jsonObject.optString("hrmlUrl"));
                            corrigendums.add(item);
                        }
                        // Entries go to the callback with "2" before they are inserted, so the
                        // callback runs before they reach the database. For example, three entries
                        // with an empty accountId report "1" with those three entries, and none
                        // are stored.
                        if (corrigendums != null && !corrigendums.isEmpty() && !StringUtil.isEmpty(accountId)) {
                            callback.onResult("2","数据获取成功",corrigendums);
                            for(Corrigendum corrigendum : corrigendums){
                                shelfDao.insertCorrigendum(accountId, corrigendum);
                            }
                        } else {
                           callback.onResult("1","无数据返回",corrigendums);
                        }
                    }
                    // Also runs after either call from the list branch, so a reply carrying
                    // "corrigendumList" reaches the callback twice.
                    callback.onResult("1","数据获取成功",null);
                } else {
                    callback.onResult("0","code值不为1",null);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                callback.onResult("0","数据解析异常",null);
            } finally {
                // Runs on every path, including a parse failure, ending the transaction with
                // whatever inserts were made.
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }else{
            // An empty reply reports code "0" without touching the database.
            callback.onResult("0","result为空",null);
        }
    }

    public interface CorrigendumCallback{
        /**
         * dataFromServer is null except with "2" and the "1" from the list branch.
         */
        void onResult(String code ,String msg, List<Corrigendum> dataFromServer);
    }
}
