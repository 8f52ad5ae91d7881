/*
 * Holds the application-wide entry point of the reading module. init must run once at startup
 * before getInstance returns anything. The instance then drops cached catalog, page, note and
 * reading state when the user or a book changes, so the next read reloads from disk.
 */
package com.obdera.chinaacc.ebook.read.sdk;

import android.content.Context;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.read.data.NoteManager;
import com.obdera.chinaacc.ebook.read.data.ReadDb;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.data.ReadStateManager;
import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;

/**
 * 阅读模块初始化：建阅读记录表；登录或删除图书后丢弃缓存的阅读状态
 */
public class ReadSdkInitializer {

    /**
     * This field stays null until init runs, so getInstance returns null before that.
     */
    private static ReadSdkInitializer instance;

    private final Context context;

    private ReadSdkInitializer(Context context) {
        this.context = context;
    }

    /** 应用启动时调用 */
    public static synchronized void init(Context context) {
        // Only the application context is kept, so a passed Activity is not held for the life of
        // the process.
        instance = new ReadSdkInitializer(context.getApplicationContext());
        // 建笔记、书签、阅读位置表
        new ReadDb();
    }

    public static synchronized ReadSdkInitializer getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /** 登录后笔记属于新用户，已缓存的页面状态重新加载 */
    public void onUserLogin() {
        // The reading state, the page cache and the notes are cleared together. Any one left in
        // place would still hold the previous user's data.
        ReadStateManager.release();
        ReadPageCache.clearAll();
        NoteManager.clear();
    }

    /**
     * 图书文件变化后（如删除）丢弃该书的缓存，key 为 bookId + uid
     */
    public void loadBook(String key, Runnable onLoaded) {
        BookCatalogLoader loader = BookCatalogLoader.peek();
        // The key is the book id followed by the account id. For example, bookId "123" and uid
        // "456" give "123456". The cache is released only when that key belongs to the book
        // currently loaded.
        if (loader != null && key != null && key.equals(loader.bookId + PageExtra.getAccountId())) {
            BookCatalogLoader.release();
            ReadPageCache.clearAll();
        }
        // The callback runs synchronously on the calling thread, whether or not anything was
        // released.
        if (onLoaded != null) {
            onLoaded.run();
        }
    }
}
