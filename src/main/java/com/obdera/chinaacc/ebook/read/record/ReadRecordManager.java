/*
 * Handles a book's reading records. Right now it only deletes every record for one user and book,
 * by passing the call to its own ReadDb.
 */
package com.obdera.chinaacc.ebook.read.record;

import com.obdera.chinaacc.ebook.read.data.ReadDb;

/**
 * 阅读记录（笔记、书签、提问标记、阅读位置）管理
 */
public class ReadRecordManager {

    /**
     * Each manager owns a separate ReadDb instance that it creates itself.
     */
    private ReadDb readDb = new ReadDb();

    /** 删除图书时删除其阅读记录 */
    public void deleteRecords(String uid, String bookId) {
        readDb.deleteBook(uid, bookId);
    }
}
