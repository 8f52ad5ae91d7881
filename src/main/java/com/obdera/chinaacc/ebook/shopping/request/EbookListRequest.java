/*
 * Fetches the download entries for bought books with a GET request and turns the JSON reply into a
 * list of DownLoadBook objects. Parsing happens in parseNetworkResponse on Volley's worker thread,
 * and the list is delivered through deliverResponse. A reply whose code is not "1" produces an
 * empty list, not an error.
 */
package com.obdera.chinaacc.ebook.shopping.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 已购图书的下载地址：code 为 "1" 时 ebookList 中每项为 ebookID、ebookName、downloadURL、fileSize、videoURL
 */
public class EbookListRequest extends Request<List<DownLoadBook>> {

    private Response.Listener<List<DownLoadBook>> listener;

    public EbookListRequest(String url, Response.Listener<List<DownLoadBook>> listener,
                            Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<List<DownLoadBook>> parseNetworkResponse(NetworkResponse response) {
        List<DownLoadBook> books = new ArrayList<DownLoadBook>();
        try {
            JSONObject json = new JSONObject(new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            // Any other code leaves array null, so the loop is skipped and an empty list is
            // delivered.
            JSONArray array = "1".equals(json.optString("code")) ? json.optJSONArray("ebookList") : null;
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                DownLoadBook book = new DownLoadBook();
                book.setBookId(item.optString("ebookID"));
                book.setBookName(item.optString("ebookName"));
                book.setDownLoadPath(item.optString("downloadURL"));
                // optLong yields 0 when fileSize is missing or not numeric.
                book.setFileSize(item.optLong("fileSize"));
                // has is checked first, so an entry without videoURL keeps the DownLoadBook
                // default instead of receiving an empty string.
                if (item.has("videoURL")) {
                    book.setVideoURL(item.optString("videoURL"));
                }
                books.add(book);
            }
        } catch (Exception e) {
            // Malformed JSON or a non-object list element fails the whole request with a
            // ParseError, and no partial list is delivered.
            return Response.error(new ParseError(e));
        }
        return Response.success(books, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(List<DownLoadBook> response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
