/*
 * Keeps a list of open activities so they can be finished together; BaseActivity adds each one in
 * onCreate.
 */
package com.obdera.frame.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的界面，以便一起关闭
 */
public class AppActivityManager {

	private final List<Activity> activities = new ArrayList<Activity>();

	public void pushActivity(Activity activity) {
		activities.add(activity);
	}

	public void popActivity(Activity activity) {
		activities.remove(activity);
	}

	public void finishAll() {
		// Loops over a copy, so removals from the list while activities finish cannot disturb the
		// loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
