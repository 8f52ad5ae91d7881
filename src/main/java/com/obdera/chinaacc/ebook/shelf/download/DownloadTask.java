/*
 * Downloads one book file, or its recording file, through the inherited multi-threaded downloader,
 * then unpacks a zip into the purchased-books directory under storagePath and reports each stage
 * to the Handler. start() runs on the calling thread. download() calls back into onPrepared, which
 * records load state 2, and into onProgress, which posts progress. A run goes on to unzip only if
 * it ends unpaused with downloadedBytes at least fileSize. stop() and clean() end a run, and
 * clean() also deletes the partial file and its resume rows.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.download.down.SiteInfo;
import com.obdera.download.task.BaseFileDownloader;
import com.obdera.download.task.DownloadTempDao;
import com.obdera.frame.log.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 一本图书（或其录屏文件）的多线程下载，下载完成后解压到存储卡的已购图书目录。
 * 进度等通过handler发送：5 进度，6 解压中，7 解压失败，8 完成，-1 出错；obj为Map
 * (bookid、bookType、downloadSize、size、percent)。
 */
public class DownloadTask extends BaseFileDownloader {

	private String bookId;
	private String type;
	private Handler handler;
	private String storagePath;
	private DownloadRecordStore recordStore;

	public DownloadTask(String bookId, String url, String dirPath, String fileName, int threadCount,
			Handler handler, Context context, String storagePath, DownloadRecordStore recordStore) {
		this(bookId, url, dirPath, fileName, threadCount, handler, context, storagePath, recordStore,
				DownLoadBook.TYPE_BOOK);
	}

	public DownloadTask(String bookId, String url, String dirPath, String fileName, int threadCount,
			Handler handler, Context context, String storagePath, DownloadRecordStore recordStore, String type) {
		super();
		this.bookId = bookId;
		this.resolvedUrl = url;
		this.savePath = dirPath;
		this.fileName = fileName;
		this.threadCount = threadCount;
		this.handler = handler;
		this.context = context;
		this.storagePath = storagePath;
		this.recordStore = recordStore;
		this.type = type;
		// 断点记录按图书和类型区分
		this.siteInfo = new SiteInfo(null, null, "book", bookId + "_" + type);
	}

	public String getBookId() {
		return bookId;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * 下载并解压，在调用线程中执行直到完成、暂停或出错
	 */
	public void start() {
		running = true;
		try {
			download();
		} catch (Exception e) {
			LogHelper.error("DownloadTask", e.toString());
			// Running is cleared and the stream and connection are released before -1 is posted,
			// so the handler never sees an error while the task still counts as running.
			running = false;
			release();
			post(-1);
			return;
		}
		running = false;
		// A return from download() while paused, or with fewer bytes than the file size, is
		// treated as a pause: nothing is posted and the receiver keeps its last progress state.
		if (paused || downloadedBytes < fileSize) {
			return;
		}
		// Code 6 goes out first because unpacking runs on this same thread and may take a while; 8
		// or 7 follows it.
		post(6);
		if (unzip()) {
			post(8);
		} else {
			post(7);
		}
	}

	public void stop() {
		running = false;
		release();
	}

	public void release() {
		close();
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * 清除：暂停并删除已下载的文件和断点记录
	 */
	public void clean() {
		// Pausing first stops onProgress from posting further progress before the file and its
		// resume rows are removed.
		setPaused(true);
		if (saveFile != null) {
			saveFile.delete();
		}
		DownloadTempDao dao = new DownloadTempDao(context);
		dao.deleteByPath("book_" + bookId + "_" + type);
		dao.close();
	}

	@Override
	public void onPrepared() {
		recordStore.updateLoadState(bookId, 2);
	}

	@Override
	public void onProgress() throws Exception {
		if (!paused) {
			post(5);
		}
	}

	/**
	 * zip文件解压到已购图书目录（其中每本书一个以图书id命名的目录），其它文件保留在下载目录
	 */
	private boolean unzip() {
		// A file that is not a zip needs no unpacking, counts as success and stays where it was
		// downloaded.
		if (!fileName.endsWith(".zip")) {
			return true;
		}
		File targetDir = new File(storagePath, AppUrls.getBuyBookDir());
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(saveFile));
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent directories are created here because an archive may list a file before
				// its directory entry, or without one.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				for (int n; (n = zip.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.close();
			}
			zip.close();
			// The archive is deleted only after every entry has been written; on any exception it
			// stays, and false makes start() post 7.
			saveFile.delete();
			return true;
		} catch (Exception e) {
			LogHelper.error("DownloadTask", "解压失败 " + e);
			return false;
		}
	}

	/**
	 * Every message carries a new snapshot map, so a receiver tells concurrent tasks apart by
	 * bookid and bookType; percent is the inherited field's value at the moment of posting.
	 */
	private void post(int what) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("bookid", bookId);
		map.put("bookType", type);
		map.put("downloadSize", Long.valueOf(downloadedBytes));
		map.put("size", Long.valueOf(fileSize));
		map.put("percent", Integer.valueOf(percent));
		handler.sendMessage(Message.obtain(handler, what, map));
	}
}
