/*
 * Background worker that fetches one book's corrigendum files. addCorrigendums turns each entry
 * into a StringRequest in a local blocking queue, and run hands them one at a time to the
 * application-wide request queue. Each response is decrypted with decryptKey, re-encrypted with
 * AppConstants.appName and written to disk. pendingCount tracks the requests that have not
 * finished saving. setResultListener must be called before addCorrigendums or start, because every
 * report uses the listener without a null check. Success and every failure path call cancel, which
 * ends run at its next blocking take.
 */
package com.obdera.chinaacc.ebook.shelf.service;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.read.crypto.ContentCipher;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.entity.Corrigendum;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues one request per corrigendum and forwards each to the application request queue while
 * online. Outcomes reach BookSyncResultListener as "1" for success, "0" for failure and "-1" for
 * no network, always with bookId as the third argument.
 */
public class BookDownloadThread extends Thread {

	private final BlockingQueue<Request<?>> requestQueue;

	/**
	 * Volatile, so run sees the flag set by cancel from another thread.
	 */
	private volatile boolean stopped;

	private String bookId;

	private String decryptKey;

	/**
	 * Incremented once per queued request and decremented once per successfully written file. The
	 * batch counts as done when it returns to zero.
	 */
	private int pendingCount = 0;

	private BookSyncResultListener resultListener;


	public BookDownloadThread(String bookId, String decryptKey) {
		this.bookId = bookId;
		this.decryptKey = decryptKey;
		pendingCount = 0;
		stopped = false;
		requestQueue = new LinkedBlockingQueue<Request<?>>();

	}

	/**
	 * The flag is set before the interrupt, so the InterruptedException handler in run finds
	 * stopped already true and returns.
	 */
	public void cancel() {
		try {
			stopped = true;
			this.interrupt();
		} catch (Exception e) {
			if (stopped == false) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		while (true) {
			Request<?> request;
			try {
				// Blocks until addCorrigendums queues a request, or until cancel interrupts the
				// thread.
				request = requestQueue.take();
			} catch (InterruptedException e) {
				if (stopped) {
					return;
				}
				request = null;
			}
			try {
				// Connectivity is checked when each request is dispatched, not when it is queued.
				// When offline, "-1" is reported, the request is dropped and the loop waits for
				// the next one.
				if (NetworkUtil.isNetworkAvailable(BaseApplication.appContext)) {
					BaseApplication.getInstance().addToRequestQueue(request);
				} else {
					resultListener.onResult("-1", "无网络连接", bookId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 设置同步信息返回监听
	 */
	public void setResultListener(BookSyncResultListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * 添加需要同步的书籍
	 */
	public void addCorrigendums(List<Corrigendum> corrigendums) {
		if (requestQueue != null && corrigendums != null && !corrigendums.isEmpty()) {
			for (Corrigendum corrigendum : corrigendums) {
				String url = corrigendum.getUrl();
				final String fileName = corrigendum.getFileName();
				// An entry with no url or fileName reports "0" and cancels the thread. The loop
				// then moves on, still counting and queueing the remaining entries.
				if (StringUtil.isEmpty(url) || StringUtil.isEmpty(fileName)) {
					resultListener.onResult("0", "数据获取失败", bookId);
					cancel();
					continue;
				}
				pendingCount++;
				Request<String> request = new StringRequest(url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								saveResponse(response);
							}

							public void saveResponse(String response) {
								try {
									// 先用密钥解密，再重新加密保存
									String content = ContentCipher.decrypt(response,
											decryptKey);
									// The saved file is encrypted with AppConstants.appName
									// instead of decryptKey, so readers of the stored file need
									// that key.
									content = ContentCipher.encrypt(content,
											AppConstants.appName);
									// The file goes to
									// BUY_BOOK_PATH/bookId/htm/fileName.html. Constructing
									// the FileWriter truncates any earlier file, so the content is
									// replaced, not appended.
									String tempFilePath = ReadActivity.BUY_BOOK_PATH
											+ "/" + bookId + "/htm/";
									File temp = new File(tempFilePath
											+ fileName + ".html");
									FileWriter fw = new FileWriter(temp);
									if (temp.exists() && temp.isFile()) {
										fw.write("");
										LogHelper.error("dmh", "文件存在:"
												+ fileName);
									} else {
										temp.createNewFile();
										LogHelper.error("dmh", "文件不存在:"
												+ fileName);
									}
									fw.write(content, 0, content.length());
									fw.flush();
									fw.close();
									// Reached only when the write succeeds. After an exception the
									// count stays above zero, so this batch never reports success.
									pendingCount--;
								} catch (Exception e) {
									e.printStackTrace();
									resultListener.onResult("0", "数据获取异常",
											bookId);
								}
								// Example: three corrigenda set pendingCount to 3, and after the
								// third file is saved it reaches 0, which reports "1" and stops
								// the thread.
								if (pendingCount == 0) {
									resultListener.onResult("1",
											"数据获取成功", bookId);
									cancel();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Any network error reports "0" and stops the worker, regardless
								// of how many other requests are still pending.
								LogHelper.error("dmh", error.toString());
								resultListener.onResult("0", "数据获取失败",
										bookId);
								cancel();
							}
						});
				this.requestQueue.add(request);
			}
		}
	}

	/**
	 * 同步信息返回监听接口
	 */
	public interface BookSyncResultListener {
		public void onResult(String result, String msg, String bookId);
	}

}
