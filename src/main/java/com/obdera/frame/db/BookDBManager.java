/*
 * Gives the app one shared SQLite helper for the common database. getInstance ties the singleton
 * to BaseApplication.appContext, so it should be called after the application's onCreate.
 * openDatabase returns the writable database, and the first open creates the file and the USER
 * table.
 */
package com.obdera.frame.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdera.frame.activity.BaseApplication;

/**
 * 应用共用的数据库（账号、专业、书架、书籍等表）。各表由其DAO建立；这里只建账号表USER。
 */
public class BookDBManager {

    private static final String DB_NAME = "ebook.db";
    private static final int DB_VERSION = 1;

    private static BookDBManager instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    private BookDBManager(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id is TEXT, so accounts are keyed by a string id; IF NOT EXISTS makes running
                // this again harmless.
                db.execSQL("CREATE TABLE IF NOT EXISTS USER (_id TEXT PRIMARY KEY, UserName TEXT, "
                        + "UserPsw TEXT, LastLoginTime TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized BookDBManager getInstance() {
        Context appContext = BaseApplication.appContext;
        // The manager is replaced when the application context differs from the one it was built
        // with.
        if (instance == null || instance.context != appContext) {
            instance = new BookDBManager(appContext);
        }
        return instance;
    }

    /**
     * 打开（必要时创建）数据库
     */
    public synchronized SQLiteDatabase openDatabase() {
        // SQLiteOpenHelper keeps the database open after the first call, so later calls return the
        // same database.
        return helper.getWritableDatabase();
    }
}
