/*
 * Fetches the book shelf with a Volley GET and turns the JSON reply into a map of book lists.
 * Volley calls parseNetworkResponse on a worker thread. It decodes the body and passes it to
 * parseShelfJson. The resulting map, which may be null, is wrapped with the cache headers and
 * later handed by deliverResponse to notifyListener. Key "1" holds recommended books and key "0"
 * the user's purchased books. Each key is present only when the reply carries the matching array.
 */
package com.obdera.chinaacc.ebook.shelf.request;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfRequest extends Request {
    /**
     * May be null, in which case notifyListener drops every result.
     */
    private Response.Listener<Map<String, List<Book>>> listener;

    public BookShelfRequest(String url, Response.Listener<Map<String, List<Book>>> listener, Response.ErrorListener errorListener) {
        // Always a GET, so every query value has to travel inside the url.
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(Object response) {
        // The class extends the raw Request type, so the parsed value arrives as Object and is
        // cast back. The cast holds because parseNetworkResponse returns only this map type, or
        // null, which also passes the cast.
        notifyListener((Map<String, List<Book>>) response);
    }

    @Override
    protected Response<Map<String, List<Book>>> parseNetworkResponse(NetworkResponse response) {
        // 解析字符
        Map<String, List<Book>> map = null;
        try {
            // The charset is taken from the Content-Type header, UTF-8 (JSON's own) when it names
            // none. If the named charset is unsupported, the exception is caught and the map stays
            // null.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Logs the whole reply body at debug level under this class's tag.
            LogHelper.debug("BookShelfRequest", json);
            // An empty body skips parsing and leaves the map null.
            if (!TextUtils.isEmpty(json)) {
                map = parseShelfJson(json);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Even a null map is reported as success. Parse failures therefore reach the listener as a
        // null argument and never reach the error listener.
        return Response.success(map, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void notifyListener(Map<String, List<Book>> response) {
        if (null != listener) {
            listener.onResponse(response);
        }
    }

    /**
     * Returns null for an empty body, for a "code" other than "1", or for malformed JSON. With
     * code "1" the map is returned; a JSONException part-way through its lists returns null too, as
     * the keys already put are no whole shelf.
     */
    private Map<String, List<Book>> parseShelfJson(String result) {
        // A body that StringUtil treats as empty falls through to the final return null.
        if (StringUtil.isNotEmpty(result)) {
            Map<String, List<Book>> map = null;
            try {
                JSONObject json = new JSONObject(result);

                // getString throws if "code" is missing. The catch then returns null.
                if ("1".equals(json.getString("code"))) {
                    // The map is created only after "code" is "1". On every other path the result
                    // stays null.
                    map = new HashMap<>();
                    List<Book> usrBooks = new ArrayList<>();
                    List<Book> recommendBooks = new ArrayList<>();
                    // A missing array leaves key "1" absent rather than mapped to an empty list. A
                    // present but empty array still puts an empty list.
                    if (json.has("recommendList")) {
                        // 推荐图书
                        JSONArray bookArray = json.getJSONArray("recommendList");
                        int bookAmount = bookArray.length();
                        for (int b = 0; b < bookAmount; b++) {
                            // getJSONObject throws for an entry that is not an object. That aborts
                            // the whole parse, and the result is null.
                            JSONObject jsonObject = bookArray.getJSONObject(b);
                            Book book = new Book();
                            // optString yields "" for an absent field, so none of these Book
                            // fields are set to null by the parser.
                            book.setBookId(jsonObject.optString("productID"));
                            book.setBookMajorId(jsonObject.optString("classID"));
                            book.setBookTopicId(jsonObject.optString("smallClassID"));
                            book.setBookMajorName(jsonObject.optString("publisher"));
                            book.setBookName(jsonObject.optString("productName"));
                            book.setBookUrl(jsonObject.optString("picPath"));
                            book.setBookAuthor(jsonObject.optString("author"));
                            book.setBookIntroAuthor(jsonObject.optString("introAuthor"));
                            book.setBookPublisher(jsonObject.optString("publisher"));
                            book.setBookPublishDate(jsonObject.optString("publishDate"));
                            book.setBookPage(jsonObject.optString("page"));
                            book.setBookContent(jsonObject.optString("content"));
                            book.setBookInitPrice(jsonObject.optString("initPrice"));
                            book.setBookPrice(jsonObject.optString("price"));
                            book.setBookRecommend(jsonObject.optString("recommend"));
                            // optBoolean gives false when "canUseCard" is absent or not a boolean.
                            // The flag is stored as the int 1 or 0, and "oos" below is handled the
                            // same way.
                            if (jsonObject.optBoolean("canUseCard")) {
                                book.setBookCanUseCard(1);
                            } else {
                                book.setBookCanUseCard(0);
                            }
                            if (jsonObject.optBoolean("oos")) {
                                book.setBookOos(1);
                            } else {
                                book.setBookOos(0);
                            }
                            book.setBookIsbn(jsonObject.optString("isbn"));
                            // Only recommended books take "accountRat". Purchased books get
                            // "closeDate" instead.
                            book.setGoodRepValue(jsonObject.optString("accountRat"));
                            // 0 marks a book as not bought. The purchased list below sets 1.
                            book.setIsBuy(0);
                            recommendBooks.add(book);
                        }
                        // Recommended books go under key "1".
                        map.put("1", recommendBooks);
                    }
                    if (json.has("userOrderList")) {
                        // 已购图书
                        JSONArray bookArray = json.getJSONArray("userOrderList");
                        int bookAmount = bookArray.length();
                        for (int b = 0; b < bookAmount; b++) {
                            JSONObject jsonObject = bookArray.getJSONObject(b);
                            Book book = new Book();
                            book.setBookId(jsonObject.optString("productID"));
                            book.setBookMajorId(jsonObject.optString("classID"));
                            book.setBookTopicId(jsonObject.optString("smallClassID"));
                            book.setBookMajorName(jsonObject.optString("publisher"));
                            book.setBookName(jsonObject.optString("productName"));
                            book.setBookUrl(jsonObject.optString("picPath"));
                            book.setBookAuthor(jsonObject.optString("author"));
                            book.setBookIntroAuthor(jsonObject.optString("introAuthor"));
                            book.setBookPublisher(jsonObject.optString("publisher"));
                            book.setBookPublishDate(jsonObject.optString("publishDate"));
                            book.setBookPage(jsonObject.optString("page"));
                            book.setBookContent(jsonObject.optString("content"));
                            book.setBookInitPrice(jsonObject.optString("initPrice"));
                            book.setBookPrice(jsonObject.optString("price"));
                            book.setBookRecommend(jsonObject.optString("recommend"));
                            // Only the purchased list carries a close time.
                            book.setCloseTime(jsonObject.optString("closeDate"));
                            if (jsonObject.optBoolean("canUseCard")) {
                                book.setBookCanUseCard(1);
                            } else {
                                book.setBookCanUseCard(0);
                            }
                            if (jsonObject.optBoolean("oos")) {
                                book.setBookOos(1);
                            } else {
                                book.setBookOos(0);
                            }
                            book.setBookIsbn(jsonObject.optString("isbn"));
                            book.setIsBuy(1);
                            usrBooks.add(book);
                        }
                        // Purchased books go under key "0". If both arrays are present, the map
                        // ends with two entries.
                        map.put("0", usrBooks);
                    }
                    // If neither array is present, an empty map is returned rather than null.
                    return map;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
