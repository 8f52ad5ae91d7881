/*
 * Makes sure a chapter's HTML file exists locally and reports the outcome to a Handler with
 * message 430 on success or 431 on failure. The static helpers getFile and fetch are also used by
 * ChapterLoadThread and SearchActivity. fetch requests the content, and if the content is marked
 * encrypted it requests the book key and decrypts with it. It then saves the file, encrypted again
 * with AppConstants.appName for purchased books, which is the form ReadUtils.readHtml expects.
 */
package com.obdera.chinaacc.ebook.read.task;

import android.os.Handler;

import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.read.crypto.ContentCipher;
import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地没有的章节从服务器取（试读章节为明文，其余以图书密钥加密），存入图书目录；完成后发 430，失败发 431
 */
public class HtmlLoadThread extends Thread {

    private static final String TAG = "HtmlLoadThread";

    private Handler handler;

    private boolean isBuy;

    private PageInfo chapter;

    public HtmlLoadThread(Handler handler, boolean isBuy, PageInfo chapter) {
        this.handler = handler;
        this.isBuy = isBuy;
        this.chapter = chapter;
    }

    @Override
    public void run() {
        // A null chapter counts as failure. An existing file counts as success without any network
        // request.
        boolean ok = chapter != null && (getFile(chapter).isFile() || fetch(chapter, isBuy));
        handler.sendEmptyMessage(ok ? 430 : 431);
    }

    /** 章节文件：图书目录/htm/htmlPath 的文件名 */
    public static File getFile(PageInfo chapter) {
        // Only the last path segment is used. For example, "Text/ch01.htm" is stored as "ch01.htm"
        // in the HTML directory.
        String[] parts = String.valueOf(chapter.htmlPath).split("/");
        return new File(BookCatalogLoader.getHtmlDir(), parts[parts.length - 1]);
    }

    /** 取章节内容和图书密钥，解密后按本地方式保存 */
    public static boolean fetch(PageInfo chapter, boolean isBuy) {
        try {
            String bookId = ReadActivity.bookId;
            String time = DateUtils.formatDate(new Date());
            Map<String, String> params = new HashMap<String, String>();
            params.put("ebookid", bookId);
            params.put("fileName", chapter.htmlPath);
            params.put("uid", PageExtra.getAccountId());
            params.put("time", time);
            // The content request is signed with bookId, htmlPath and time plus the private key.
            params.put("pkey", HashUtil.hash(bookId + chapter.htmlPath + time + AppUrls.getPrivateKey()));
            JSONObject content = new JSONObject(get(StringUtil.buildUrl(AppUrls.getBaseUrl()
                    + ApiConstants.BOOK_CONTENT, params)));
            if (!"1".equals(content.optString("code"))) {
                LogHelper.debug(TAG, "content refused: " + content.optString("msg"));
                return false;
            }
            String html = content.getString("content");
            // 试读章节是明文，其余以图书密钥加密
            if ("1".equals(content.optString("encrypted"))) {
                // The key request reuses the same uid, book id and time. It drops fileName and
                // signs with bookId and time plus the secret key.
                params.remove("fileName");
                params.put("pkey", HashUtil.hash(bookId + time + AppUrls.getSecretKey()));
                JSONObject keyJson = new JSONObject(get(StringUtil.buildUrl(AppUrls.getBaseUrl()
                        + ApiConstants.BOOK_KEY_URL, params)));
                String key = keyJson.optString("key");
                // The 8-character minimum is needed because the next line takes 4 characters from
                // each end. For example, "ABCDEFGHIJ" gives "ABCDGHIJ".
                if (!"1".equals(keyJson.optString("code")) || key.length() < 8) {
                    return false;
                }
                // 与勘误更新相同：取密钥前 4 位和后 4 位
                String bookKey = key.substring(0, 4) + key.substring(key.length() - 4);
                html = ContentCipher.decrypt(html, bookKey);
            }
            File file = getFile(chapter);
            // The parent directory is created before writing, in case the book directory has no
            // htm folder yet.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Purchased books are stored encrypted with AppConstants.appName, and readHtml
                // decrypts them with the same isBuy flag. Trial books are stored as plain text, so
                // the flag must match on both write and read.
                out.write((isBuy ? ContentCipher.encrypt(html, AppConstants.appName) : html).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            LogHelper.debug(TAG, "fetch failed: " + e);
            // Every failure, including network errors, JSON errors and write errors, becomes
            // false. run then turns it into message 431.
            return false;
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both the connect and read timeouts are 15 seconds, so a stalled server fails the fetch
        // instead of hanging the thread.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
