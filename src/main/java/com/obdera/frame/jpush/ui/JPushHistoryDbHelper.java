/*
 * Creates and versions the SQLite file behind the push-message history: one table, jpush_history,
 * whose rows the message list reads through JPushHistoryContentProvider, filtered by package and
 * uid.
 */
package com.obdera.frame.jpush.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 推送消息记录库：表 jpush_history，一行一条收到的自定义消息。
 * date 收到时间（毫秒），package 所属应用，state 是否已读，uid 收到时登录的用户。
 */
public class JPushHistoryDbHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "jpush_history.db";

	public JPushHistoryDbHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// state defaults to 0, which the message list treats as unread; the AUTOINCREMENT _id is
		// the tie-break the list uses when two rows share a date.
		db.execSQL("CREATE TABLE IF NOT EXISTS jpush_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " msg_id TEXT, title TEXT, content TEXT, extras TEXT, url TEXT, uid TEXT,"
				+ " date INTEGER, package TEXT, state INTEGER DEFAULT 0, query TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising the version drops the table, so every stored message is lost and the table is
		// rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS jpush_history");
		onCreate(db);
	}
}
