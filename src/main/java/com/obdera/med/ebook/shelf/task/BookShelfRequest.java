/*
 * Fetches the user's shelf with a Volley GET and turns the JSON reply into one flat list of Book
 * objects. Volley calls parseNetworkResponse to decode and parse the body, then deliverResponse
 * hands the list to the success listener. Transport errors go to the error listener passed to the
 * Request constructor. Books from recommendList come first and are marked not bought (isBuy 0),
 * followed by userOrderList entries marked bought (isBuy 1) with their close date. The listener
 * can receive null.
 */
package com.obdera.med.ebook.shelf.task;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.lib.utils.StringUtil;
import com.obdera.med.ebook.shelf.entity.Book;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架的请求
 */
public class BookShelfRequest extends Request<List<Book>> {
	/**
	 * May be null, in which case deliverResponse drops the result without notice.
	 */
	private Response.Listener<List<Book>> successListener;

	public BookShelfRequest(String url,
			Response.Listener<List<Book>> successListener,
			Response.ErrorListener listener) {
		// The error listener goes to Volley's Request, which calls it for network or HTTP
		// failures; this class only handles bodies that arrive successfully.
		super(Method.GET, url, listener);
		this.successListener = successListener;
	}

	@Override
	protected Response<List<Book>> parseNetworkResponse(
			NetworkResponse response) {
		List<Book> books = null;
		try {
			// The charset comes from the Content-Type header, with UTF-8 as the fallback when the
			// header names none.
			String result = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			if (!TextUtils.isEmpty(result)) {
				books = parseBook(result);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Success is reported even when books is null. An empty body, an unsupported charset, a
		// JSON error or a code other than 1 all reach the success listener as null rather than the
		// error listener.
		return Response.success(books,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(List<Book> response) {
		if (successListener != null) {
			// Volley delivers this on the main thread by default, so the listener may touch views.
			successListener.onResponse(response);
		}
	}

	/**
	 * Returns null unless the body parses and code is "1". A JSONException part-way through
	 * returns null too, so the caller does not take a partial list for the whole shelf.
	 */
	private List<Book> parseBook(String result) {
		List<Book> list = null;
		if (StringUtil.isNotNull(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				// getString throws if code is absent, which lands in the catch and yields null. A
				// numeric 1 is turned into the string "1" and still matches.
				String code = jsonObject.getString("code");
				if ("1".equals(code)) {
					// With code 1 the list is non-null even when both arrays are missing, so the
					// caller gets an empty shelf rather than null.
					list = new ArrayList<Book>();
					// 获取没有购买的书籍列表
					if (jsonObject.has("recommendList")) {
						JSONArray recommend = jsonObject
								.getJSONArray("recommendList");
						int recommendListSize = recommend.length();
						for (int i = 0; i < recommendListSize; i++) {
							JSONObject jb = recommend.getJSONObject(i);
							Book book = new Book();
							// optString returns an empty string for an absent key, so missing
							// fields never throw here.
							book.setBookId(jb.optString("productID"));
							book.setBookMajorId(jb.optString("classID"));
							book.setBookTopicId(jb.optString("smallClassID"));
							book.setBookMajorName(jb.optString("publisher"));
							book.setBookName(jb.optString("productName"));
							book.setBookUrl(jb.optString("picPath"));
							book.setBookAuthor(jb.optString("author"));
							book.setBookIntroAuthor(jb.optString("introAuthor"));
							book.setBookPublisher(jb.optString("publisher"));
							book.setBookPublishDate(jb.optString("publishDate"));
							book.setBookPage(jb.optString("page"));
							book.setBookContent(jb.optString("content"));
							book.setBookInitPrice(jb.optString("initPrice"));
							book.setBookPrice(jb.optString("price"));
							book.setBookRecommend(jb.optString("recommend"));
							// Flags are stored as ints: true becomes 1, and an absent or
							// non-boolean value reads as false and becomes 0.
							if (jb.optBoolean("canUseCard")) {
								book.setBookCanUseCard(1);
							} else {
								book.setBookCanUseCard(0);
							}
							if (jb.optBoolean("oos")) {
								book.setBookOos(1);
							} else {
								book.setBookOos(0);
							}
							book.setBookIsbn(jb.optString("isbn"));
							// 0 marks a recommended book that the user has not bought.
							book.setIsBuy(0);
							list.add(book);
						}
					}

					// 获取已购买的书籍列表
					if (jsonObject.has("userOrderList")) {
						JSONArray userOrder = jsonObject
								.getJSONArray("userOrderList");
						int userOrderListSize = userOrder.length();
						for (int i = 0; i < userOrderListSize; i++) {
							JSONObject jb = userOrder.getJSONObject(i);
							Book book = new Book();
							book.setBookId(jb.optString("productID"));
							book.setBookMajorId(jb.optString("classID"));
							book.setBookTopicId(jb.optString("smallClassID"));
							book.setBookMajorName(jb.optString("publisher"));
							book.setBookName(jb.optString("productName"));
							book.setBookUrl(jb.optString("picPath"));
							book.setBookAuthor(jb.optString("author"));
							book.setBookIntroAuthor(jb.optString("introAuthor"));
							book.setBookPublisher(jb.optString("publisher"));
							book.setBookPublishDate(jb.optString("publishDate"));
							book.setBookPage(jb.optString("page"));
							book.setBookContent(jb.optString("content"));
							book.setBookInitPrice(jb.optString("initPrice"));
							book.setBookPrice(jb.optString("price"));
							book.setBookRecommend(jb.optString("recommend"));
							// Only bought books carry a close date; recommended books leave it
							// unset.
							book.setCloseTime(jb.optString("closeDate"));
							if (jb.optBoolean("canUseCard")) {
								book.setBookCanUseCard(1);
							} else {
								book.setBookCanUseCard(0);
							}
							if (jb.optBoolean("oos")) {
								book.setBookOos(1);
							} else {
								book.setBookOos(0);
							}
							book.setBookIsbn(jb.optString("isbn"));
							// 1 marks a bought book, which follows all recommended books in the
							// list.
							book.setIsBuy(1);
							list.add(book);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}
}
