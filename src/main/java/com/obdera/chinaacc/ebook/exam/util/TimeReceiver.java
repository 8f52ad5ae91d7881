/*
 * On each broadcast it receives, formats the current date-time once and passes the same string to
 * every registered listener.
 */
package com.obdera.chinaacc.ebook.exam.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdera.chinaacc.ebook.app.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 接收系统时间变化(每分钟及修改时间), 把当前时间告诉监听者
 */
public class TimeReceiver extends BroadcastReceiver {
	private List<DateChangeListener> listeners = new ArrayList<DateChangeListener>();

	public interface DateChangeListener {
		void onDateChange(String date);
	}

	/**
	 * Adds rather than replaces and keeps duplicates, so a listener added twice is called twice.
	 */
	public void setDateChangeListener(DateChangeListener listener) {
		listeners.add(listener);
	}

	public void removeDateChangeListener(DateChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String date = DateUtils.formatDateTime(new Date());
		// Iterates over a copy, so a listener can add or remove listeners during its callback
		// without a ConcurrentModificationException.
		for (DateChangeListener listener : new ArrayList<DateChangeListener>(listeners)) {
			listener.onDateChange(date);
		}
	}
}
