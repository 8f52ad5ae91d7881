/*
 * Reads and paginates a neighbouring chapter in the background so that it is ready before the
 * reader gets there. If the chapter file is missing, HtmlLoadThread.fetch downloads it first.
 * After a successful parse, the page cache is rebuilt on the main thread so the previous and next
 * pages include the new chapter.
 */
package com.obdera.chinaacc.ebook.read.task;

import android.os.Handler;
import android.os.Looper;

import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.util.ReadUtils;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.LogHelper;

/**
 * 预先读取并分页相邻章节（本地没有时从服务器取），完成后重新计算前后页
 */
public class ChapterLoadThread extends Thread {

    private boolean isBuy;

    private PageInfo chapter;

    public ChapterLoadThread(boolean isBuy, PageInfo chapter) {
        this.isBuy = isBuy;
        this.chapter = chapter;
    }

    @Override
    public void run() {
        // Chapters that are already parsed are skipped, so starting this thread repeatedly does no
        // duplicate work.
        if (chapter == null || chapter.isParsed()) {
            return;
        }
        try {
            // The download runs only when no local file exists. A failed download ends the thread
            // quietly, so no reload is triggered.
            if (!HtmlLoadThread.getFile(chapter).isFile() && !HtmlLoadThread.fetch(chapter, isBuy)) {
                return;
            }
            if (chapter.parseHtml(BaseApplication.appContext,
                    ReadUtils.readHtml(HtmlLoadThread.getFile(chapter).getAbsolutePath(), isBuy))) {
                // The reload is posted to the main looper because this method runs on the worker
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ReadPageCache.reloadAll(BaseApplication.appContext);
                    }
                });
            }
        } catch (Exception e) {
            LogHelper.debug("ChapterLoadThread", "preload failed: " + e);
        }
    }
}
