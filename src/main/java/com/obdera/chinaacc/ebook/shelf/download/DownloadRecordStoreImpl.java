/*
 * SQLite store for download records in the shelf database's DOWNLOAD table. The constructor makes
 * sure the tables exist through ShelfDao, then opens a database through BookDBManager. Every write
 * is an UPDATE by bookId, so rows must already exist; none is created here.
 */
package com.obdera.chinaacc.ebook.shelf.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.frame.db.BookDBManager;

/**
 * 下载记录保存在书架数据库的 DOWNLOAD 表
 */
public class DownloadRecordStoreImpl implements DownloadRecordStore {

	private SQLiteDatabase db;

	public DownloadRecordStoreImpl(Context context) {
		new ShelfDao(context).createTables();
		db = BookDBManager.getInstance().openDatabase();
	}

	@Override
	public DownLoadBook getBookRecord(String bookId) {
		// Only rows with a completedType qualify, so a book with nothing finished gives null;
		// columns are read by index in SELECT order.
		Cursor c = db.rawQuery("SELECT bookName, fileSize, downloadSize, loadState, completedType FROM DOWNLOAD "
				+ "WHERE bookId = ? AND completedType IS NOT NULL", new String[] { bookId });
		// finally closes the cursor on both the null path and the record path.
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			DownLoadBook record = new DownLoadBook();
			record.setBookId(bookId);
			record.setBookName(c.getString(0));
			record.setFileSize(c.getLong(1));
			record.setDownLoadSize(c.getLong(2));
			record.setLoadState(c.getInt(3));
			record.setType(c.getString(4));
			return record;
		} finally {
			c.close();
		}
	}

	@Override
	public void updateLoadState(String bookId, int state) {
		ContentValues values = new ContentValues();
		values.put("loadState", state);
		update(bookId, values);
	}

	@Override
	public void updateDownloadSize(String bookId, long downloadSize) {
		ContentValues values = new ContentValues();
		values.put("downloadSize", downloadSize);
		update(bookId, values);
	}

	@Override
	public void markTypeCompleted(String bookId, String type) {
		ContentValues values = new ContentValues();
		values.put("completedType", type);
		update(bookId, values);
	}

	@Override
	public void markCompleted(String bookId) {
		// Completion writes state 1, copies fileSize into downloadSize and clears completedType,
		// so getBookRecord returns null for the book afterwards.
		db.execSQL("UPDATE DOWNLOAD SET loadState = 1, downloadSize = fileSize, completedType = NULL WHERE bookId = ?",
				new Object[] { bookId });
	}

	/**
	 * Updates every row with that ID; when no row matches, nothing changes and nothing is
	 * reported.
	 */
	private void update(String bookId, ContentValues values) {
		db.update("DOWNLOAD", values, "bookId = ?", new String[] { bookId });
	}
}
