/*
 * Stores per-thread download progress in the download_temp table, one row per downpath and
 * threadid with bytes done as downlength. BaseFileDownloader passes its task key as downpath: it
 * queries rows to resume, deletes and reinserts them when starting, updates one row after every
 * worker write, and deletes them on completion. All instances share one database from
 * DownloadDbHelper, each holding its own reference.
 */
package com.obdera.download.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：下载线程进度的数据库操作
 * 
 */
public class DownloadTempDao {
	private SQLiteDatabase db;
	private DownloadDbHelper dbHelper;

	public DownloadTempDao(Context context) {
		dbHelper = DownloadDbHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
		db.acquireReference(); // 共用同一数据库：close只释放本对象的引用
	}

	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * 得到下载具体信息
	 */
	public Map<Integer, Long> queryThreadProgress(String downPath) {
		// Returns an empty map when there are no rows or the query fails, which the caller treats
		// as no saved progress.
		Map<Integer, Long> data = new HashMap<Integer, Long>();
		Cursor cursor = null;
		try {
			cursor = db
					.rawQuery(
							"select threadid, downlength from download_temp where downpath=?",
							new String[] { downPath });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					data.put(cursor.getInt(0), cursor.getLong(1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * 保存下载的具体信息
	 */
	public void insertThreadProgress(String downPath,
			Map<Integer, Long> threadProgress) {
		// One transaction, so either all thread rows are stored or none.
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Long> entry : threadProgress.entrySet()) {
				db.execSQL(
						"insert into download_temp(downpath, threadid, downlength) "
								+ "values(?,?,?)",
						new Object[] { downPath, entry.getKey(),
								entry.getValue() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 更新数据库中的下载信息
	 */
	public void updateThreadProgress(String downPath, int threadId,
			long downLength) {
		try {
			// Matches no row silently if the rows were never inserted; errors are printed, not
			// thrown.
			db.execSQL(
					"update download_temp set downlength=? "
							+ "where downpath=? and threadid=?", new Object[] {
							downLength, downPath, threadId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按下载路径删除
	 */
	public void deleteByPath(String downPath) {
		try {
			db.execSQL("delete from download_temp where downpath=?",
					new Object[] { downPath });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除所有下载历史
	 */
	public void deleteAll() {
		try {
			// Clears progress for every task, not just one downpath.
			db.execSQL("delete from download_temp");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
