/*
 * Runs a background Android service that downloads queued books one at a time and reports to the
 * UI through broadcasts with action com.obdera.frame.downloadUpdate and a cmd extra. A worker
 * thread started in onCreate takes each book from DownloadQueue, makes it the current book and
 * calls startNextDownload, which builds and runs DownloadTask objects. DownloadHandler, on the
 * main thread, receives the tasks' progress, error, unzip and completion messages. A video-type
 * book has two parts, the book video and its record, whose sizes and completion flags sit in
 * shared fields and are merged into one progress value until resetProgress clears them. Receivers
 * for pause, cancel, clean and network loss pause or clean the tasks in downloadTasks.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.SplashActivity;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.download.down.DownloadNotification;
import com.obdera.frame.util.FileUtils;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StoragePathUtils;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.widget.ToastUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载服务类
 */
@SuppressLint("HandlerLeak")
public class BookDownloadService extends Service {
	private CancelReceiver cancelReceiver;
	private PauseReceiver pauseReceiver;
	private CleanReceiver cleanReceiver;
	/**
	 * Pauses every download as soon as a connectivity change leaves the device without a network;
	 * a reconnect does nothing here.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!DeviceUtils.isNetworkConnected(context)) {
				stopAllDownloads();
			}
		}
	};
	private DownloadHandler handler;
	private DownloadRecordStore recordStore;
	private Context context;
	private String storagePath;
	private List<DownloadTask> downloadTasks;
	private DownloadNotification notification;
	/**
	 * Counts progress messages between writes of the downloaded size to recordStore; starting at 4
	 * makes the first progress message write at once, then every fifth one.
	 */
	private int progressCounter = 4;
	private boolean bookCompleted = false;// 此书籍的书籍资源是否下载完成
	private boolean recordCompleted = false;// 此书籍的笔记资源是否下载完成
	/**
	 * Last percentage shown to the user, scaled into 0 to 90 by progress messages and then raised
	 * by the unzip timer; it is read and written on both the main thread and the Timer thread.
	 */
	private int percent = 0;
	/**
	 * The book fields below hold the video part of a two-part book and the record fields its
	 * record part; their sums drive the merged progress.
	 */
	private long bookDownloadSize;
	private long recordDownloadSize;
	private long bookTotalSize;
	private long recordTotalSize;
	// 解压时用于推进进度的定时器
	private Timer timer;
	private String currentBookName;

	@Override
	public void onCreate() {
		super.onCreate();
		this.context = this;
		this.cancelReceiver = new CancelReceiver();
		this.pauseReceiver = new PauseReceiver();
		this.cleanReceiver = new CleanReceiver();
		// Created in onCreate, which runs on the main thread, so task messages are handled on the
		// main looper and not on the worker thread.
		this.handler = new DownloadHandler();
		// The worker thread adds and removes tasks while the receivers walk the list on the main thread.
		this.downloadTasks = new CopyOnWriteArrayList<DownloadTask>();
		storagePath = StoragePathUtils.getStoragePath(this.context);
		notification = DownloadNotification.create(this.context, SplashActivity.class, "下载", R.drawable.ic_launcher);
		this.registerReceivers();
		recordStore = DownloadQueue.getRecordStore();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Looper.prepare gives this thread a message queue of its own; Looper.loop at the
				// end keeps the thread running after the queue is drained.
				Looper.prepare();
				List<DownLoadBook> queuedBooks = DownloadQueue.getQueuedBooks();
				while (queuedBooks.size() > 0) {
					DownLoadBook downLoadBook = queuedBooks.get(0);
					// 设置当前正在下载的书籍对象 是为了启动下载
					DownloadQueue.setCurrentBook(downLoadBook);
					// Returns only after this book's task or tasks have stopped, so books are
					// handled strictly one after another.
					startNextDownload();
					DownloadQueue.removeFromQueue(downLoadBook);
					if (downloadTasks != null) {
						try {
							// 移除该书籍对应的下载任务
							Iterator<DownloadTask> it = downloadTasks.iterator();
							while (it.hasNext()) {
								DownloadTask task = it.next();
								if (!TextUtils.isEmpty(task.getBookId()) && task.getBookId().equals(downLoadBook.getBookId())) {
									downloadTasks.remove(task);
								}
							}
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The queue is re-read each round, so books added or cleared meanwhile
					// (stopAllDownloads clears it) change what runs next.
					queuedBooks = DownloadQueue.getQueuedBooks();
				}
				BookDownloadService.this.stopSelf();
				Looper.loop();// 消息循环队列
			}
		}).start();

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Downloads are paused, the pause broadcast is sent and the unzip timer is stopped before
		// the receivers are unregistered.
		this.stopAllDownloads();
		if (timer != null) {
			timer.cancel();
		}
		this.unregisterReceiver(cancelReceiver);
		this.unregisterReceiver(pauseReceiver);
		this.unregisterReceiver(connectivityReceiver);
		this.unregisterReceiver(cleanReceiver);
		cancelReceiver = null;
		connectivityReceiver = null;
		// The handler recreates recordStore from the context if a message still arrives after
		// this.
		recordStore = null;
		super.onDestroy();
	}

	/**
	 * 启动下载文件下载
	 */
	private void startNextDownload() {

		// Set by the worker thread just before the call; a null current book makes this a no-op.
		DownLoadBook book = DownloadQueue.getCurrentBook();
		if (book != null) {
			currentBookName = book.getBookName();
			String url = book.getDownLoadPath();
			// Takes the text after the last slash as the local file name, e.g. a/b/book.zip gives
			// book.zip; a URL without a slash keeps its whole text.
			String filename = url.substring(url.lastIndexOf("/") + 1, url.length());

			String path = DeviceUtils.getSdCardPath() + File.separator
					+ AppUrls.getDownloadFileName();
			LogHelper.debug("startDownloadFile", "path = " + path + " downloadUrl = " + url);
			if (StringUtil.isEmpty(path) || StringUtil.isEmpty(url)) {
				LogHelper.debug("startDownloadFile", "queue downloadBook = " + book.toString());
				// An empty target path or URL is reported as a download error for this book
				// without creating any task.
				onDownloadError(book.getBookId());
			} else {
				FileUtils.createDir(path);
				// 1.检测网络是否可用
				if (!NetworkUtil.isNetworkAvailable(this.context)) {
					// With no network, or below with too little free space, every queued download
					// is paused, not just this one.
					stopAllDownloads();
					ToastUtil.show(this.context, R.string.no_internet);
				} else {
					DownloadTask task = null;
					// 2.检测sd的空间
					LogHelper.debug("startDownloadFile", "storage/sdcard0/ checkspace = "
							+ DeviceUtils.hasEnoughSpace(context, DeviceUtils.getSdCardPath()));
					if (!DeviceUtils.hasEnoughSpace(this.context, path)) {
						stopAllDownloads();
						DeviceUtils.showTip(this.context, R.drawable.tips_error, R.string.need_bigger_sd);
						LogHelper.debug("startDownloadFile", "手机存储卡剩余空间不够,无法下载");
					} else {
						try {
							if (StringUtil.isNotEmpty(book.getType())
									&& book.getType().equals(DownLoadBook.TYPE_VIDEO)) {
								// A stored record for a video book means one of its two parts is
								// already downloaded; its type tells which.
								DownLoadBook bookRecord = recordStore.getBookRecord(book.getBookId());
								if (bookRecord != null) {
									long downloadSize = bookRecord.getFileSize();

									// The same type as the book means the stored part is the book
									// video itself.
									if (bookRecord.getType().equals(book.getType())) {
										// 只是下载了书本，笔记还没有下载
										bookTotalSize = downloadSize;
										bookDownloadSize = downloadSize;
										bookCompleted = true;
										String recordPath = book.getRecordVideoDownLoad().getDownLoadPath();
										String recordFilename = recordPath.substring(
												recordPath.lastIndexOf("/") + 1, recordPath.length());
										// Only the record part is fetched; start runs on this
										// thread and stop follows once it returns.
										task = new DownloadTask(book.getBookId(), book.getRecordVideoDownLoad()
												.getDownLoadPath(), path, recordFilename, 4,
												handler, this.context, storagePath, recordStore, book
														.getRecordVideoDownLoad().getType());
										downloadTasks.add(task);
										task.start();
										task.stop();
									} else {
										// 只是下载了笔记，书籍还没有下载
										recordTotalSize = downloadSize;
										recordDownloadSize = downloadSize;
										recordCompleted = true;
										task = new DownloadTask(book.getBookId(), url, path, filename, 4, handler,
												context, storagePath, recordStore, book.getType());
										downloadTasks.add(task);
										task.start();
										task.stop();
									}
								} else {
									// 没有下载，书籍和笔记都未下载
									DownloadTask task_book = new DownloadTask(book.getBookId(), url, path, filename, 4,
											handler, this.context, storagePath, recordStore, book.getType());
									String recordPath = book.getRecordVideoDownLoad().getDownLoadPath();
									String recordFilename = recordPath.substring(recordPath.lastIndexOf("/") + 1,
											recordPath.length());
									DownloadTask task_record = new DownloadTask(book.getBookId(), book
											.getRecordVideoDownLoad().getDownLoadPath(), path,
											recordFilename, 4, handler, this.context, storagePath, recordStore, book
													.getRecordVideoDownLoad().getType());
									downloadTasks.add(task_book);
									downloadTasks.add(task_record);
									// a failure of an earlier book's pair does not end this one's polling
									taskFailed = false;
									new Thread(new DownloadRunnable(task_book)).start();
									new Thread(new DownloadRunnable(task_record)).start();
									// Polls once a second and leaves when neither task is running
									// or when a DownloadRunnable has set taskFailed.
									while (!taskFailed) {
										if (task_book.isRunning() || task_record.isRunning()) {
											Thread.sleep(1000);
										} else {
											break;
										}
									}
									// 两个线程都结束或有任务失败后
									task_book.stop();
									task_record.stop();
								}
							} else {
								// 单个文件下载
								task = new DownloadTask(book.getBookId(), url, path, filename, 4, handler, context,
										storagePath, recordStore);
								downloadTasks.add(task);
								task.start();
								task.stop();
							}
						} catch (Exception e) {
							// An exception stops the task in progress, if any, and reports the
							// book as failed; the worker thread then moves on to the next book.
							if (task != null)
								task.stop();
							onDownloadError(book.getBookId());
						}
					}
				}
			}
		}
	}

	/**
	 * This is written by the download threads and read by the polling loop in startNextDownload,
	 * which clears it before starting a book's pair.
	 */
	private boolean taskFailed = false;

	/**
	 * Runs one task of a two-part download on its own thread; on an exception it marks the task
	 * stopped, releases it, sets taskFailed so the poll loop ends, and reports the error.
	 */
	private class DownloadRunnable implements Runnable {
		private DownloadTask task;

		public DownloadRunnable(DownloadTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			try {
				task.start();
			} catch (Exception e) {
				task.setRunning(false);
				task.release();
				taskFailed = true;
				onDownloadError(task.getBookId());
				LogHelper.error(this.getClass().getSimpleName(), e.toString());
			}
		}

	}

	/**
	 * Clears the merged two-part progress after a book ends in error, unzip failure or completion,
	 * so the next book starts from zero sizes and false flags.
	 */
	private void resetProgress() {
		bookDownloadSize = 0;
		recordDownloadSize = 0;
		bookTotalSize = 0;
		recordTotalSize = 0;
		bookCompleted = false;
		recordCompleted = false;
		taskFailed = false;
	}

	/**
	 * 注册各种广播接收器
	 */
	private void registerReceivers() {
		IntentFilter cancelReceiverFilter = new IntentFilter();
		cancelReceiverFilter.addAction("com.obdera.frame.downloadUpdate");
		this.registerAppReceiver(this.cancelReceiver, cancelReceiverFilter);
		IntentFilter connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerAppReceiver(connectivityReceiver, connectivityFilter);
		IntentFilter pauseFilter = new IntentFilter();
		pauseFilter.addAction("pauseFileDownloader");
		this.registerAppReceiver(pauseReceiver, pauseFilter);
		IntentFilter cleanFilter = new IntentFilter();
		cleanFilter.addAction("cleanFileDownloader");
		this.registerAppReceiver(cleanReceiver, cleanFilter);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 runtime receivers must declare whether they are exported; these are
		// registered as not exported, so other apps cannot send to them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	final class PauseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopAllDownloads();
		}
	}

	final class CleanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cleans every task only while a book is current; the timer is cancelled and cleared
			// on the first pass and stays null for the rest.
			DownLoadBook currentBook = DownloadQueue.getCurrentBook();
			if (currentBook != null && downloadTasks != null) {
				Iterator it = downloadTasks.iterator();
				while (it.hasNext()) {
					DownloadTask task = (DownloadTask) it.next();
					task.clean();
					// 清空下载队列之后停止并置空定时器
					if (timer != null) {
						timer.cancel();
					}
					timer = null;
				}
			}
		}
	}

	final class CancelReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only cmd 4 is acted on, pausing every task whose book id matches the bookid extra;
			// the other cmd values sent on this same action, including those this service
			// broadcasts, are ignored.
			int cmd = intent.getIntExtra("cmd", -1);
			// 移除下载
			if (cmd == 4) {
				String bookid = intent.getStringExtra("bookid");
				if (downloadTasks != null) {
					for (int p = 0; p < downloadTasks.size(); p++) {
						if (downloadTasks.get(p).getBookId().equals(bookid)) {
							downloadTasks.get(p).setPaused(true);
						}
					}
				}
			}
		}

	}

	/**
	 * 停止所有下载
	 */
	private void stopAllDownloads() {
		// Works only when the queue has books: each is stored with load state 4, tasks are paused
		// if a book is current, the queue is cleared and cmd 0 is broadcast; the notification is
		// cancelled in every case.
		List<DownLoadBook> books = DownloadQueue.getQueuedBooks();
		if (books != null && books.size() > 0) {
			for (DownLoadBook b : books) {
				recordStore.updateLoadState(b.getBookId(), 4);
			}
			if (DownloadQueue.getCurrentBook() != null && downloadTasks != null) {
				for (DownloadTask task : downloadTasks) {
					task.setPaused(true);
				}
			}
			// 清空下载队列
			DownloadQueue.clearQueue();
			// 发送广播给前台,通知下载全部暂停
			Intent pauseIntent = new Intent();
			pauseIntent.setAction("com.obdera.frame.downloadUpdate");
			pauseIntent.putExtra("cmd", 0);
			this.sendBroadcast(pauseIntent);
		}
		notification.cancel();
	}

	/**
	 * 发现下载出错
	 * 
	 * @param bookId
	 */
	private void onDownloadError(String bookId) {
		// Pauses every task of the failed book, removes the notification and broadcasts cmd -1
		// with the book id; it is called from the worker thread, the download threads and the
		// handler alike.
		LogHelper.debug("BookDownloadService", "downloadError bookId = " + bookId);
		if (downloadTasks != null) {
			for (int i = 0; i < downloadTasks.size(); i++) {
				if (downloadTasks.get(i).getBookId().equals(bookId)) {
					downloadTasks.get(i).setPaused(true);
				}
			}
		}
		notification.cancel();
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.obdera.frame.downloadUpdate");
		errorIntent.putExtra("cmd", -1);
		errorIntent.putExtra("bookid", bookId);
		this.sendBroadcast(errorIntent);
	}

	private class DownloadHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			// Every message carries a map with bookid and bookType entries; msg.what selects the
			// event.
			Map map = (Map) msg.obj;
			String bookId = (String) map.get("bookid");
			String type = (String) map.get("bookType");
			if (recordStore == null)
				recordStore = new DownloadRecordStoreImpl(context);
			switch (msg.what) {
			// 下载进度
			case 5: {
				long downloadSize = (Long) map.get("downloadSize");
				long size = (Long) map.get("size");
				int percent = (Integer) map.get("percent");
				// For a two-part book the message's own sizes are stored in the video or record
				// fields, then replaced by the sums over both parts.
				if (StringUtil.isNotEmpty(type) && !DownLoadBook.TYPE_BOOK.equals(type)) {
					if (DownLoadBook.TYPE_VIDEO.equals(type)) {
						bookDownloadSize = downloadSize;
						bookTotalSize = size;
					} else if (DownLoadBook.TYPE_RECORD.equals(type)) {
						recordDownloadSize = downloadSize;
						recordTotalSize = size;
					}
					// 改变了总的下载size ，和总大小就要改变
					downloadSize = bookDownloadSize + recordDownloadSize;
					size = recordTotalSize + bookTotalSize;
					// 更改下载进度
					percent = (int) ((float) downloadSize / size * 100);
					// Until both parts have reported a total, the message ends here with nothing
					// shown, since the merged percent would leave one part out.
					if (bookTotalSize != 0 && recordTotalSize != 0) {
						LogHelper.error(this.getClass().getSimpleName(), "文件总大小：：" + size);
						LogHelper.error(this.getClass().getSimpleName(), "下载总大小：：" + downloadSize);
					} else {
						LogHelper.error(this.getClass().getSimpleName(), "sizeFile " + bookTotalSize);
						break;
					}
				}
				LogHelper.error(this.getClass().getSimpleName(), "下载进度：：" + percent);
				// Scaling keeps the download within 0 to 90 percent so the unzip timer has room to
				// advance the rest.
				BookDownloadService.this.percent = (int) (percent * 0.9f);
				notification.updateProgress(BookDownloadService.this.percent, currentBookName);
				// A message whose downloaded size has reached the total is not broadcast; the
				// finished state comes from cases 6 and 8.
				if (downloadSize < size) {
					DownloadQueue.getCurrentBook().setDownLoadSize(downloadSize);
					progressCounter++;
					if (progressCounter > 4) {
						recordStore.updateDownloadSize(bookId, downloadSize);
						progressCounter = 0;
					}
					intent.setAction("com.obdera.frame.downloadUpdate");
					intent.putExtra("cmd", 5);
					intent.putExtra("bookid", bookId);
					intent.putExtra("downloadSize", downloadSize);
					intent.putExtra("size", size);
					intent.putExtra("percent", BookDownloadService.this.percent);
					BookDownloadService.this.sendBroadcast(intent);
				}
				break;
			}
			// 下载出错
			case -1:
				LogHelper.error("BookDownloadService", "下载出错");
				onDownloadError(bookId);
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				resetProgress();
				break;
			// 下载完成 开始解压，开始计时（定时器）
			case 6:
				// For a two-part book unzipping starts only when both parts' downloaded sizes
				// equal their nonzero totals; the three listed cases cover every other
				// combination.
				if (StringUtil.isNotEmpty(type) && !DownLoadBook.TYPE_BOOK.equals(type)) {
					boolean isAllBookDown = true;
					boolean isAllRecordDown = false;
					if (bookTotalSize != 0 && bookDownloadSize == bookTotalSize) {
						isAllBookDown = true;
					} else {
						isAllBookDown = false;
					}
					if (recordTotalSize != 0 && recordDownloadSize == recordTotalSize) {
						isAllRecordDown = true;
					} else {
						isAllRecordDown = false;
					}
					if ((isAllBookDown && !isAllRecordDown) || (!isAllBookDown && isAllRecordDown)
							|| (!isAllBookDown && !isAllRecordDown)) {
						// 只是下载完成了其中一项不需要解压，不做操作
						break;
					}
				}
				// 两部分都可能走到这里，先停掉已在运行的定时器
				if (timer != null) {
					timer.cancel();
				}
				// Starts after one second and ticks every two seconds on the Timer's own thread,
				// reusing this message's intent and map.
				timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						percent++;
						notification.updateProgress(percent, currentBookName);
						LogHelper.error("main", "定时任务执行::" + percent);
						// From 98 the next tick shows 99 in the notification but broadcasts 98, so
						// the broadcast value stays at 98 until a completion or failure message
						// stops the timer.
						if (percent >= 99) {
							percent = 98;
						}
						intent.setAction("com.obdera.frame.downloadUpdate");
						intent.putExtra("cmd", 5);
						intent.putExtra("bookid", bookId);
						intent.putExtra("downloadSize", (Long) map.get("downloadSize"));
						intent.putExtra("size", (Long) map.get("size"));
						intent.putExtra("percent", percent);
						BookDownloadService.this.sendBroadcast(intent);
					}
				};
				timer.scheduleAtFixedRate(task, 1000, 2000);
				LogHelper.error("BookDownloadService", "解压中");
				// 发送广播给前台做解压动画
				intent.setAction("com.obdera.frame.downloadUpdate");
				intent.putExtra("cmd", 6);
				intent.putExtra("bookid", bookId);
				BookDownloadService.this.sendBroadcast(intent);
				break;
			// 解压失败
			case 7:
				LogHelper.error("BookDownloadService", "文件解压失败");
				if (downloadTasks != null) {
					try {
						// Walks the list from the end, removing by index, so a removal never
						// shifts an element not yet checked.
						for (int p = downloadTasks.size(); p > 0; p--) {
							if (downloadTasks.get(p - 1).getBookId().equals(bookId)) {
								downloadTasks.remove(p - 1);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 发送广播给前台显示解压失败
				intent.setAction("com.obdera.frame.downloadUpdate");
				intent.putExtra("cmd", 7);
				intent.putExtra("bookid", bookId);
				BookDownloadService.this.sendBroadcast(intent);
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				resetProgress();
				break;
			// 完成
			case 8:
				if (StringUtil.isNotEmpty(type) && !DownLoadBook.TYPE_BOOK.equals(type)) {
					// Any non-book type other than video counts as the record part.
					if (DownLoadBook.TYPE_VIDEO.equals(type)) {
						bookCompleted = true;
					} else {
						recordCompleted = true;
					}
					LogHelper.debug(BookDownloadService.class.getSimpleName(),
							"DownloadBroadcastCMDConstants.COMPLETED , bookCompleted = " + bookCompleted
									+ ", recordCompleted = " + recordCompleted);
					recordStore.markTypeCompleted(bookId, type);
					// Either flag may already be true from startNextDownload's record check, when
					// only the other part had to be downloaded.
					if (bookCompleted && recordCompleted) {
						// 两者全部完成之后再发送完成的状态
						LogHelper.error("BookDownloadService", "下载并解压完成");
						recordStore.markCompleted(bookId);
						notification.cancel();
						// 发送广播给前台显示完成
						intent.setAction("com.obdera.frame.downloadUpdate");
						intent.putExtra("cmd", 8);
						intent.putExtra("bookid", bookId);
						BookDownloadService.this.sendBroadcast(intent);
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						resetProgress();
					}
				} else {
					// A single-file book is complete on its first completion message.
					LogHelper.error("BookDownloadService", "下载并解压完成");
					recordStore.markCompleted(bookId);
					notification.cancel();
					// 发送广播给前台显示完成
					intent.setAction("com.obdera.frame.downloadUpdate");
					intent.putExtra("cmd", 8);
					intent.putExtra("bookid", bookId);
					BookDownloadService.this.sendBroadcast(intent);
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					resetProgress();
				}
				break;
			default:
				break;
			}
		}

	}
}
