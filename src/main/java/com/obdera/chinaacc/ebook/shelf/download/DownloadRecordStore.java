/*
 * Persistence contract for per-book download progress, keyed by book ID: load state, downloaded
 * byte count and which part has finished.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;

/**
 * 图书下载记录：下载状态、已下载大小、已完成的部分
 */
public interface DownloadRecordStore {

	/**
	 * 已完成一部分（书或录屏文件）的下载记录，type为已完成部分的类型；没有完成的部分时为null
	 */
	DownLoadBook getBookRecord(String bookId);

	void updateLoadState(String bookId, int state);

	/**
	 * downloadSize is a byte count, stored so a download can later continue from it.
	 */
	void updateDownloadSize(String bookId, long downloadSize);

	void markTypeCompleted(String bookId, String type);

	void markCompleted(String bookId);
}
