/*
 * Process-wide singleton that drives book downloads together with DownloadQueue and
 * BookDownloadService. Starting writes state 2 to the book and its record, adds it to the static
 * queue and starts the service, which takes books from that queue. Pausing writes state 4 and, if
 * the book is the current one, broadcasts cmd 4 to the service before removing it from the queue.
 * Deleting pauses, forgets the ID and removes the downloaded files. startQueue restarts the
 * service after it paused everything, unless autoDownload was switched off.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import android.content.Context;
import android.content.Intent;

import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.frame.activity.BaseApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 图书下载管理：把图书加入下载队列并启动 BookDownloadService，暂停、继续、删除下载
 */
public class DownloadManager {

	/**
	 * Created lazily under the class lock; only the application context is kept, so no activity is
	 * held.
	 */
	private static DownloadManager instance;

	private Context context;
	/** 已开始（下载中或暂停）的图书 */
	private final Set<String> downloadingIds = new LinkedHashSet<String>();
	/** 下载服务暂停全部后是否自动重新下载队列中的图书 */
	private boolean autoDownload = true;

	private DownloadManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	/**
	 * Relies on BaseApplication.appContext being set before the first call.
	 */
	public static DownloadManager getInstance() {
		return getInstance(BaseApplication.appContext);
	}

	public void setAutoDownload(boolean autoDownload) {
		this.autoDownload = autoDownload;
	}

	/**
	 * 开始下载：加入队列，启动下载服务
	 */
	public void startDownload(String uid, DownLoadBook book, int flag) {
		if (book == null) {
			return;
		}
		book.setLoadState(2);
		// The ID set keeps first-start order and ignores repeats; the queue likewise ignores a
		// book already queued.
		downloadingIds.add(book.getBookId());
		DownloadQueue.getRecordStore().updateLoadState(book.getBookId(), 2);
		DownloadQueue.addToQueue(book);
		// Calling startService while the service runs delivers another start to it rather than
		// creating a second instance.
		context.startService(new Intent(context, BookDownloadService.class));
	}

	/**
	 * 继续下载：从已下载的位置接着下载
	 */
	public void resumeDownload(String uid, DownLoadBook book, int flag) {
		startDownload(uid, book, flag);
	}

	/**
	 * 暂停下载：正在下载的通知服务暂停（cmd 4），排队的移出队列
	 */
	public void pauseDownload(String uid, DownLoadBook book) {
		if (book == null) {
			return;
		}
		book.setLoadState(4);
		DownloadQueue.getRecordStore().updateLoadState(book.getBookId(), 4);
		// equals decides whether this is the book in progress; only then is the pause broadcast,
		// and setPackage limits it to this app.
		if (DownloadQueue.getCurrentBook() != null && DownloadQueue.getCurrentBook().equals(book)) {
			Intent intent = new Intent("com.obdera.frame.downloadUpdate");
			intent.setPackage(context.getPackageName());
			intent.putExtra("cmd", 4);
			intent.putExtra("bookid", book.getBookId());
			context.sendBroadcast(intent);
		}
		// Removing from the queue also covers a book that was only waiting.
		DownloadQueue.removeFromQueue(book);
	}

	/**
	 * 删除下载：暂停并删除已下载的文件
	 */
	public void deleteDownload(DownLoadBook book) {
		if (book == null) {
			return;
		}
		pauseDownload("", book);
		// Deleting drops the ID from downloadingIds, while a pause alone keeps it there.
		removeDownload(book.getBookId());
		// Files are found inside the download folder by the last path segment of each download
		// path; a path ending in /books/a.zip deletes a.zip there.
		String dir = DeviceUtils.getSdCardPath() + File.separator + AppUrls.getDownloadFileName();
		// Covers the book and the object returned by getRecordVideoDownLoad; null entries and null
		// paths are skipped.
		for (DownLoadBook part : new DownLoadBook[] { book, book.getRecordVideoDownLoad() }) {
			if (part != null && part.getDownLoadPath() != null) {
				String url = part.getDownLoadPath();
				new File(dir, url.substring(url.lastIndexOf("/") + 1)).delete();
			}
		}
	}

	/**
	 * 下载结束（完成、失败或删除）的图书不再记为下载中
	 */
	public void removeDownload(String bookId) {
		downloadingIds.remove(bookId);
	}

	public Iterable<String> getDownloadingIds() {
		// Returns a copy, so callers can iterate while IDs are added or removed.
		return new ArrayList<String>(downloadingIds);
	}

	/**
	 * 下载服务暂停全部之后：允许自动下载时重新下载队列中的图书
	 */
	public void startQueue() {
		// Does nothing when the queue is empty, and also when autoDownload is off.
		if (autoDownload && !DownloadQueue.getQueuedBooks().isEmpty()) {
			context.startService(new Intent(context, BookDownloadService.class));
		}
	}
}
