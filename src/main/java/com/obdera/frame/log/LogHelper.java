/*
 * Routes leveled log calls to every registered Logger, and offers a way to share the app's log
 * file through a messaging app. Each public level method checks the global enabled switch and then
 * calls dispatch with the matching android.util.Log constant. dispatch walks the loggers map, and
 * dispatchToLogger turns that constant back into the matching Logger method. The map starts with
 * one DefaultLogger under the key "default". Separately, shareLogFile finds a text file named
 * after the package on external storage and hands it to QQ or, failing that, Weixin.
 */
package com.obdera.frame.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.obdera.frame.net.AppConfig;
import com.obdera.frame.share.WeixinShare;
import com.obdera.frame.util.AppUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.PackageUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志点
 */
public class LogHelper {

	/**
	 * Registered sinks, keyed by name; every dispatched message goes to each non-null value.
	 * HashMap gives no iteration order, so the order in which loggers receive a message is not
	 * defined.
	 */
	private static HashMap<String, Logger> loggers = new HashMap<String, Logger>();

	static {
		loggers.put("default", new DefaultLogger());
	}

	/**
	 * Global switch read both by the public level methods and again inside dispatch; setting it
	 * false drops every message before any Logger sees it.
	 */
	public static boolean enabled = true;

	/**
	 * Send a DEBUG log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param args
	 *            details
	 */
	public static void debug(String tag, String msg, Object... args) {

		// When a caller passes no extra arguments, Java picks the two-argument overload over this
		// varargs one, so in that case Logger implementations get the plain debug(tag, msg) call.
		if (enabled) {
			dispatch(Log.DEBUG,
					 tag,
					 msg,
					 args);
		}
	}

	/**
	 * Send a DEBUG log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void debug(String tag, String msg) {

		if (enabled) {
			dispatch(Log.DEBUG,
					 tag,
					 msg);
		}
	}

	/**
	 * Send a ERROR log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void error(String tag, String msg) {
		if (enabled) {
			dispatch(Log.ERROR,
					 tag,
					 msg);
		}
	}

	/**
	 * Send a ERROR log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param args
	 *            details
	 */
	public static void error(String tag, String msg, Object... args) {
		if (enabled) {
			dispatch(Log.ERROR,
					 tag,
					 msg,
					 args);
		}
	}

	/**
	 * Send a INFO log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void info(String tag, String msg) {
		if (enabled) {
			dispatch(Log.INFO,
					 tag,
					 msg);
		}
	}

	/**
	 * Send a INFO log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param args
	 *            details
	 */
	public static void info(String tag, String msg, Object... args) {
		if (enabled) {
			dispatch(Log.INFO,
					 tag,
					 msg,
					 args);
		}
	}

	/**
	 * Send a VERBOSE log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void verbose(String tag, String msg) {
		if (enabled) {
			dispatch(Log.VERBOSE,
					 tag,
					 msg);
		}
	}

	/**
	 * Send a VERBOSE log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param args
	 *            details
	 */
	public static void verbose(String tag, String msg, Object... args) {
		if (enabled) {
			dispatch(Log.VERBOSE,
					 tag,
					 msg,
					 args);
		}
	}

	/**
	 * Send a WARN log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void warn(String tag, String msg) {
		if (enabled) {
			dispatch(Log.WARN,
					 tag,
					 msg);
		}
	}

	/**
	 * Send a WARN log message
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param args
	 *            details
	 */
	public static void warn(String tag, String msg, Object... args) {
		if (enabled) {
			dispatch(Log.WARN,
					 tag,
					 msg,
					 args);
		}
	}

	/**
	 * Fans the message out to every registered logger; a null value in the map is skipped rather
	 * than failing the whole dispatch.
	 */
	private static void dispatch(int level, String tag, String msg) {

		if (enabled) {
			for (Map.Entry<String, Logger> logger : loggers.entrySet()) {
				Logger target = logger.getValue();
				if (target != null) {
					dispatchToLogger(target,
									 level,
									 tag,
									 msg);
				}
			}
		}
	}

	/**
	 * Same fan-out as the three-argument form, passing args through unchanged to each Logger.
	 */
	private static void dispatch(int level,
								 String tag,
								 String msg,
								 Object... args) {
		if (enabled) {
			for (Map.Entry<String, Logger> logger : loggers.entrySet()) {
				Logger target = logger.getValue();
				if (target != null) {
					dispatchToLogger(target,
									 level,
									 tag,
									 msg,
									 args);
				}
			}
		}

	}

	/**
	 * Maps the android.util.Log level constant back to the matching Logger method, e.g. Log.WARN
	 * calls logger.warn(tag, msg). Any other value, such as Log.ASSERT, hits default and produces
	 * no output; the public methods here only pass the five handled levels.
	 */
	private static void dispatchToLogger(Logger logger,
										 int level,
										 String tag,
										 String msg) {

		switch (level) {
			case Log.DEBUG:
				logger.debug(tag,
							 msg);
				break;
			case Log.ERROR:
				logger.error(tag,
							 msg);
				break;
			case Log.INFO:
				logger.info(tag,
							msg);
				break;
			case Log.VERBOSE:
				logger.verbose(tag,
							   msg);
				break;
			case Log.WARN:
				logger.warn(tag,
							msg);
				break;
			default:
				break;
		}
	}

	/**
	 * Varargs twin of the method above, with the same level mapping and the same silent drop for
	 * unknown levels.
	 */
	private static void dispatchToLogger(Logger logger,
										 int level,
										 String tag,
										 String msg,
										 Object... args) {

		switch (level) {
			case Log.DEBUG:
				logger.debug(tag,
							 msg,
							 args);
				break;
			case Log.ERROR:
				logger.error(tag,
							 msg,
							 args);
				break;
			case Log.INFO:
				logger.info(tag,
							msg,
							args);
				break;
			case Log.VERBOSE:
				logger.verbose(tag,
							   msg,
							   args);
				break;
			case Log.WARN:
				logger.warn(tag,
							msg,
							args);
				break;
			default:
				break;
		}
	}

	/**
	 * 分享到微信
	 * 
	 * @param context
	 * @param filename
	 */
	private static void shareToWeixin(Context context,
			String filename) {
		// The app id comes from the weixinappid entry of the AppConfig properties; the cast below
		// requires context to be an Activity, otherwise a ClassCastException is thrown.
		String appid = AppConfig.getInstance().getProperties()
				.getProperty("weixinappid");
		WeixinShare share = new WeixinShare((Activity) context, appid);
		share.shareFile(filename);
	}

	/**
	 * 分享到QQ
	 * 
	 * @param context
	 * @param filename
	 */
	private static void shareToQQ(Context context,
			String filename) {
		// Builds an explicit send intent aimed only at the QQ package, carrying the log file as a
		// file Uri in EXTRA_STREAM with a text/plain type.
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setPackage("com.tencent.mobileqq");
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(filename)));
		context.startActivity(shareIntent);
	}

	/**
	 * 分享(qq和微信)
	 */
	public static void shareLogFile(Context context) {
		// Does nothing at all, not even a toast, when the network is unavailable or the log file
		// does not exist.
		if (NetworkUtil.isNetworkAvailable(context)) {
			String sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			PackageInfo packageinfo = PackageUtil.getPackageInfo(context);
			// The path is the external storage root plus the package name and .txt, e.g. root
			// /storage/emulated/0 and package com.example.app give
			// /storage/emulated/0/com.example.app.txt.
			String fileName = sdPath + File.separator + packageinfo.packageName
					+ ".txt";
			File file = new File(fileName);
			if (file.exists()) {
				// QQ is preferred: Weixin is only tried when QQ is not installed, and when neither
				// is installed the user gets a short toast asking to install one of them.
				if (AppUtil.isAppInstalled(context, "com.tencent.mobileqq")) {
					shareToQQ(context, fileName);
				} else if (AppUtil.isAppInstalled(context, "com.tencent.mm")) {
					shareToWeixin(context, fileName);
				} else {
					Toast.makeText(context, "请安装QQ或者微信", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}
}
