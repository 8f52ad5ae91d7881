/*
 * Writes a downloaded list of books into the local database. Each non-null book is updated or
 * inserted in the book table through BookDao. It is then recorded as a shelf entry for the given
 * user through ShelfDao, with a separate save method when the source is "LeadMajorActivity". When
 * deleteMissing is set, shelf entries of the current account that are absent from the new list are
 * removed afterwards. All writes share one transaction on the BookDBManager database. The handler
 * gets message 6 after a commit, or 7 when the list is empty or a runtime exception aborts the
 * sync.
 */
package com.obdera.chinaacc.ebook.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.frame.db.BookDBManager;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.DateUtil;

import java.util.Date;
import java.util.List;

public class ShelfSyncTask implements Runnable {
    private Context context;
    private Handler handler;
    private List<Book> books;
    private BookDao bookDao;
    private ShelfDao shelfBookDao;
    private SQLiteDatabase db;
    private String userId;
    private String source;
    private boolean deleteMissing = false;
    private List<Book> existingBooks;

    public ShelfSyncTask(Context context, Handler handler, List<Book> books, String userId, String source,
            boolean deleteMissing) {
        this.context = context;
        this.handler = handler;
        this.books = books;
        this.userId = userId;
        this.source = source;
        this.deleteMissing = deleteMissing;
        this.db = BookDBManager.getInstance().openDatabase();
        this.bookDao = new BookDao(context);
        this.shelfBookDao = new ShelfDao(context);
    }

    @Override
    public void run() {
        if (this.books != null && this.books.size() > 0) {
            this.db.beginTransaction();
            try {
            for (int i = 0; i < this.books.size(); i++) {
                Book book = this.books.get(i);
                if (book != null) {
                    if (this.bookDao.hasBook(book.getBookId())) {// 如果book表中有此图书，则更新
                        bookDao.updateBook(book);
                    } else {
                        bookDao.insertBook(book);
                    }
                    // Both branches pass the purchase flag, the user id, the book id, the current
                    // time formatted by DateUtil and the book's close time; only the ShelfDao
                    // method differs.
                    if (this.source != null && "LeadMajorActivity".equals(this.source)) {
                        shelfBookDao.saveLeadShelfBook(book.getIsBuy(), this.userId, book.getBookId(),
                                DateUtil.formatDate(new Date()), book.getCloseTime());
                    } else {
                        shelfBookDao.saveShelfBook(book.getIsBuy(), this.userId, book.getBookId(),
                                DateUtil.formatDate(new Date()), book.getCloseTime());
                    }
                }
            }
            if (deleteMissing) {
                // The stored shelf is read for the account id from PageExtra, not for the userId
                // field used when saving above.
                this.existingBooks = this.shelfBookDao.getShelfBooks(PageExtra.getAccountId());
                if (this.existingBooks != null) {
                    for (Book existing : this.existingBooks) {
                        // Membership is decided by Book.equals, so a stored book counts as present
                        // only if it equals one of the incoming entries.
                        if (!this.books.contains(existing)) {
                            LogHelper.debug("BookThread", "delete book id = "
                                    + existing.getBookId());
                            shelfBookDao.deleteShelfBook(PageExtra.getAccountId(), existing.getBookId());
                        }
                    }
                }
            }
             this.db.setTransactionSuccessful();
            } catch (RuntimeException e) {
                LogHelper.error("BookThread", "sync failed " + e);
                this.handler.sendEmptyMessage(7);
                return;
            } finally {
             this.db.endTransaction();
            }
            this.handler.sendEmptyMessage(6);
        } else {
            this.handler.sendEmptyMessage(7);
        }
    }
}
