/*
 * Downloads one remote file into a local file with several threads, each fetching a fixed-size
 * byte range, and keeps per-thread progress in a database so a later run can resume. A subclass
 * sets context, resolvedUrl, savePath, fileName, threadCount and siteInfo, then calls download,
 * which runs prepareDownload (connect, size, resume state), starts DownloadThread workers and
 * polls them until all stop. Workers report back through addDownloaded and saveThreadProgress.
 * When the first HTTP attempt fails, connect asks a server-IP service for addresses and retries
 * with the host replaced by an IP.
 */
package com.obdera.download.task;

import android.content.Context;

import com.android.volley.ex.HttpClient;
import com.obdera.download.down.SiteInfo;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.FileUtils;
import com.obdera.frame.util.StringUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 功能：下载类
 * 
 */
public abstract class BaseFileDownloader {
	static final String USER_AGENT = "volley/0"; // 下载请求的User-Agent
	protected Context context;
	protected String fileName;

	private String taskKey;
	protected String savePath;
	protected int threadCount;
	private DownloadThread[] threads;

	protected long blockSize;
	protected long fileSize; // 文件总大小
	protected long downloadedBytes; // 已下载的文件大小
	/**
	 * Bytes done per thread, keyed 1..threadCount because thread ids start at 1; a
	 * ConcurrentHashMap because workers write it while the monitor loop reads it.
	 */
	protected Map<Integer, Long> threadProgress;
	protected HttpURLConnection connection;
	protected boolean paused; // 暂停下载
	protected boolean running; // 是否在下载
	protected DownloadTempDao tempDao;
	protected int monitorIntervalMs; // 监测频率ms
	private String[] serverIps; // 下载服务器
	private String currentIp; // 返回的IP

	protected String resolvedUrl; // ip拼接的url
	protected SiteInfo siteInfo; // 课程信息

	protected File saveFile;
	protected int percent; // 百分比

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Called by every worker after each write; synchronized so concurrent additions to the shared
	 * long are not lost.
	 */
	protected synchronized void addDownloaded(int downloaded) {
		downloadedBytes += downloaded;
	}

	/**
	 * Updates the in-memory map and this thread's database row under one lock so the two stay in
	 * step; the row must already exist because the DAO only updates here.
	 */
	protected synchronized void saveThreadProgress(int threadId,
			long currentThreadLength) {
		threadProgress.put(threadId, currentThreadLength);
		tempDao.updateThreadProgress(taskKey, threadId, currentThreadLength);
	}

	public BaseFileDownloader() {
		connection = null;
		downloadedBytes = 0;
		fileSize = 0;
		threadProgress = new ConcurrentHashMap<Integer, Long>();
		paused = false;
		running = true;
		monitorIntervalMs = 1000;
		currentIp = "";
		taskKey = "";
	}

	/**
	 * 连接资源，返回结果
	 * 
	 * @param resourcePath
	 * @return
	 * @throws Exception
	 */
	public boolean connect(String resourcePath) throws Exception {
		// Returns true only on HTTP 200; any other code or any exception falls back to
		// resolveAndConnect. On success the connection stays open and prepareDownload reads
		// Content-Length from it.
		boolean result = false;
		URL url = new URL(resourcePath);
		LogHelper.info("BaseFileDownloader", "下载地址：" + resourcePath);
		try {
			// Resolved here only for logging; an unknown host throws and so goes straight to the
			// IP fallback.
			String ipAddress = InetAddress.getByName(url.getHost()).getHostAddress();
			LogHelper.info("BaseFileDownloader", "ip地址" + ipAddress);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Accept-Language", "zh-CN");
			connection.setRequestProperty("Referer", resourcePath);
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// Asks for no compression so Content-Length is the real byte count that the blocks are
			// split on.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.connect();
			int code = connection.getResponseCode();
			LogHelper.info("BaseFileDownloader", "响应码" + code);
			if (code == 200) {
				result = true;
			} else {
				LogHelper.debug("BaseFileDownloader", "换IP重试连接");
				result = resolveAndConnect(resourcePath, url, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.debug("BaseFileDownloader", "换IP重试连接");
			result = resolveAndConnect(resourcePath, url, result);
		}
		return result;
	}

	private boolean resolveAndConnect(final String resourcePath, URL url,
			boolean result) {
		// For .zip paths each IP in the list is tried in order and the first 200 wins; other paths
		// try the single IP the service returns. If the service gives nothing, the incoming result
		// (false from connect) is returned unchanged.
		if (resourcePath.contains(".zip")) {
			fetchServerIp(true);
			if (serverIps == null || serverIps.length == 0)
				return result;
			int i = 0;
			while (i < serverIps.length) {
				currentIp = serverIps[i];
				result = connectToResolvedIp(resourcePath, url);
				if (result) {
					break;
				}
				i++;
			}
		} else {
			fetchServerIp(false);
			if (StringUtil.isNotEmpty(currentIp)) {
				result = connectToResolvedIp(resourcePath, url);
			}
		}

		return result;
	}

	private boolean connectToResolvedIp(final String resourcePath, URL url) {

		boolean result;
		// resolvedUrl is overwritten here, so download later builds worker URLs from the IP-based
		// URL that succeeded, or from the last one tried.
		resolvedUrl = StringUtil.replaceHost(resourcePath, currentIp);
		LogHelper.info("BaseFileDownloader", "ip地址=" + resolvedUrl);
		try {
			final URL urlOfIP = new URL(resolvedUrl);
			connection = (HttpURLConnection) urlOfIP.openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Accept-Language", "zh-CN");
			connection.setRequestProperty("Referer", resolvedUrl);
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.connect();
			int code = connection.getResponseCode();
			LogHelper.info("BaseFileDownloader", "响应码" + code);
			if (code == 200) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			LogHelper.error("BaseFileDownloader", e.toString());
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 
	 * 获取服务器IP
	 */
	private void fetchServerIp(boolean isZipFile) {
		// Fields are only set when the reply's code is 1, so on any failure serverIps and
		// currentIp keep their previous values.
		String url;
		// 获取服务器IP地址
		String time = DateUtil.format(new Date());
		// The request is signed with a hash of platform source "1", the current time and a fixed
		// salt; the same time is also sent as a parameter.
		String pkey = HashUtil.hash("1" + time + "YOUR_PKEY_SALT");
		Map<String, String> params = new HashMap<String, String>();
		params.put("time", time);
		params.put("pkey", pkey);
		params.put("platformSource", "1");
		// A random value makes each request URL different.
		params.put("random", String.valueOf(new Random().nextLong()));
		if (siteInfo != null && siteInfo.isAvailable()) {
			params.put("schoolID", siteInfo.getSchoolId());
			params.put("siteID", siteInfo.getSiteId());
			params.put("down", "1");
		}
		if (isZipFile) {
			url = StringUtil.buildUrl("http://api.example/analysisApi/getDownIp.shtm", params);

		} else {
			url = StringUtil.buildUrl("http://api.example/analysisApi/getServerIP.shtm", params);
		}

		String reply = new HttpClient().getJson(url);

		try {
			// 解析结果串
			JSONObject json = new JSONObject(reply);
			final int code = json.optInt("code");
			if (code == 1) {
				if (isZipFile) {
					String ipString = json.optString("ip");
					// The zip service returns several IPs joined by '#', so "a#b" yields two
					// entries tried in that order.
					serverIps = ipString.split("#");
				} else {
					currentIp = json.optString("serverIp");
				}
			}

		} catch (Exception e) {
			LogHelper.error("BaseFileDownloader", e.toString());
		}
	}

	private void prepareDownload() throws Exception {
		// taskKey identifies this download in the database as siteKey_courseId; if siteInfo or its
		// config is missing the error is only logged and taskKey stays empty.
		try {
			taskKey = siteInfo.getSiteConfig().getSiteKey() + "_"
					+ siteInfo.getSiteConfig().getCourseId();
		} catch (Exception e) {
			LogHelper.error("BaseFileDownloader", e.toString());
			e.printStackTrace();
		}
		threads = new DownloadThread[threadCount];
		// Must succeed first because the file size comes from this connection's Content-Length.
		if (!connect(resolvedUrl)) {
			throw new Exception("responseCode not equal 200 ");
		}
		fileSize = connection.getContentLength(); // 获取文件大小
		if (fileSize <= 0L) {
			throw new RuntimeException("Unkown file size ");
		}
		LogHelper.info("BaseFileDownloader", "文件名：" + fileName);
		if (StringUtil.isNotEmpty(savePath)) {
			FileUtils.createDir(savePath);
			saveFile = new File(savePath, fileName);
		}
		tempDao = new DownloadTempDao(context);
		// 本地有文件，检查大小
		if (saveFile.exists()) {
			// 大小变化，删数据
			if (saveFile.length() != fileSize) {
				LogHelper.warn("BaseFileDownloader", "文件大小变化，上次%d", saveFile.length());
				saveFile.delete();
				tempDao.deleteByPath(taskKey);
			}
			// 大小没变化，沿用原来数据
		} else {
			// No local file means any saved progress is stale, so it is dropped.
			tempDao.deleteByPath(taskKey);
		}
		// 查询进度并放入map
		Map<Integer, Long> temp = tempDao.queryThreadProgress(taskKey);
		if (temp.size() > 0) {
			for (Map.Entry<Integer, Long> entry : temp.entrySet())
				threadProgress.put(entry.getKey(), entry.getValue());
		}

		// 根据每条线程的进度，算出已下载大小
		if (threadProgress.size() == threads.length) {
			// The saved sum is used only when a row exists for every thread; otherwise download
			// resets all progress to zero.
			for (int i = 0; i < threads.length; i++) {
				downloadedBytes += threadProgress.get(i + 1);
			}
		}

		// Ceiling division so the blocks cover the whole file: fileSize 10 with 3 threads gives
		// 10/3+1 = 4, blocks 0-3, 4-7 and 8-11, the last cut short by the end of the file.
		blockSize = (fileSize % threads.length) == 0 ? fileSize
				/ threads.length : fileSize / threads.length + 1;

		// For example 250 of 1000 bytes gives 25.
		percent = (int) ((float) downloadedBytes / getFileSize() * 100.0f);
		LogHelper.info("BaseFileDownloader", "文件总大小" + fileSize + "，下载块大小" + blockSize);

		onPrepared();
	}

	public void download() throws Exception {
		prepareDownload(); // 准备工作

		// 创建一个要下载的文件占位
		RandomAccessFile randOut = new RandomAccessFile(saveFile, "rw");
		if (fileSize > 0)
			randOut.setLength(fileSize);
		randOut.close();

		URL url = new URL(resolvedUrl);
		// A partial or missing set of rows cannot be mapped to blocks, so every thread restarts
		// from zero.
		if (threadProgress.size() != threads.length) {
			threadProgress.clear();
			for (int i = 0; i < threads.length; i++) {
				threadProgress.put(i + 1, (long) 0);
			}
			downloadedBytes = 0;
		}
		for (int i = 0; i < threads.length; i++) {
			// Only incomplete blocks get a worker; a null slot counts as done in the monitor loop.
			if (threadProgress.get(i + 1) < blockSize
					&& downloadedBytes < fileSize) {
				threads[i] = new DownloadThread(this, url, savePath, fileName,
						blockSize, threadProgress.get(i + 1), i + 1);
				threads[i].setPriority(7);
				threads[i].start();
			} else {
				threads[i] = null;
			}
		}

		// 初始化数据库记录
		tempDao.deleteByPath(taskKey);
		// Rows are rewritten from the current map so every thread id has a row for
		// updateThreadProgress to change.
		tempDao.insertThreadProgress(taskKey, threadProgress);

		// 监测文件下载进度
		while (running) {
			Thread.sleep(monitorIntervalMs);
			// Assumes done until a live, unfinished worker is seen; a failed worker is replaced by
			// a new one resuming from its saved progress, retried on each tick.
			running = false;
			for (int i = 0; i < threads.length; i++) {
				if (threads[i] != null && !threads[i].isFinished()) {
					running = true;

					if (threads[i].isFailed()) {
						threads[i] = new DownloadThread(this, url, savePath,
								fileName, blockSize, threadProgress.get(i + 1),
								i + 1);
						threads[i].setPriority(7);
						threads[i].start();
					}
				}
			}

			percent = (int) ((float) downloadedBytes / fileSize * 100.0f);
			LogHelper.info("BaseFileDownloader", "已下载" + downloadedBytes
					+ "，百分比" + percent);
			onProgress();
		}
		// 下载完成，删除数据库记录
		if (!paused) {
			// A pause keeps the rows so the next download call resumes; a finished download no
			// longer needs them.
			tempDao.deleteByPath(taskKey);
		}

		if (percent >= 100 || paused) {
			close();
		}
	}

	public void close() {
		// Does nothing when prepareDownload never created tempDao.
		if (tempDao != null) {
			tempDao.close();
		}
	}

	public abstract void onPrepared();

	public abstract void onProgress() throws Exception;
}
