/*
 * Fixes onCreate to register the activity with the application's activity manager and then call
 * the subclass hooks in a set order. onDestroy calls releaseResources before the superclass.
 * Subclasses implement every hook and may override onClick, which does nothing by default.
 */
package com.obdera.frame.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 框架的界面基类：依次调用 setupContentView、initViews、initListeners、initData、initExtras
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	protected Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		((BaseApplication) getApplication()).getActivityManager().pushActivity(this);
		// The layout is set first so initViews can find its views.
		setupContentView();
		initViews();
		initListeners();
		initData();
		initExtras();
	}

	/**
	 * 设置界面布局
	 */
	protected abstract void setupContentView();

	protected abstract void initViews();

	protected abstract void initListeners();

	protected abstract void initData();

	/**
	 * 处理传入的数据
	 */
	protected abstract void initExtras();

	/**
	 * 释放资源，界面销毁时调用
	 */
	protected abstract void releaseResources();

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}
}
