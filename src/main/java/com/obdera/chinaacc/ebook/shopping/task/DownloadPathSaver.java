/*
 * Runnable intended for a background thread. It saves each bought book's download data for one
 * user through ShelfDao, then sends the handler an empty message with what set to 30. A new
 * ShelfDao is created on each run. The list is iterated as given, so it must not be modified while
 * run executes.
 */
package com.obdera.chinaacc.ebook.shopping.task;

import android.content.Context;
import android.os.Handler;

import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;

import java.util.List;

/**
 * 把已购图书的下载地址保存到书架数据库，完成后发送消息 30
 */
public class DownloadPathSaver implements Runnable {

    private Context context;
    private Handler handler;
    private List<DownLoadBook> books;
    private String uid;

    public DownloadPathSaver(Context context, Handler handler, List<DownLoadBook> books, String uid) {
        this.context = context;
        this.handler = handler;
        this.books = books;
        this.uid = uid;
    }

    @Override
    public void run() {
        ShelfDao dao = new ShelfDao(context);
        for (DownLoadBook book : books) {
            dao.saveDownloadBook(uid, book);
        }
        // This is sent only after the loop completes. An exception from saveDownloadBook ends run
        // before the message is sent.
        handler.sendEmptyMessage(30);
    }
}
