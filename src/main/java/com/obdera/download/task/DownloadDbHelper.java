/*
 * Opens the SQLite database that holds per-thread download progress, one row per path and thread
 * id with the bytes done. getInstance keeps one helper per application context, so callers share
 * one connection. The table is created on the first open.
 */
package com.obdera.download.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 功能：下载进度数据库，表download_temp记录每条线程已下载的大小
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "download.db";
	private static final int DB_VERSION = 1;

	private static DownloadDbHelper instance;
	private final Context context;

	private DownloadDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized DownloadDbHelper getInstance(Context context) {
		// Storing the application context avoids holding an activity; it is also what the cached
		// helper is compared against.
		Context appContext = context.getApplicationContext();
		// A new helper is made only when none exists or the application context differs from the
		// stored one.
		if (instance == null || instance.context != appContext) {
			instance = new DownloadDbHelper(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS download_temp (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "downpath TEXT, threadid INTEGER, downlength INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
