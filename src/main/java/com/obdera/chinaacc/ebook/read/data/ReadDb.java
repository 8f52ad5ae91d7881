/*
 * Stores a reader's notes, bookmarks and questions in READ_ACTION, and the last reading position
 * per user and book in READ_POSITION, both in the database that BookDBManager opens. The
 * constructor opens that database and creates any missing tables, so a new instance is ready to
 * use at once. The state column drives syncing: 0 is a record never synced, 1 is one already
 * synced, and 2 is a synced record deleted locally that still has to be sent. insertAction keeps a
 * stored 1, deleteAction removes 0 rows outright but flags the others as 2, and markSynced drops
 * the sent rows after a sync. Every lookup goes through the private query, which maps rows to
 * NoteEntry ordered by htmlIndex, then startPosition.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.frame.db.BookDBManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 阅读记录表：READ_ACTION（笔记、书签、提问）、READ_POSITION（上次阅读位置）
 */
public class ReadDb {

    /**
     * Each ReadDb keeps its own reference to the database handle returned by BookDBManager.
     */
    private SQLiteDatabase db;

    public ReadDb() {
        db = BookDBManager.getInstance().openDatabase();
        createTables();
    }

    public void createTables() {
        // oid is the primary key, so inserting a row with an existing oid replaces that row, and
        // state starts at 0 unless it is given.
        db.execSQL("CREATE TABLE IF NOT EXISTS READ_ACTION (oid TEXT PRIMARY KEY, uid TEXT, bookId TEXT, "
                + "chapterId TEXT, chapterName TEXT, sectionId TEXT, sectionName TEXT, pieceId TEXT, "
                + "pieceName TEXT, htmlIndex INTEGER, startLabel TEXT, startPosition INTEGER, endLabel TEXT, "
                + "endPosition INTEGER, quote TEXT, content TEXT, "
                + "type INTEGER, state INTEGER DEFAULT 0, updateTime TEXT)");
        // The composite key allows one row per user and book, so saveReadPosition overwrites the
        // previous position.
        db.execSQL("CREATE TABLE IF NOT EXISTS READ_POSITION (uid TEXT, bookId TEXT, html_index INTEGER, "
                + "pid TEXT, PRIMARY KEY (uid, bookId))");
    }

    public NoteEntry queryAction(String uid, String oid) {
        // oid is the primary key, so at most one row matches; the method returns null when none
        // does. A null uid or oid is matched as the empty string.
        List<NoteEntry> list = query("uid = ? AND oid = ?", orEmpty(uid), orEmpty(oid));
        return list.isEmpty() ? null : list.get(0);
    }

    /** 一个 html 单位（sectionId）上未删除的记录 */
    public List<NoteEntry> queryActions(String uid, String bookId, String sectionId) {
        // state <> 2 hides records deleted locally but not yet synced, so the reading page never
        // shows them again.
        return query("uid = ? AND bookId = ? AND sectionId = ? AND state <> 2", orEmpty(uid), orEmpty(bookId),
                orEmpty(sectionId));
    }

    /** 一本书的全部记录（含待同步删除的） */
    public List<NoteEntry> queryBookActions(String uid, String bookId) {
        // Rows in state 2 are included here, so a sync built from this list can also carry the
        // deletions.
        return query("uid = ? AND bookId = ?", orEmpty(uid), orEmpty(bookId));
    }

    /** 新增或覆盖（按 oid） */
    public void insertAction(NoteEntry a) {
        ContentValues v = new ContentValues();
        v.put("oid", a.actionId);
        v.put("uid", orEmpty(a.uid));
        v.put("bookId", a.bookId);
        v.put("chapterId", a.chapterId);
        v.put("chapterName", a.chapterName);
        v.put("sectionId", a.sectionId);
        v.put("sectionName", a.sectionName);
        v.put("pieceId", a.pieceId);
        v.put("pieceName", a.pieceName);
        v.put("htmlIndex", a.htmlIndex);
        v.put("startLabel", a.startLabel);
        v.put("endLabel", a.endLabel);
        v.put("startPosition", a.startPosition);
        v.put("endPosition", a.endPosition);
        v.put("quote", a.quote);
        v.put("content", a.content);
        v.put("type", a.actionType);
        // 同步过的记录改过后仍是已同步的（阅读页内存中的可能是同步前读出的）
        NoteEntry stored = a.state == 0 ? queryAction(a.uid, a.actionId) : null;
        if (stored != null && stored.state == 1) {
            a.state = 1;
        }
        v.put("state", a.state);
        // An existing timestamp is kept. Otherwise the local time is formatted as yyyy-MM-dd
        // HH:mm:ss and also written back into the entry.
        a.updateTime = a.updateTime != null ? a.updateTime
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        v.put("updateTime", a.updateTime);
        // CONFLICT_REPLACE on oid turns the insert into an upsert.
        db.insertWithOnConflict("READ_ACTION", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 删除：未同步过的直接删，同步过的标为 2 等同步（按库中的状态，内存中的可能是同步前读出的） */
    public void deleteAction(NoteEntry a) {
        // The decision uses the stored state, not the entry's. The delete succeeds only for a row
        // still in state 0. When it removes nothing, the update flags the row as 2, and that
        // update matches nothing if the row does not exist.
        if (db.delete("READ_ACTION", "oid = ? AND state = 0", new String[] { a.actionId }) == 0) {
            ContentValues v = new ContentValues();
            v.put("state", 2);
            db.update("READ_ACTION", v, "oid = ?", new String[] { a.actionId });
        }
    }

    /** 同步完成：发出的记录以服务器返回的全部记录为准，先清掉（别的设备删除的也随之删除）；发出后新存的留待下次同步 */
    public void markSynced(String uid, List<NoteEntry> sent) {
        for (NoteEntry a : sent) {
            // Each sent record is removed whatever its state, including rows flagged 2. Rows saved
            // after the list was built are not in it and stay for the next sync.
            db.delete("READ_ACTION", "uid = ? AND oid = ?", new String[] { orEmpty(uid), a.actionId });
        }
    }

    public void deleteBook(String uid, String bookId) {
        // Removes both the book's records and its saved reading position for this user.
        db.delete("READ_ACTION", "uid = ? AND bookId = ?", new String[] { orEmpty(uid), orEmpty(bookId) });
        db.delete("READ_POSITION", "uid = ? AND bookId = ?", new String[] { orEmpty(uid), orEmpty(bookId) });
    }

    /** "html_index"（Integer）和 "pid"（页首段落序号） */
    public Map<String, Object> queryReadPosition(String uid, String bookId) {
        // Returns null when no position is saved. Otherwise html_index comes back as an Integer
        // and pid as a String. The finally block closes the cursor even on the early return.
        Cursor c = db.rawQuery("SELECT html_index, pid FROM READ_POSITION WHERE uid = ? AND bookId = ?",
                new String[] { orEmpty(uid), orEmpty(bookId) });
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("html_index", c.getInt(0));
            map.put("pid", c.getString(1));
            return map;
        } finally {
            c.close();
        }
    }

    public void saveReadPosition(String uid, String bookId, int htmlIndex, String pid) {
        ContentValues v = new ContentValues();
        v.put("uid", orEmpty(uid));
        v.put("bookId", bookId);
        v.put("html_index", htmlIndex);
        v.put("pid", pid);
        db.insertWithOnConflict("READ_POSITION", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<NoteEntry> query(String where, String... args) {
        List<NoteEntry> list = new ArrayList<NoteEntry>();
        // A null column list selects every column, and each column is then looked up by name, so
        // the table's column order does not matter here.
        Cursor c = db.query("READ_ACTION", null, where, args, null, null, "htmlIndex, startPosition");
        try {
            while (c.moveToNext()) {
                NoteEntry a = new NoteEntry();
                a.actionId = c.getString(c.getColumnIndex("oid"));
                a.uid = c.getString(c.getColumnIndex("uid"));
                a.bookId = c.getString(c.getColumnIndex("bookId"));
                a.chapterId = c.getString(c.getColumnIndex("chapterId"));
                a.chapterName = c.getString(c.getColumnIndex("chapterName"));
                a.sectionId = c.getString(c.getColumnIndex("sectionId"));
                a.sectionName = c.getString(c.getColumnIndex("sectionName"));
                a.pieceId = c.getString(c.getColumnIndex("pieceId"));
                a.pieceName = c.getString(c.getColumnIndex("pieceName"));
                a.htmlIndex = c.getInt(c.getColumnIndex("htmlIndex"));
                a.startLabel = c.getString(c.getColumnIndex("startLabel"));
                // pid, offset and endOffset copy startLabel, startPosition and endPosition, so
                // callers reading either set of names get the same values.
                a.pid = a.startLabel;
                a.endLabel = c.getString(c.getColumnIndex("endLabel"));
                a.startPosition = c.getInt(c.getColumnIndex("startPosition"));
                a.endPosition = c.getInt(c.getColumnIndex("endPosition"));
                a.offset = a.startPosition;
                a.endOffset = a.endPosition;
                a.quote = c.getString(c.getColumnIndex("quote"));
                a.content = c.getString(c.getColumnIndex("content"));
                a.actionType = c.getInt(c.getColumnIndex("type"));
                a.state = c.getInt(c.getColumnIndex("state"));
                a.updateTime = c.getString(c.getColumnIndex("updateTime"));
                list.add(a);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Turning null into "" keeps null out of the selection arguments, and rows saved without a
     * user id still match.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
