/*
 * Fetches a category's book list with a GET request and turns the JSON reply into a map with the
 * keys code, msg and bookListInfo. Parsing happens in parseNetworkResponse on Volley's worker
 * thread. The finished map then reaches the listener through deliverResponse. parseBook converts
 * one JSON item into a Book and is package-visible, so other requests in this package can reuse
 * the same field mapping.
 */
package com.obdera.chinaacc.ebook.shopping.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.shelf.entity.Book;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书城某一类别的图书列表：code、msg、bookListInfo(List&lt;Book&gt;)
 */
public class BookListRequest extends Request<Map<String, Object>> {

    private Response.Listener<Map<String, Object>> listener;

    public BookListRequest(String url, Response.Listener<Map<String, Object>> listener,
                           Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            // The charset comes from the response's Content-Type header, and UTF-8 is used when
            // the header names none.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject json = new JSONObject(text);
            map.put("code", json.optString("code"));
            // The null fallback leaves msg null when the key is absent, whereas code becomes an
            // empty string when absent.
            map.put("msg", json.optString("msg", null));
            List<Book> books = new ArrayList<Book>();
            JSONArray array = json.optJSONArray("bookListInfo");
            // A missing or non-array bookListInfo yields an empty list, never null, so callers can
            // always cast the value and iterate it.
            for (int i = 0; array != null && i < array.length(); i++) {
                books.add(parseBook(array.getJSONObject(i)));
            }
            map.put("bookListInfo", books);
        } catch (Exception e) {
            // Any failure becomes a ParseError, such as malformed JSON, a non-object array element
            // or an unknown charset name. The error listener then runs, and the success listener
            // never sees a partial map.
            return Response.error(new com.android.volley.ParseError(e));
        }
        return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
    }

    /** 书城与书架共用的图书字段 */
    static Book parseBook(JSONObject item) {
        // Every string field uses optString, so an absent key becomes an empty string instead of
        // throwing.
        Book book = new Book();
        book.setBookId(item.optString("productID"));
        book.setBookMajorId(item.optString("classID"));
        book.setBookTopicId(item.optString("smallClassID"));
        book.setBookName(item.optString("productName"));
        book.setBookUrl(item.optString("picPath"));
        book.setBookAuthor(item.optString("author"));
        book.setBookPublisher(item.optString("publisher"));
        book.setBookPublishDate(item.optString("publishDate"));
        book.setBookPage(item.optString("page"));
        book.setBookContent(item.optString("content"));
        book.setBookInitPrice(item.optString("initPrice"));
        book.setBookPrice(item.optString("price"));
        book.setBookIsbn(item.optString("isbn"));
        book.setListNum(item.optString("listNum"));
        // JSON booleans are stored as 1 or 0, and a missing field counts as 0 because optBoolean
        // defaults to false.
        book.setIsBuy(item.optBoolean("isBuy") ? 1 : 0);
        book.setBookCanUseCard(item.optBoolean("canUseCard") ? 1 : 0);
        book.setBookOos(item.optBoolean("oos") ? 1 : 0);
        return book;
    }

    @Override
    protected void deliverResponse(Map<String, Object> response) {
        // A null listener just drops the parsed result.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
