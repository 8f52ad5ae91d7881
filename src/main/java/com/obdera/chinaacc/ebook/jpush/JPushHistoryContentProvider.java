/*
 * Exposes the jpush_history table of a JPushHistoryDbHelper database through one content URI. Each
 * operation acts only when the caller's uri equals CONTENT_URI exactly, and otherwise returns 0 or
 * null without touching the database. Insert fills in defaults for date, package and state, and
 * query limits results to this app's package when no selection is given. Insert, delete and update
 * notify observers registered on the URI so that lists can refresh.
 */
package com.obdera.chinaacc.ebook.jpush;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obdera.frame.jpush.ui.JPushHistoryDbHelper;

public class JPushHistoryContentProvider extends ContentProvider {

  public static final Uri CONTENT_URI = Uri
      .parse("content://com.obdera.med.ebook.jpush.history");

  private JPushHistoryDbHelper dbHelper;

  /**
   * Schema version handed to JPushHistoryDbHelper, both in onCreate and in the lazy re-creation
   * inside query.
   */
  private int dbVersion = 2;

  private static JPushHistoryContentProvider sInstance;

  @Override
  public boolean onCreate() {
    // Only the first created provider is kept here; later instances do not replace it.
    if (sInstance == null) {
      sInstance = this;
    }

    dbHelper = new JPushHistoryDbHelper(getContext(), dbVersion);
    return true;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count = 0;
    // Any other uri, including CONTENT_URI with a row id appended, is ignored and 0 is returned.
    if (CONTENT_URI.equals(uri)) {
      SQLiteDatabase mDb = dbHelper.getWritableDatabase();
      count = mDb.delete("jpush_history", selection,
          selectionArgs);
      // Observers are notified only when at least one row was actually removed.
      if (count > 0) {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
      }

    }
    return count;
  }

  @Override
  public String getType(Uri uri) {
    return "vnd.android.cursor.dir/jpush";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri mUri = null;
    if (CONTENT_URI.equals(uri)) {

      // Defaults are added only for keys the caller left out, so an explicitly supplied value,
      // even a null one, is kept.
      if (!values.containsKey("date")) {
        values.put("date", System.currentTimeMillis());
      }
      if (!values.containsKey("package")) {
        values.put("package", getContext().getPackageName());
      }
      if (!values.containsKey("state")) {
        values.put("state", false);
      }

      // "query" is the null-column hack: if values were empty, SQLite would insert NULL into that
      // column rather than fail on an empty row.
      long rowId = dbHelper.getWritableDatabase().insert(
          "jpush_history", "query",
          values);
      if (rowId > 0) {
        mUri = Uri.withAppendedPath(CONTENT_URI,
            String.valueOf(rowId));
      }
      // SQLiteDatabase.insert returns -1 on failure, which is turned into an exception here.
      if (rowId < 0) {
        throw new IllegalArgumentException("Unknown Uri");
      }
      // The row URI is notified, so observers on CONTENT_URI receive it only if they registered
      // for descendants.
      getContext().getContentResolver().notifyChange(mUri, null);
    }
    return mUri;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    Cursor cursor = null;
    if (CONTENT_URI.equals(uri)) {
      // Rebuilds the helper if it is missing, using the same version as onCreate.
      if (dbHelper == null) {
        dbHelper = new JPushHistoryDbHelper(getContext(), dbVersion);
      }
      SQLiteDatabase mDb = dbHelper.getReadableDatabase();
      // 未指定条件时只查询本应用的记录
      if (selection == null) {
        selection = "package=?";
        selectionArgs = new String[] { getContext().getPackageName() };
      }

      cursor = mDb.query("jpush_history",
          projection, selection, selectionArgs, null, null, sortOrder);
    }
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    int count = 0;
    if (CONTENT_URI.equals(uri)) {

      SQLiteDatabase mDb = dbHelper.getWritableDatabase();
      count = mDb.update("jpush_history", values, selection,
          selectionArgs);
      if (count > 0) {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
      }
    }
    return count;
  }
}
