/*
 * Holds, for each of the three page slots, the notes of the unit that slot shows, read from ReadDb
 * by the unit's sectionId. ReadPageCache calls setHtmlIndex after it computes a page, and the list
 * is reloaded only when the unit index changes. Slot instances are created lazily, and release
 * drops all of them.
 */
package com.obdera.chinaacc.ebook.read.data;

import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 上一页(1)、当前页(2)、下一页(3)所在章节的笔记、书签和提问
 */
public class ReadStateManager {

    /**
     * Indexed by slot number minus one, so only slots 1 to 3 are valid.
     */
    private static ReadStateManager[] managers = new ReadStateManager[3];

    public int htmlIndex = -1;

    /**
     * Each load replaces this list rather than changing it in place.
     */
    public List<NoteEntry> actions = new ArrayList<NoteEntry>();

    public static synchronized ReadStateManager getInstance(int state) {
        if (managers[state - 1] == null) {
            managers[state - 1] = new ReadStateManager();
        }
        return managers[state - 1];
    }

    public static ReadStateManager getDefault() {
        return getInstance(2);
    }

    public static synchronized void release() {
        managers = new ReadStateManager[3];
    }

    /**
     * 段落编号比较：数字按大小，其余按字符串
     */
    public static int comparePid(String a, String b) {
        try {
            // For example, "9" against "10" gives -1 by number, where a string comparison would
            // put "10" first. If either value fails to parse, both are compared as strings, and
            // null becomes "null".
            return Integer.valueOf(Integer.parseInt(a)).compareTo(Integer.parseInt(b));
        } catch (Exception e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    /** 换到另一章时重新加载 */
    public void setHtmlIndex(int htmlIndex, String uid) {
        // The same index skips the reload; call loadNotes directly to refresh after the notes
        // change.
        if (this.htmlIndex != htmlIndex) {
            this.htmlIndex = htmlIndex;
            loadNotes(uid);
        }
    }

    public void loadNotes(String uid) {
        List<PageInfo> units = BookCatalogLoader.getInstance().getChapters();
        // An index outside the unit list gives an empty list instead of a query.
        if (htmlIndex < 0 || htmlIndex >= units.size()) {
            actions = new ArrayList<NoteEntry>();
            return;
        }
        actions = new ReadDb().queryActions(uid, ReadActivity.bookId, units.get(htmlIndex).sectionId);
    }
}
