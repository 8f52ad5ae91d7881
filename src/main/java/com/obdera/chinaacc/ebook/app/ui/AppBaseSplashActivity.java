/*
 * An abstract splash screen. onCreate runs the layout, view, listener and data hooks in turn. A
 * subclass passes a DataLoader to loadData, which runs it on a new thread and then posts
 * launchCompleteDoNext to the main thread once the minimum display time is up. onDestroy drops any
 * pending post before calling release.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.obdera.chinaacc.ebook.app.dao.DataLoader;

/**
 * 启动页基类：显示启动画面，在后台执行DataLoader，至少停留splashTime毫秒后调用launchCompleteDoNext
 */
public abstract class AppBaseSplashActivity extends FragmentActivity {

	/**
	 * 启动画面最短显示时间（毫秒）
	 */
	protected int splashTime = 2000;

	protected Context context;

	/**
	 * Created while the activity is constructed on the main thread, so it uses the main looper and
	 * posted runnables run there.
	 */
	private Handler launchHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentLayout();
		findViews();
		setListeners();
		initData();
	}

	protected abstract void setContentLayout();

	protected abstract void findViews();

	protected abstract void setListeners();

	protected abstract void release();

	/**
	 * 启动完成后的下一步
	 */
	protected abstract void launchCompleteDoNext();

	protected void initData() {
	}

	/**
	 * 后台准备数据，完成且满splashTime后进入下一步
	 */
	protected void loadData(final DataLoader loader) {
		final long start = SystemClock.uptimeMillis();
		new Thread() {
			@Override
			public void run() {
				loader.load();
				// The remaining display time. For example, with splashTime 2000 and a load of 700
				// ms the delay is 1300. A load longer than 2000 gives a negative value, which is
				// clamped to 0 below.
				long wait = splashTime - (SystemClock.uptimeMillis() - start);
				launchHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Skips the next step if the activity is already closing, for instance
						// after the user left during the splash.
						if (!isFinishing()) {
							launchCompleteDoNext();
						}
					}
				}, Math.max(0, wait));
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears a post that is still waiting. If the worker thread posts after this point, the
		// isFinishing check stops it.
		launchHandler.removeCallbacksAndMessages(null);
		release();
	}
}
