/*
 * Writes book records into the BOOK table of the shared database. The constructor has ShelfDao
 * create the tables, and hasBook checks whether an id is stored. insertBook and updateBook share
 * the column mapping in toValues, so both always write the same set of fields. Choosing between
 * insert and update is left to the caller.
 */
package com.obdera.chinaacc.ebook.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.frame.db.BookDBManager;

/**
 * 图书信息表(BOOK)的操作
 */
public class BookDao {

	private SQLiteDatabase db;

	public BookDao(Context context) {
		// createTables runs first, so the BOOK table exists before any query in this class runs.
		new ShelfDao(context).createTables();
		db = BookDBManager.getInstance().openDatabase();
	}

	public boolean hasBook(String bookId) {
		// bookId is bound as a parameter, so it is always treated as a value and never as part of
		// the SQL text.
		Cursor c = db.rawQuery("SELECT bookId FROM BOOK WHERE bookId = ?", new String[] { bookId });
		try {
			// True only if at least one row matched. The cursor is still closed by the finally
			// block after the value is computed.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public void insertBook(Book book) {
		ContentValues values = toValues(book);
		// bookId is added only on insert; update leaves it out and uses it in the where clause
		// instead.
		values.put("bookId", book.getBookId());
		db.insert("BOOK", null, values);
	}

	public void updateBook(Book book) {
		// A book that is not stored yet is not created here; zero rows change.
		db.update("BOOK", toValues(book), "bookId = ?", new String[] { book.getBookId() });
	}

	/**
	 * Adding a column means adding it here, and both insert and update then pick it up.
	 */
	private ContentValues toValues(Book book) {
		ContentValues values = new ContentValues();
		values.put("majorId", book.getBookMajorId());
		values.put("topicId", book.getBookTopicId());
		values.put("majorName", book.getBookMajorName());
		values.put("bookName", book.getBookName());
		values.put("bookUrl", book.getBookUrl());
		values.put("author", book.getBookAuthor());
		values.put("introAuthor", book.getBookIntroAuthor());
		values.put("publisher", book.getBookPublisher());
		values.put("publishDate", book.getBookPublishDate());
		values.put("page", book.getBookPage());
		values.put("content", book.getBookContent());
		values.put("initPrice", book.getBookInitPrice());
		values.put("price", book.getBookPrice());
		values.put("recommend", book.getBookRecommend());
		values.put("canUseCard", book.getBookCanUseCard());
		values.put("oos", book.getBookOos());
		values.put("isbn", book.getBookIsbn());
		values.put("listNum", book.getListNum());
		values.put("goodRepValue", book.getGoodRepValue());
		return values;
	}
}
