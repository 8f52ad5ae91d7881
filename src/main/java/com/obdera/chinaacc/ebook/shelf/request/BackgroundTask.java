/*
 * Each execute call starts a fresh plain thread, so calls are neither queued nor cancelled and may
 * finish out of order. The Handler is bound to the main looper when the object is created, so an
 * instance may be built on any thread.
 */
package com.obdera.chinaacc.ebook.shelf.request;

import android.os.Handler;
import android.os.Looper;

/**
 * 在后台线程执行 processInBackground，结果在主线程交给 onPostResult（结果为空时 onNoResult）
 */
public abstract class BackgroundTask<T> {

	private final Handler handler = new Handler(Looper.getMainLooper());

	public abstract T processInBackground(String param);

	public abstract void onPostResult(T result);

	public abstract void onNoResult();

	public void execute(final String param) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final T result = processInBackground(param);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							onNoResult();
						} else {
							onPostResult(result);
						}
					}
				});
			}
		}).start();
	}
}
