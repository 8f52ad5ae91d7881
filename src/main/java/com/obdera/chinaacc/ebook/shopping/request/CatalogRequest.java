/*
 * Downloads a book's catalog XML and writes it to external storage, under the bought or trial
 * directory for that book id, then reports whether the file was written. Which directory is used
 * is fixed at construction. The write happens inside parseNetworkResponse on Volley's worker
 * thread, and the Boolean result reaches the listener through deliverResponse.
 */
package com.obdera.chinaacc.ebook.shopping.request;

import android.os.Environment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.app.util.AppUrls;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 取图书目录（catalog.xml）并存入已购或试读图书目录，返回是否存好
 */
public class CatalogRequest extends Request<Boolean> {

    private final String bookId;

    private final boolean isBuy;

    private final Response.Listener<Boolean> listener;

    /** 登录且已购买时存入已购目录，否则存入试读目录 */
    public CatalogRequest(String bookId, boolean isLogin, boolean isBuy, String url,
                          Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.bookId = bookId;
        this.isBuy = isLogin && isBuy;
        this.listener = listener;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        boolean saved = false;
        try {
            String xml = new String(response.data, "UTF-8").trim();
            // After trimming, a body that does not start with '<' is treated as not being XML:
            // nothing is written and false is delivered.
            if (xml.startsWith("<")) {
                File dir = new File(Environment.getExternalStorageDirectory(),
                        (isBuy ? AppUrls.getBuyBookDir() : AppUrls.getTrialBookDir()) + "/" + bookId);
                // mkdirs creates the base directory and the book-id subdirectory as needed. Its
                // return value is not checked, so a failure surfaces as an exception when the
                // stream is opened.
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(new File(dir, AppUrls.getCatalogFileName()));
                try {
                    // The raw response bytes are written rather than the trimmed string, so the
                    // file keeps the server's exact content.
                    out.write(response.data);
                } finally {
                    // close runs even when write throws, and that exception then falls through to
                    // the outer catch.
                    out.close();
                }
                saved = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions only leave saved as false. Volley always receives a success here, so the
        // error listener is reached only for network-level failures.
        return Response.success(saved, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Boolean response) {
        listener.onResponse(response);
    }
}
