/*
 * Downloads one block of the file with an HTTP Range request and writes it at the block's offset
 * in the target file. The thread reads until its block is full, the stream ends or the owner is
 * paused, saving progress to the owner after every write. It reports its outcome only through
 * finished and failed, which the owner's monitor loop polls to decide whether to wait, restart it
 * or stop.
 */
package com.obdera.download.task;

import com.obdera.frame.log.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 功能：单条下载线程
 * 
 */
public class DownloadThread extends Thread {
	private URL url;
	private long blockSize; // 每条线程下载的大小
	/**
	 * Starts from saved progress and grows as data arrives.
	 */
	private long startOffset; // 每条线程已下载的大小
	private BaseFileDownloader owner;

	private File targetFile;
	private int threadId = -1;
	/**
	 * Neither is set when run does nothing because the block was already complete.
	 */
	private boolean finished = false, failed = false;

	public DownloadThread(BaseFileDownloader fileDownloader, URL url,
			String savePath, String fileName, long readSize, long readedSize,
			int threadId) {
		this.url = url;
		this.blockSize = readSize;
		this.owner = fileDownloader;
		this.threadId = threadId;
		this.startOffset = readedSize;
		targetFile = new File(savePath, fileName);
	}

	@Override
	public void run() {
		if (startOffset < blockSize) {
			// Thread ids start at 1, so block k begins at (k-1)*blockSize: blockSize 4, thread 2
			// and startOffset 1 give 2*4+1-4 = 5.
			long start = threadId * blockSize + startOffset - blockSize; // 开始位置
			HttpURLConnection httpConnection = null;
			try {
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setConnectTimeout(10 * 1000);
				httpConnection.setRequestMethod("GET");
				httpConnection.setRequestProperty("Accept", "*/*");
				httpConnection.setRequestProperty("Accept-Language", "zh-CN");
				httpConnection.setRequestProperty("Referer", url.toString());
				httpConnection.setRequestProperty("Charset", "UTF-8");
				// Last byte of the block, inclusive: thread 2 with blockSize 4 ends at 7; the last
				// block is capped at the file size.
				long endPosition = threadId * blockSize - 1;
				if (endPosition > owner.getFileSize()) {
					endPosition = owner.getFileSize();
				}
				// 设置一段下载的范围
				httpConnection.setRequestProperty("Range", "bytes=" + start
						+ "-" + endPosition);
				httpConnection.setRequestProperty("User-Agent",
						BaseFileDownloader.USER_AGENT);
				httpConnection.setRequestProperty("Connection", "Keep-Alive");
				LogHelper.info("DownloadThread", "线程id" + threadId + "开始位置"
						+ start + "，结束位置" + endPosition);
				// 打开连接
				httpConnection.connect();
			} catch (IOException e) {
				e.printStackTrace();
				// Setup errors mark the thread failed so the owner starts a replacement.
				failed = true;
				return;
			}
			
			try {
				int resultCode = httpConnection.getResponseCode();
				LogHelper.info("DownloadThread", "线程id" + threadId + "，响应码="
						+ resultCode);
				if (resultCode == HttpURLConnection.HTTP_PARTIAL || resultCode == HttpURLConnection.HTTP_OK) {
					int buffer_size = 1024 * 100;

					InputStream in = httpConnection.getInputStream();
					// 服务器忽略Range返回200（整个文件）时，跳到本线程的开始位置
					long skipped = resultCode == HttpURLConnection.HTTP_OK ? 0 : start;
					// skip may skip fewer bytes than asked, so it repeats; a zero or negative
					// result stops the loop.
					while (skipped < start) {
						long n = in.skip(start - skipped);
						if (n <= 0)
							break;
						skipped += n;
					}

					byte[] buffer = new byte[buffer_size];
					// "rwd" makes each write reach the storage device before returning, so saved
					// progress never runs ahead of data on disk.
					RandomAccessFile fos = new RandomAccessFile(targetFile, "rwd");
					fos.seek(start); // 随机写IO

					// 下载完成，或者暂停下载，都会退出
					int readed = 0;
					// Read length is capped at what remains of the block, so a 200 reply covering
					// the whole file never spills into the next block. The pause check comes after
					// the read, so a buffer read at pause time is dropped unsaved and fetched
					// again on resume.
					while (startOffset < blockSize && (readed = in.read(buffer, 0, (int) Math.min(buffer_size, blockSize - startOffset))) != -1
							&& !owner.isPaused()) {
						// 写入文件
						fos.write(buffer, 0, readed);

						startOffset += readed; // 下载量 += 每次读到的大小
						owner.saveThreadProgress(threadId, startOffset);
						owner.addDownloaded(readed); // 整个文件大小+=每次读到的大小
					}
					fos.close();
					in.close();
					// Also set on pause or an early end of stream, not only when the block is
					// full.
					finished = true;
					return;
				} else {
					LogHelper.warn("DownloadThread", "线程id" + threadId + "，异常状态码"
							+ resultCode);
					// Any status other than 200 or 206 is a failure that the owner retries.
					failed = true;
				}
			} catch (OutOfMemoryError e) {
				// Caught separately because it is an Error, not an Exception.
				e.printStackTrace();
				failed = true;
				LogHelper.error("DownloadThread", "线程id" + threadId + "，异常"
						+ e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				LogHelper.error("DownloadThread", "线程id" + threadId + "，异常"
						+ e.toString());
			}

		}
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isFailed() {
		return failed;
	}

}
