/*
 * Prepares the database at startup. It opens the database through BookDBManager, then builds an
 * AppStateManager only so that its constructor creates the major table. The work blocks on disk,
 * so AppBaseSplashActivity runs it on a worker thread.
 */
package com.obdera.chinaacc.ebook.app.dao;

import android.content.Context;

import com.obdera.frame.db.BookDBManager;
import com.obdera.frame.log.LogHelper;

/**
 * 启动时在后台准备数据库：打开（首次即创建）数据库及专业表
 */
public class DataLoader {

	private Context context;

	public DataLoader(Context context) {
		this.context = context;
	}

	public void load() {
		BookDBManager.getInstance().openDatabase();
		new AppStateManager(context);
		LogHelper.debug("DataLoader", "database ready");
	}
}
