/*
 * Logger that sends each line to logcat and also appends it, with a timestamp, to <package>.txt in
 * the external storage root. Every public method goes through log(), which formats the text and
 * then calls writeFile().
 */
package com.obdera.frame.log;

import android.os.Environment;
import android.util.Log;

import com.obdera.frame.config.FrameConfig;
import com.obdera.frame.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 默认日志输出：写到logcat，并追加到存储卡根目录下的 包名.txt（LogHelper.shareLogFile 分享的文件）
 */
public class DefaultLogger implements Logger {

	/**
	 * Indexed by the android.util.Log priority, which runs from VERBOSE 2 to ERROR 6; for example
	 * Log.WARN (5) gives "W". Indexes 0 and 1 are unused.
	 */
	private static final String[] LEVELS = { "", "", "V", "D", "I", "W", "E" };

	private void log(int level, String tag, String msg, Object... args) {
		// String.format runs only when arguments are given, so a plain message that contains % is
		// logged as is.
		String text = args == null || args.length == 0 ? msg : String.format(msg, args);
		// String.valueOf turns a null message into "null", because Log.println rejects a null
		// message.
		Log.println(level, tag, String.valueOf(text));
		writeFile(LEVELS[level] + "/" + tag + ": " + text);
	}

	/**
	 * synchronized, so lines from different threads are appended whole and in order. The file is
	 * reopened in append mode for every line and never trimmed. Nothing is written while
	 * FrameConfig.packageName is unset or storage is not mounted.
	 */
	private synchronized void writeFile(String line) {
		if (FrameConfig.packageName == null
				|| !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return;
		File file = new File(Environment.getExternalStorageDirectory(), FrameConfig.packageName + ".txt");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
			out.write(new SimpleDateFormat(DateUtil.DATE_TIME, Locale.CHINA).format(new Date())
					+ " " + line + "\n");
		} catch (IOException e) {
			// A write failure goes only to logcat, not back through log(), which would try the
			// file again.
			Log.w("DefaultLogger", e.toString());
		}
	}

	public void verbose(String tag, String msg) {
		log(Log.VERBOSE, tag, msg);
	}

	public void verbose(String tag, String msg, Object... args) {
		log(Log.VERBOSE, tag, msg, args);
	}

	public void debug(String tag, String msg) {
		log(Log.DEBUG, tag, msg);
	}

	public void debug(String tag, String msg, Object... args) {
		log(Log.DEBUG, tag, msg, args);
	}

	public void info(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}

	public void info(String tag, String msg, Object... args) {
		log(Log.INFO, tag, msg, args);
	}

	public void warn(String tag, String msg) {
		log(Log.WARN, tag, msg);
	}

	public void warn(String tag, String msg, Object... args) {
		log(Log.WARN, tag, msg, args);
	}

	public void error(String tag, String msg) {
		log(Log.ERROR, tag, msg);
	}

	public void error(String tag, String msg, Object... args) {
		log(Log.ERROR, tag, msg, args);
	}
}
