/*
 * Static shared state for downloads: the waiting books, the one now downloading, and a lazily
 * created record store. DownloadManager adds and removes books, and the service is expected to
 * take them from getQueuedBooks and set the current book.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.frame.activity.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 等待下载的图书队列，DownloadManager 加入，BookDownloadService 依次取出下载
 */
public class DownloadQueue {

	/**
	 * Each single call is synchronized, but iterating the returned list requires synchronizing on
	 * the list itself.
	 */
	private static final List<DownLoadBook> queuedBooks = Collections.synchronizedList(new ArrayList<DownLoadBook>());
	/**
	 * pauseDownload compares against this with equals to decide whether the service must be told
	 * to pause.
	 */
	private static DownLoadBook currentBook;
	private static DownloadRecordStore recordStore;

	/**
	 * Built on first use with the application context and shared afterwards.
	 */
	public static synchronized DownloadRecordStore getRecordStore() {
		if (recordStore == null) {
			recordStore = new DownloadRecordStoreImpl(BaseApplication.appContext);
		}
		return recordStore;
	}

	public static List<DownLoadBook> getQueuedBooks() {
		return queuedBooks;
	}

	public static void addToQueue(DownLoadBook book) {
		// Books equal by DownLoadBook.equals are not queued twice.
		if (!queuedBooks.contains(book)) {
			queuedBooks.add(book);
		}
	}

	public static DownLoadBook getCurrentBook() {
		return currentBook;
	}

	public static void setCurrentBook(DownLoadBook book) {
		currentBook = book;
	}

	public static void removeFromQueue(DownLoadBook book) {
		queuedBooks.remove(book);
	}

	public static void clearQueue() {
		queuedBooks.clear();
	}
}
