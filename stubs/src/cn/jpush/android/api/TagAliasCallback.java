package cn.jpush.android.api;

import java.util.Set;

/** Stand-in for the JPush Android client's alias/tags result callback (see JPushInterface). */
public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
