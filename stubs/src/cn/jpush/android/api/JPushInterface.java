package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.Set;

/**
 * Stand-in for the JPush Android client (cn.jpush.android.api), which no registry the project
 * reaches serves (Maven Central's io.github.jpush:jiguang-sdk is JPush's server-side REST client,
 * without this package). It keeps the push switch, the alias and the tags the app sets and answers
 * at once; the broadcast names and extras are the client's, so a custom message sent as the client
 * sends it reaches the app's receiver.
 */
public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

	private static boolean stopped;
	/** The alias and tags last set, as the push server would hold them. */
	public static String alias;
	public static Set<String> tags;
	private static Context context;

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		JPushInterface.context = context.getApplicationContext();
		JPushInterface.alias = alias;
		JPushInterface.tags = tags;
		if (callback != null) {
			// Calls back at once, on the caller's thread, with code 0, and contacts no server;
			// JPush's client reports later.
			callback.gotResult(0, alias, tags);
		}
	}

	/**
	 * A custom message that JPush's server sends to the devices holding a tag: unless push is
	 * stopped, the client broadcasts it to its app as the real client does. False when not delivered.
	 */
	public static boolean deliver(String tag, String msgId, String title, String message, String extras) {
		// JPush's client has no such method; here a message reaches only tags set earlier in this
		// process.
		if (stopped || context == null || tags == null || !tags.contains(tag)) {
			return false;
		}
		Intent intent = new Intent(ACTION_MESSAGE_RECEIVED).addCategory(context.getPackageName())
				.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MSG_ID, msgId).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_MESSAGE, message)
				.putExtra(EXTRA_EXTRA, extras);
		context.sendBroadcast(intent);
		return true;
	}
}
