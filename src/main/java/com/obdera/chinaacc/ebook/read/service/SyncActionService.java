/*
 * Syncs one book's notes, bookmarks and question marks with the server in a started service.
 * onStartCommand reads the book id from the intent and runs sync on a new thread, then stops
 * itself with the start id. sync reads the local records from ReadDb, posts them as a JSON array
 * with a hashed key, and marks the sent ones as synced. It then writes each record the server
 * returns back into the database with state 1.
 */
package com.obdera.chinaacc.ebook.read.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.read.data.NoteEntry;
import com.obdera.chinaacc.ebook.read.data.ReadDb;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 同步一本书的笔记、书签和提问标记：上传本地的（含删除），以服务器返回的全部记录为准存回本地
 */
public class SyncActionService extends Service {

    private static final String TAG = "SyncActionService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A restarted service can receive a null intent. In that case the book id is null and the
        // service stops at once.
        final String bookId = intent == null ? null : intent.getStringExtra("bookId");
        final String syncTime = intent == null ? null : intent.getStringExtra("syncTime");
        // The account id is read here on the main thread before the worker starts, so the whole
        // sync uses one uid.
        final String uid = PageExtra.getAccountId();
        if (bookId == null) {
            stopSelf(startId);
            // START_NOT_STICKY means the system will not restart this service with a null intent
            // after killing it.
            return START_NOT_STICKY;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    sync(uid, bookId);
                    LogHelper.debug(TAG, syncTime + " synced " + bookId);
                } catch (Exception e) {
                    LogHelper.debug(TAG, "sync failed: " + e);
                }
                // The service stops in every case, even after an exception. Passing startId only
                // stops it if no newer start request has arrived since.
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    /** 同步一本书，在工作线程调用 */
    public static void sync(String uid, String bookId) throws Exception {
        ReadDb db = new ReadDb();
        JSONArray actions = new JSONArray();
        // These records include ones marked as deleted, so the server learns about deletions. The
        // same list is later passed to markSynced, so only what was actually sent gets marked.
        List<NoteEntry> sent = db.queryBookActions(uid, bookId);
        for (NoteEntry a : sent) {
            JSONObject o = new JSONObject();
            o.put("oid", a.actionId);
            o.put("type", a.actionType);
            o.put("state", a.state);
            o.put("chapterId", a.chapterId);
            o.put("chapterName", a.chapterName);
            o.put("sectionId", a.sectionId);
            o.put("sectionName", a.sectionName);
            o.put("htmlIndex", a.htmlIndex);
            o.put("startPtag", a.startLabel);
            o.put("startPosition", a.offset);
            o.put("endPtag", a.endLabel);
            o.put("endPosition", a.endOffset);
            o.put("quoteContent", a.quote);
            o.put("content", a.content);
            o.put("updateTime", a.updateTime);
            actions.put(o);
        }
        String time = DateUtils.formatDate(new Date());
        // A LinkedHashMap keeps the form fields in insertion order in the request body.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("uid", uid);
        params.put("ebookid", bookId);
        params.put("time", time);
        // The signature hashes uid, bookId and time in that order, followed by the key. It uses
        // the same time string that is sent in the "time" field.
        params.put("pkey", HashUtil.hash(uid + bookId + time + AppUrls.getKey()));
        params.put("actions", actions.toString());
        JSONObject res = new JSONObject(post(AppUrls.getBaseUrl() + ApiConstants.SYNC_READ_ACTION, params));
        // On any code other than "1", nothing is marked as synced. The same local records are sent
        // again on the next sync.
        if (!"1".equals(res.optString("code"))) {
            return;
        }
        db.markSynced(uid, sent);
        JSONArray list = res.optJSONArray("actions");
        // A missing "actions" array is treated as empty. getString("oid") throws if an entry has
        // no oid, which stops the rest of the inserts. That exception is caught and logged in the
        // worker thread.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            NoteEntry a = new NoteEntry();
            a.actionId = o.getString("oid");
            a.uid = uid;
            a.bookId = bookId;
            a.actionType = o.optInt("type");
            // Records from the server are stored as already synced, so they are not uploaded again
            // as changes.
            a.state = 1;
            a.chapterId = o.optString("chapterId");
            a.chapterName = o.optString("chapterName");
            a.sectionId = o.optString("sectionId");
            a.sectionName = o.optString("sectionName");
            a.htmlIndex = o.optInt("htmlIndex");
            a.startLabel = o.optString("startPtag");
            // The server sends only start/end tags and positions. pid, startPosition and
            // endPosition are filled from them so local code sees the same values under both
            // names.
            a.pid = a.startLabel;
            a.offset = o.optInt("startPosition");
            a.startPosition = a.offset;
            a.endLabel = o.optString("endPtag");
            a.endOffset = o.optInt("endPosition");
            a.endPosition = a.endOffset;
            a.quote = o.optString("quoteContent");
            a.content = o.optString("content");
            a.updateTime = o.optString("updateTime");
            db.insertAction(a);
        }
    }

    /**
     * Sends the parameters as a URL-encoded form over POST and returns the response body decoded
     * as UTF-8. String.valueOf turns a null value into the text "null" instead of failing.
     */
    private static String post(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws for HTTP error statuses. The exception propagates to sync's
            // caller.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
