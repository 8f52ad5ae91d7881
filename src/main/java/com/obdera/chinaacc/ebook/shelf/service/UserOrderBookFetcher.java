/*
 * Requests the signed-in account's purchased and recommended books and passes them to shelf
 * storage, to a UserOrderBookListener and to JPush tags. fetch builds a signed URL and queues a
 * BookShelfRequest on the application queue. successListener reads list "0" as bought books and
 * "1" as recommended. A non-empty bought list is synced by a ShelfSyncTask on a new thread.
 * Otherwise every stored shelf book for the account gets status 0. Both callbacks check
 * resultListener for null, so setting it is optional.
 */
package com.obdera.chinaacc.ebook.shelf.service;

import android.content.Context;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.dao.ShelfSyncTask;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.request.BookShelfRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.jpush.util.JPushTagHelper;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserOrderBookFetcher {
	private Context context;

	private String source;

	private Handler handler;

	private UserOrderBookListener resultListener;

	Response.Listener<Map<String, List<Book>>> successListener = new Response.Listener<Map<String, List<Book>>>() {
		@Override
		public void onResponse(Map<String, List<Book>> bookLists) {
			handleResponse(bookLists);
		}

		public void handleResponse(Map<String, List<Book>> bookLists) {
			// A null map is reported as an error with a null message, and the shelf is left
			// untouched.
			if (bookLists == null) {
				if (resultListener != null) resultListener.onError(null);
				return;
			}
			List<Book> boughtBooks = bookLists.get("0");
			List<Book> recommendedBooks = bookLists.get("1");
			// A non-empty "0" list is synced on a new thread. Otherwise every shelf book of the
			// account gets updateBookStatus(..., 0).
			if (boughtBooks != null && boughtBooks.size() > 0) {
				new Thread(new ShelfSyncTask(context, handler, boughtBooks,
						PageExtra.getAccountId(), source, true)).start();
			} else {
				// Runs on the calling thread, unlike the sync branch, so these status updates
				// finish before the listener is notified.
				ShelfDao shelfDao = new ShelfDao(context);
				List<Book> downBooks = shelfDao.getBooks(PageExtra.getAccountId());
				if (downBooks != null && downBooks.size() > 0) {
					for (Book book : downBooks) {
						shelfDao.updateBookStatus(PageExtra.getAccountId(),
								book.getBookId(), 0);
					}
				}
			}

			// The listener is called right after the sync thread starts, so the stored shelf may
			// not yet reflect boughtBooks when onBooksLoaded runs.
			if (resultListener != null) {
				resultListener.onBooksLoaded(boughtBooks, recommendedBooks);
			}
			updateJpushTags(boughtBooks);
		}
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			LogHelper.debug("GetUserOrderBook", "onErrorResponse");
			if (resultListener != null) {
				resultListener.onError(error.getMessage());
			}
		}
	};

	public UserOrderBookFetcher(Context context, String source, Handler handler) {
		this.context = context;
		this.source = source;
		this.handler = handler;
	}

	public void fetch() {
		// A single timestamp feeds both pkey and the time parameter, so the two values always
		// agree. pkey hashes the account id, the timestamp and the sign key, concatenated in that
		// order.
		String timestamp = DateUtil.format(new Date());
		String pkey = HashUtil.hash(PageExtra.getAccountId() + timestamp
				+ AppUrls.getSignKey());

		Map<String, String> params = new HashMap<String, String>();
		params.put("pkey", pkey);
		params.put("time", timestamp);
		params.put("uid", PageExtra.getAccountId());
		params.put("classIDs", AppPreferences.getInstance().getLeadMajorId());
		// smallClassIDs is always sent, with an empty value.
		params.put("smallClassIDs", "");
		params.put("phoneType", "1");
		params.put("version", DeviceInfo.getVersionName(context));
		params.put("platformSource", "1");

		String shelfRequestUrl = StringUtil.buildUrl(AppUrls.getApiHost()
				+ ApiConstants.GET_USER_ORDER_BOOK, params);

		LogHelper.debug("GetUserOrderBook", shelfRequestUrl);
		BaseApplication.getInstance().getRequestQueue().add(new BookShelfRequest(shelfRequestUrl, successListener,
				errorListener));
	}

	/**
	 * Each book adds "book" plus its id and "m" plus its major id. For example, id 12 with major 3
	 * gives "book12" and "m3". The HashSet drops repeated majors. Push is resumed if it was
	 * stopped before the tags are set. A null or empty list leaves the tags unchanged.
	 */
	private void updateJpushTags(List<Book> books) {
		LogHelper.debug("setJpushTags", "勘误推送设置标签");
		if (books != null && books.size() > 0) {
			Set<String> tags = new HashSet<String>();
			for (Book book : books) {
				tags.add(String.format("book%s", book.getBookId()));
				tags.add(String.format("m%s", book.getBookMajorId()));
			}
			if (JPushInterface.isPushStopped(context)) {
				JPushInterface.resumePush(context);
			}
			JPushTagHelper.getInstance().setTags(context, PageExtra.getAccountId(), tags);
		}
	}

	public void setResultListener(UserOrderBookListener resultListener) {
		this.resultListener = resultListener;
	}

	public interface UserOrderBookListener {
		public void onBooksLoaded(List<Book> boughtBooks, List<Book> recommendedBooks);

		public void onError(String error);
	}
}
