/*
 * A base activity whose onCreate calls a fixed series of hooks, each empty here, so subclasses
 * override only the ones they need. It also registers itself as a click listener with an empty
 * onClick for subclasses to fill. onResume and onPause keep the static resumed flag and report the
 * page to Umeng analytics.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * 页面基类：onCreate中依次调用 initLayout、initData、initImageLoader、initViews、initListeners、initHandler、loadData、onDataLoaded、onSyncStart
 */
public class AppBaseActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * 是否有页面处于前台
	 */
	public static boolean resumed = false;

	protected Context context;

	protected Activity activity;

	/**
	 * Evaluated on the runtime instance, so it holds the subclass's simple name, not
	 * AppBaseActivity.
	 */
	protected String tag = getClass().getSimpleName();

	/**
	 * Neither handler nor loadingDialog is assigned here. A subclass that uses them must create
	 * them, for example handler in initHandler.
	 */
	protected Handler handler;

	protected LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both are set before the first hook runs, so every hook can use them.
		context = this;
		activity = this;
		initLayout();
		initData();
		initImageLoader();
		initViews();
		initListeners();
		initHandler();
		loadData();
		onDataLoaded();
		onSyncStart();
	}

	/**
	 * 设置布局
	 */
	protected void initLayout() {
	}

	/**
	 * 初始化数据（读取Intent等）
	 */
	protected void initData() {
	}

	/**
	 * 查找控件
	 */
	protected void initViews() {
	}

	/**
	 * 设置监听
	 */
	protected void initListeners() {
	}

	/**
	 * 加载内容
	 */
	protected void loadData() {
	}

	/**
	 * 图片加载配置（在查找控件之前）
	 */
	protected void initImageLoader() {
	}

	/**
	 * 建立消息处理（在设置监听之后）
	 */
	protected void initHandler() {
	}

	/**
	 * 内容加载之后
	 */
	protected void onDataLoaded() {
	}

	/**
	 * 进入页面时开始同步
	 */
	protected void onSyncStart() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is static and shared by all subclasses. When one activity opens another, the
		// new one's onResume runs after the old one's onPause, so the flag ends up true.
		resumed = true;
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		MobclickAgent.onPause(this);
	}
}
