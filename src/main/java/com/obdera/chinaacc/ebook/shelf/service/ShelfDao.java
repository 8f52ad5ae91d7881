/*
 * Keeps four tables in the shared database from BookDBManager. BOOK holds catalogue details. SHELF
 * holds per-account state: bought, expiry, shown, read time and erratum flags. DOWNLOAD holds
 * per-account file addresses and progress, and CORRIGENDUM holds errata rows. Book lists come from
 * one join, SHELF to BOOK with a left join to DOWNLOAD, which readBook maps into Book objects;
 * most other methods are single-table reads and writes, several using update-then-insert. Methods
 * keyed only by bookId change that book's rows for every account.
 */
package com.obdera.chinaacc.ebook.shelf.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.entity.Corrigendum;
import com.obdera.chinaacc.ebook.shelf.model.BookTipInfo;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.frame.db.BookDBManager;
import com.obdera.frame.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 书架数据库操作：图书(BOOK)、书架(SHELF)、下载记录(DOWNLOAD)、勘误(CORRIGENDUM)
 */
public class ShelfDao {

	/** 到期前多少天提示 */
	private static final int TIP_DAYS = 30;

	private SQLiteDatabase db;

	public ShelfDao(Context context) {
		// The database is opened through the BookDBManager singleton and createTables runs on
		// every construction; the IF NOT EXISTS clauses make that repeat harmless.
		db = BookDBManager.getInstance().openDatabase();
		createTables();
	}

	/**
	 * 建表（已存在则跳过）
	 */
	public void createTables() {
		// IF NOT EXISTS skips the whole statement when the table is already there, so columns
		// added to this text later will not reach an existing database.
		db.execSQL("CREATE TABLE IF NOT EXISTS BOOK (bookId TEXT PRIMARY KEY, majorId TEXT, topicId TEXT, "
				+ "majorName TEXT, bookName TEXT, bookUrl TEXT, author TEXT, introAuthor TEXT, publisher TEXT, "
				+ "publishDate TEXT, page TEXT, content TEXT, initPrice TEXT, price TEXT, recommend TEXT, "
				+ "canUseCard INTEGER, oos INTEGER, isbn TEXT, listNum TEXT, goodRepValue TEXT, "
				+ "addShelf INTEGER DEFAULT 0)");
		// SHELF and DOWNLOAD are keyed by (uid, bookId), so one book has a row per account; isShow
		// defaults to 1, so new shelf rows are visible.
		db.execSQL("CREATE TABLE IF NOT EXISTS SHELF (uid TEXT, bookId TEXT, isBuy INTEGER, addTime TEXT, "
				+ "closeTime TEXT, readTime TEXT, isShow INTEGER DEFAULT 1, erratumTime TEXT, "
				+ "isErratum INTEGER DEFAULT 0, erratumAck TEXT, PRIMARY KEY (uid, bookId))");
		db.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOAD (uid TEXT, bookId TEXT, bookName TEXT, "
				+ "downloadPath TEXT, videoURL TEXT, fileSize INTEGER DEFAULT 0, downloadSize INTEGER DEFAULT 0, "
				+ "loadState INTEGER DEFAULT 0, completedType TEXT, PRIMARY KEY (uid, bookId))");
		// CORRIGENDUM has no key, so inserting the same erratum twice stores two rows; status
		// starts at '0'.
		db.execSQL("CREATE TABLE IF NOT EXISTS CORRIGENDUM (accountId TEXT, productId TEXT, pieceId TEXT, "
				+ "pieceName TEXT, chapterId TEXT, chapterName TEXT, sectionId TEXT, sectionName TEXT, "
				+ "contextAfter TEXT, contextBefore TEXT, hrmlUrl TEXT, status TEXT DEFAULT '0')");
	}

	/**
	 * The left join keeps shelf books that have no DOWNLOAD row; their d.* columns come back NULL,
	 * which readBook uses to skip the DownLoadBook. The trailing space lets callers append a WHERE
	 * clause directly.
	 */
	private static final String BOOK_QUERY = "SELECT s.uid, s.isBuy, s.closeTime, s.isShow, s.erratumTime, "
			+ "s.isErratum, b.*, d.downloadPath, d.videoURL, d.fileSize, d.downloadSize, d.loadState "
			+ "FROM SHELF s JOIN BOOK b ON b.bookId = s.bookId "
			+ "LEFT JOIN DOWNLOAD d ON d.bookId = s.bookId AND d.uid = s.uid ";

	/**
	 * 书架上显示的图书（含下载信息）
	 */
	public List<Book> getBooks(String uid) {
		// Most recently read first. A never-read book has a NULL readTime, which SQLite sorts
		// lowest, so under DESC it falls behind read books and those books are then ordered by
		// addTime.
		return queryBooks(BOOK_QUERY + "WHERE s.uid = ? AND s.isShow = 1 ORDER BY s.readTime DESC, s.addTime DESC",
				new String[] { uid });
	}

	/**
	 * 所有帐号书架上的图书
	 */
	public List<Book> getAllBooks() {
		// GROUP BY bookId collapses rows shared by several accounts; the other columns then come
		// from one of the group's rows, so isBuy or the download fields may belong to any of those
		// accounts.
		return queryBooks(BOOK_QUERY + "WHERE s.isShow = 1 GROUP BY s.bookId", null);
	}

	/**
	 * 用户书架上的全部图书（包括不显示的）
	 */
	public List<Book> getShelfBooks(String uid) {
		return queryBooks(BOOK_QUERY + "WHERE s.uid = ?", new String[] { uid });
	}

	/**
	 * 已购图书（已购书籍页）
	 */
	public List<Book> getBoughtBooks(String uid) {
		return queryBooks(BOOK_QUERY + "WHERE s.uid = ? AND s.isBuy = 1", new String[] { uid });
	}

	private List<Book> queryBooks(String sql, String[] args) {
		List<Book> books = new ArrayList<Book>();
		Cursor c = db.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				books.add(readBook(c));
			}
		} finally {
			c.close();
		}
		return books;
	}

	/**
	 * Serves both the join rows and the plain BOOK rows from getBook. The presence of the isBuy
	 * column tells the two apart, so a plain BOOK row leaves the shelf and download fields at
	 * their defaults.
	 */
	private Book readBook(Cursor c) {
		Book book = new Book();
		book.setBookId(str(c, "bookId"));
		book.setBookMajorId(str(c, "majorId"));
		book.setBookTopicId(str(c, "topicId"));
		book.setBookMajorName(str(c, "majorName"));
		book.setBookName(str(c, "bookName"));
		book.setBookUrl(str(c, "bookUrl"));
		book.setBookAuthor(str(c, "author"));
		book.setBookIntroAuthor(str(c, "introAuthor"));
		book.setBookPublisher(str(c, "publisher"));
		book.setBookPublishDate(str(c, "publishDate"));
		book.setBookPage(str(c, "page"));
		book.setBookContent(str(c, "content"));
		book.setBookInitPrice(str(c, "initPrice"));
		book.setBookPrice(str(c, "price"));
		book.setBookRecommend(str(c, "recommend"));
		book.setBookCanUseCard(num(c, "canUseCard"));
		book.setBookOos(num(c, "oos"));
		book.setBookIsbn(str(c, "isbn"));
		book.setListNum(str(c, "listNum"));
		book.setGoodRepValue(str(c, "goodRepValue"));
		if (c.getColumnIndex("isBuy") >= 0) {
			book.setIsBuy(num(c, "isBuy"));
			book.setCloseTime(str(c, "closeTime"));
			book.setIsShow(num(c, "isShow"));
			book.setErratumTime(str(c, "erratumTime"));
			book.setIsErratum(num(c, "isErratum"));
			// A NULL downloadPath means the left join found no DOWNLOAD row, or one without a
			// path, so no DownLoadBook is attached.
			if (str(c, "downloadPath") != null) {
				DownLoadBook download = new DownLoadBook();
				download.setBookId(book.getBookId());
				download.setBookName(book.getBookName());
				download.setDownLoadPath(str(c, "downloadPath"));
				download.setVideoURL(str(c, "videoURL"));
				// Read as longs directly rather than through num; that is safe only inside this
				// branch, because BOOK_QUERY always selects these columns and getColumnIndex
				// cannot return -1.
				download.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
				download.setDownLoadSize(c.getLong(c.getColumnIndex("downloadSize")));
				download.setLoadState(num(c, "loadState"));
				book.setDownLoadBook(download);
			}
		}
		return book;
	}

	private static String str(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// A missing column gives null, and a SQL NULL value also comes back as null.
		return i < 0 ? null : c.getString(i);
	}

	private static int num(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// A missing column gives 0, which lets readBook map plain BOOK rows without the shelf
		// columns.
		return i < 0 ? 0 : c.getInt(i);
	}

	/**
	 * 图书信息（不含书架信息）
	 */
	public Book getBook(String bookId) {
		Cursor c = db.rawQuery("SELECT * FROM BOOK WHERE bookId = ?", new String[] { bookId });
		try {
			return c.moveToFirst() ? readBook(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 保存书架图书：已有则更新购买状态和到期时间（书城的图书没有到期时间，保留原有的）
	 */
	public void saveShelfBook(int isBuy, String uid, String bookId, String date, String closeTime) {
		// Update first, insert only if no row changed. isBuy is always written, but closeTime only
		// when given, so a null closeTime keeps the stored one on update and is left NULL on
		// insert.
		ContentValues values = new ContentValues();
		values.put("isBuy", isBuy);
		if (closeTime != null) {
			values.put("closeTime", closeTime);
		}
		if (db.update("SHELF", values, "uid = ? AND bookId = ?", new String[] { uid, bookId }) == 0) {
			values.put("uid", uid);
			values.put("bookId", bookId);
			// addTime is written only on insert, so saving the book again keeps its original place
			// in the addTime order.
			values.put("addTime", date);
			db.insert("SHELF", null, values);
		}
	}

	/**
	 * 选择专业后推荐的图书放上书架：已在书架上的不变
	 */
	public void saveLeadShelfBook(int isBuy, String uid, String bookId, String date, String closeTime) {
		// Unlike a direct saveShelfBook call, an existing row keeps its isBuy and closeTime.
		if (!hasRow("SELECT bookId FROM SHELF WHERE uid = ? AND bookId = ?", uid, bookId)) {
			saveShelfBook(isBuy, uid, bookId, date, closeTime);
		}
	}

	public void deleteShelfBook(String uid, String bookId) {
		db.delete("SHELF", "uid = ? AND bookId = ?", new String[] { uid, bookId });
	}

	public boolean hasShelfBooks(String uid) {
		return hasRow("SELECT bookId FROM SHELF WHERE uid = ? AND isShow = 1", uid);
	}

	/**
	 * 所选图书（"a,b"）是否都已购买
	 */
	public boolean hasBoughtBooks(String uid, String bookIds) {
		// Empty pieces, as in "a,,b" or from a trailing comma, are skipped, so "" or "," returns
		// true; a null bookIds throws.
		for (String bookId : bookIds.split(",")) {
			if (!StringUtil.isEmpty(bookId) && !isBookBought(uid, bookId)) {
				return false;
			}
		}
		return true;
	}

	public boolean isBookBought(String uid, String bookId) {
		return hasRow("SELECT bookId FROM SHELF WHERE uid = ? AND bookId = ? AND isBuy = 1", uid, bookId);
	}

	/**
	 * 书架上已购图书的id，以逗号分隔（试读、推荐的不算）
	 */
	public String getBookIds(String uid) {
		StringBuilder ids = new StringBuilder();
		// For example, matching rows 5 and 9 give "5,9", and no match gives ""; the order is
		// whatever SQLite returns.
		Cursor c = db.rawQuery("SELECT bookId FROM SHELF WHERE uid = ? AND isShow = 1 AND isBuy = 1", new String[] { uid });
		try {
			while (c.moveToNext()) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids.toString();
	}

	public String getExpireTime(String bookId, String uid) {
		// Returns null both when there is no shelf row and when closeTime is NULL.
		return value("SELECT closeTime FROM SHELF WHERE bookId = ? AND uid = ?", bookId, uid);
	}

	/**
	 * 已购书籍页：放上或取下书架
	 */
	public void setBookShow(String uid, String bookId, int isShow) {
		ContentValues values = new ContentValues();
		values.put("isShow", isShow);
		db.update("SHELF", values, "uid = ? AND bookId = ?", new String[] { uid, bookId });
	}

	/**
	 * 即将到期的已购图书
	 */
	public List<BookTipInfo> getUpdateTips(String uid) {
		List<BookTipInfo> tips = new ArrayList<BookTipInfo>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Calendar limit = Calendar.getInstance();
		// The upper bound is today plus TIP_DAYS calendar days; Calendar rolls over month and year
		// ends.
		limit.add(Calendar.DAY_OF_MONTH, TIP_DAYS);
		String today = format.format(Calendar.getInstance().getTime());
		// Dates are compared as strings. This works because both bounds are yyyy-MM-dd and substr
		// keeps the first ten characters of closeTime. A value like "yyyy-MM-dd HH:mm:ss" is kept
		// when its date falls from today through the limit, both ends inclusive. Empty strings and
		// the literal text 'null' are excluded as well as SQL NULL.
		Cursor c = db.rawQuery("SELECT s.bookId, b.bookName, s.closeTime FROM SHELF s JOIN BOOK b ON b.bookId = s.bookId "
				+ "WHERE s.uid = ? AND s.isBuy = 1 AND s.isShow = 1 AND s.closeTime IS NOT NULL AND s.closeTime <> '' "
				+ "AND s.closeTime <> 'null' AND substr(s.closeTime, 1, 10) >= ? AND substr(s.closeTime, 1, 10) <= ?",
				new String[] { uid, today, format.format(limit.getTime()) });
		try {
			while (c.moveToNext()) {
				tips.add(new BookTipInfo(c.getString(0), c.getString(1), c.getString(2)));
			}
		} finally {
			c.close();
		}
		return tips;
	}

	/**
	 * 保存图书的下载地址：已有记录时保留下载进度
	 */
	public void saveDownloadBook(String uid, DownLoadBook book) {
		// downloadSize and loadState are not put in values, so an update keeps the stored progress
		// and an insert takes their column defaults of 0.
		ContentValues values = new ContentValues();
		values.put("bookName", book.getBookName());
		values.put("downloadPath", book.getDownLoadPath());
		// videoURL stores the recording's download path, or NULL when the book has none.
		values.put("videoURL", book.getRecordVideoDownLoad() == null ? null
				: book.getRecordVideoDownLoad().getDownLoadPath());
		values.put("fileSize", book.getFileSize());
		if (db.update("DOWNLOAD", values, "uid = ? AND bookId = ?", new String[] { uid, book.getBookId() }) == 0) {
			values.put("uid", uid);
			values.put("bookId", book.getBookId());
			db.insert("DOWNLOAD", null, values);
		}
	}

	/**
	 * 设置图书在书架上的状态（1 在书架上 0 不在书架上，已购书籍页显示为未添加）
	 */
	public void updateBookStatus(String uid, String bookId, int state) {
		// Writes isShow exactly as setBookShow does.
		setBookShow(uid, bookId, state);
	}

	/**
	 * 清除图书的下载进度，下载地址保留
	 */
	public void deleteDownloadRecord(String bookId) {
		// Keyed by bookId only, so progress is reset on every account's row for this book;
		// downloadPath, videoURL and fileSize stay.
		ContentValues values = new ContentValues();
		values.put("loadState", 0);
		values.put("downloadSize", 0);
		values.putNull("completedType");
		db.update("DOWNLOAD", values, "bookId = ?", new String[] { bookId });
	}

	/**
	 * 图书内容的时间（下载完成或更新勘误后），查询勘误时以此为准
	 */
	public void updateBookTime(String bookId, String time) {
		ContentValues values = new ContentValues();
		values.put("erratumTime", time);
		// Keyed by bookId only, so every account's shelf row for the book gets the same time.
		db.update("SHELF", values, "bookId = ?", new String[] { bookId });
	}

	public void markBookRead(String bookId) {
		ContentValues values = new ContentValues();
		// A new formatter per call; this zero-padded format sorts chronologically as text, which
		// the readTime ordering in getBooks relies on.
		values.put("readTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new java.util.Date()));
		db.update("SHELF", values, "bookId = ?", new String[] { bookId });
	}

	/**
	 * 设置图书是否有勘误（"1" 有，"0" 无）
	 */
	public void updateErratumFlag(String bookId, String flag) {
		ContentValues values = new ContentValues();
		// Any value other than "1", including null, stores 0, and the flag is set for every
		// account holding the book.
		values.put("isErratum", "1".equals(flag) ? 1 : 0);
		db.update("SHELF", values, "bookId = ?", new String[] { bookId });
	}

	/**
	 * 勘误已更新，等待告知服务器
	 */
	public void markErratumUpdated(String uid, String bookId) {
		ContentValues values = new ContentValues();
		// '0' is the pending marker that getErratumUpdates looks for; updateCorrigendumStatus
		// later overwrites it with the server's status.
		values.put("erratumAck", "0");
		db.update("SHELF", values, "uid = ? AND bookId = ?", new String[] { uid, bookId });
	}

	/**
	 * 已更新勘误但还未告知服务器的图书：图书id → 勘误时间
	 */
	public Map<String, String> getErratumUpdates(String uid) {
		Map<String, String> map = new HashMap<String, String>();
		Cursor c = db.rawQuery("SELECT bookId, erratumTime FROM SHELF WHERE uid = ? AND erratumAck = '0'",
				new String[] { uid });
		try {
			while (c.moveToNext()) {
				// One entry per book; a NULL erratumTime becomes "", so callers never get a null
				// value.
				map.put(c.getString(0), c.getString(1) == null ? "" : c.getString(1));
			}
		} finally {
			c.close();
		}
		return map;
	}

	/**
	 * 服务器已确认的勘误
	 */
	public void updateCorrigendumStatus(String productId, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// The status goes to every CORRIGENDUM row of this product for all accounts, and then to
		// erratumAck on every account's shelf row. Any value other than '0' takes the book out of
		// getErratumUpdates, while '0' leaves it pending.
		db.update("CORRIGENDUM", values, "productId = ?", new String[] { productId });
		ContentValues ack = new ContentValues();
		ack.put("erratumAck", status);
		db.update("SHELF", ack, "bookId = ?", new String[] { productId });
	}

	public void insertCorrigendum(String accountId, Corrigendum item) {
		ContentValues values = new ContentValues();
		values.put("accountId", accountId);
		values.put("productId", item.getProductId());
		values.put("pieceId", item.getPieceId());
		values.put("pieceName", item.getPieceName());
		values.put("chapterId", item.getChapterId());
		values.put("chapterName", item.getChapterName());
		values.put("sectionId", item.getSectionId());
		values.put("sectionName", item.getSectionName());
		values.put("contextAfter", item.getContextAfter());
		values.put("contextBefore", item.getContextBefore());
		values.put("hrmlUrl", item.getHrmlUrl());
		// status is not written here, so a new row starts at the default '0'.
		db.insert("CORRIGENDUM", null, values);
	}

	public List<Corrigendum> getCorrigendums(String uid, String bookId) {
		List<Corrigendum> list = new ArrayList<Corrigendum>();
		Cursor c = db.rawQuery("SELECT * FROM CORRIGENDUM WHERE accountId = ? AND productId = ?",
				new String[] { uid, bookId });
		try {
			while (c.moveToNext()) {
				Corrigendum item = new Corrigendum();
				item.setProductId(str(c, "productId"));
				item.setPieceId(str(c, "pieceId"));
				item.setPieceName(str(c, "pieceName"));
				item.setChapterId(str(c, "chapterId"));
				item.setChapterName(str(c, "chapterName"));
				item.setSectionId(str(c, "sectionId"));
				item.setSectionName(str(c, "sectionName"));
				item.setContextAfter(str(c, "contextAfter"));
				item.setContextBefore(str(c, "contextBefore"));
				item.setHrmlUrl(str(c, "hrmlUrl"));
				list.add(item);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 阅读页：确保图书有记录（没有图书编号时不建）
	 */
	public void checkBook(String bookId) {
		// The new row holds only the id, with the other columns NULL and addShelf 0, so isAddShelf
		// reports false until setAddShelf marks it.
		if (bookId != null && !hasRow("SELECT bookId FROM BOOK WHERE bookId = ?", bookId)) {
			ContentValues values = new ContentValues();
			values.put("bookId", bookId);
			db.insert("BOOK", null, values);
		}
	}

	/**
	 * 阅读页：图书是否已显示过首次阅读页（没有图书编号时不显示）
	 */
	public boolean isAddShelf(String bookId) {
		// A null bookId counts as already shown. A missing BOOK row, NULL, or any value other than
		// 1 counts as not shown; getString turns the integer 1 into "1".
		return bookId == null || "1".equals(value("SELECT addShelf FROM BOOK WHERE bookId = ?", bookId));
	}

	public void setAddShelf(String bookId, int addShelf) {
		ContentValues values = new ContentValues();
		values.put("addShelf", addShelf);
		db.update("BOOK", values, "bookId = ?", new String[] { bookId });
	}

	private boolean hasRow(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			// True when the query returns at least one row; the values themselves are not read.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	private String value(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			// Returns the first column of the first row, or null when there is no row.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
