/*
 * Keeps three fixed slots for the previous (1), current (2) and next (3) page, each holding a unit
 * index, a page index and a state code. reload reads the reader's position from ReadView and the
 * unit list from BookCatalogLoader, then steps one page backward or forward, crossing unit
 * boundaries when needed. When it finds a page, the matching ReadStateManager slot loads the notes
 * of that unit. getPage and getContent return data only while state is 1. clearAll resets only the
 * state and leaves the old indices in place.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.content.Context;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.model.ReadItem;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;

import java.util.List;

/**
 * 上一页(1)、当前页(2)、下一页(3)：所在章节和页。state 0 未计算，1 可用，2 所在章节未加载，3 没有（书首、书尾或需购买）
 */
public class ReadPageCache {

    /**
     * The three slots are created up front and never replaced; getInstance indexes which - 1, so
     * only 1 to 3 are valid.
     */
    private static ReadPageCache[] caches = new ReadPageCache[] { new ReadPageCache(1), new ReadPageCache(2),
            new ReadPageCache(3) };

    private final int which;

    public int state;

    /**
     * Stays -1 until a reload sets it.
     */
    public int htmlIndex = -1;

    public int pageIndex = -1;

    private ReadPageCache(int which) {
        this.which = which;
    }

    public static ReadPageCache getInstance(int which) {
        return caches[which - 1];
    }

    public static void clearAll() {
        for (ReadPageCache c : caches) {
            c.state = 0;
        }
    }

    /** 三页都按当前位置重新计算 */
    public static void reloadAll(Context context) {
        for (ReadPageCache c : caches) {
            c.reload(context);
        }
    }

    /** 按阅读位置计算本页所在章节和页，并加载该章的笔记 */
    public synchronized void reload(Context context) {
        List<PageInfo> units = BookCatalogLoader.getInstance().getChapters();
        int h = ReadView.getHtmlIndex();
        int p = ReadView.getPageIndex();
        // state starts at 3 (no page), so every early return below leaves no page unless a branch
        // sets otherwise.
        state = 3;
        if (h < 0 || h >= units.size()) {
            return;
        }
        // getPages paginates lazily; an empty list means this unit's html has not been parsed yet.
        List<PageInfo.Page> pages = units.get(h).getPages(context);
        if (pages.isEmpty()) {
            // Only the current slot reports 2 for an unparsed unit; the neighbouring slots report
            // 3. htmlIndex is still recorded in both cases.
            state = which == 2 ? 2 : 3;
            htmlIndex = h;
            return;
        }
        // For example, at h=4, p=0 the previous page is the last page of unit 3; at h=0, p=0 there
        // is none, and state stays 3.
        if (which == 1) {
            if (p > 0) {
                p--;
            } else if (h > 0) {
                h--;
                List<PageInfo.Page> prev = units.get(h).getPages(context);
                // The previous unit is not parsed yet, so it gets state 2 with page 0 as a
                // placeholder.
                if (prev.isEmpty()) {
                    set(h, 0, 2);
                    return;
                }
                p = prev.size() - 1;
            } else {
                return;
            }
        } else if (which == 3) {
            // For example, in a unit of 5 pages at p=4, the next page is page 0 of unit h+1.
            if (p + 1 < pages.size()) {
                p++;
            } else if (h + 1 < units.size()) {
                h++;
                // 未购买时非试读章节没有下一页
                if (!ReadActivity.isBuy && !units.get(h).isTrial) {
                    return;
                }
                if (units.get(h).getPages(context).isEmpty()) {
                    set(h, 0, 2);
                    return;
                }
                p = 0;
            } else {
                return;
            }
        } else if (p >= pages.size()) {
            return;
        }
        set(h, p, 1);
    }

    private void set(int h, int p, int state) {
        htmlIndex = h;
        pageIndex = p;
        this.state = state;
        // Only a usable page triggers note loading; ReadStateManager reloads only when the unit
        // index changes.
        if (state == 1) {
            ReadStateManager.getInstance(which).setHtmlIndex(h, PageExtra.getAccountId());
        }
    }

    public PageInfo getUnit() {
        // Needs a prior reload that set a valid htmlIndex; the initial -1 is not a list index.
        return BookCatalogLoader.getInstance().getChapters().get(htmlIndex);
    }

    public PageInfo.Page getPage(Context context) {
        if (state != 1) {
            return null;
        }
        // Pages are fetched again here because pagination may have changed since reload; an index
        // beyond the list gives null.
        List<PageInfo.Page> pages = getUnit().getPages(context);
        return pageIndex >= pages.size() ? null : pages.get(pageIndex);
    }

    /**
     * 本页朗读文字：句子后跟其段落编号，"句子&lt;labelId&gt;编号&lt;/labelId&gt;..."
     */
    public String getContent() {
        // A null context is enough, because getPages and getLabels do not use it.
        PageInfo.Page page = getPage(null);
        if (page == null) {
            return "";
        }
        List<ReadItem> labels = getUnit().getLabels(null);
        StringBuilder sb = new StringBuilder();
        // Consecutive lines of one paragraph are joined before splitting, so a sentence that wraps
        // across lines stays whole. -1 means no paragraph yet, and the first flush then has empty
        // text and appends nothing.
        int label = -1;
        StringBuilder text = new StringBuilder();
        for (PageInfo.Line line : page.lines) {
            if (line.label != label) {
                appendSentences(sb, text.toString(), label < 0 ? null : labels.get(label).pid);
                text.setLength(0);
                label = line.label;
            }
            // Image lines have height > 0 and carry no text, so they add nothing to the spoken
            // text.
            if (line.height == 0) {
                text.append(labels.get(line.label).text, line.start, line.end);
            }
        }
        // Flushes the last paragraph, which the loop never reaches on its own.
        appendSentences(sb, text.toString(), label < 0 ? null : labels.get(label).pid);
        return sb.toString();
    }

    private static void appendSentences(StringBuilder sb, String text, String pid) {
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            // Cuts after each listed punctuation mark and at the end of the text. For example, "A;
            // B" with pid 3 becomes "A;<labelId>3</labelId>B<labelId>3</labelId>", with each piece
            // trimmed and empty pieces dropped.
            if ("。！？；!?;".indexOf(text.charAt(i)) >= 0 || i == text.length() - 1) {
                String s = text.substring(start, i + 1).trim();
                if (s.length() > 0) {
                    sb.append(s).append("<labelId>").append(pid).append("</labelId>");
                }
                start = i + 1;
            }
        }
    }
}
