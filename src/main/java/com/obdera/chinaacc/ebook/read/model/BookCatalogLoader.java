/*
 * Reads the book's catalog.xml into a chapter, section and page tree, then flattens it into the
 * reading-order list of html units that the reader pages through by index. One shared instance
 * holds both the tree and the unit list, and load must run before getChapters returns anything.
 * Loading the same path again while units exist does nothing, so parsed and paginated units
 * survive. buildReadUnits also marks which units can be read without buying the book. Unit files
 * are found through getHtmlDir, which reads ReadActivity's static fields.
 */
package com.obdera.chinaacc.ebook.read.model;

import android.content.Context;
import android.util.Xml;

import com.obdera.chinaacc.ebook.read.ui.ReadActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 图书目录（catalog.xml）：
 * &lt;book id freeCount adType adImageUrl adHtmlUrl&gt; &lt;chapter id title href&gt;
 * &lt;section id title href chapterId hasExam&gt; &lt;page id title href hasExam/&gt;
 * 章、节、小节树（chapters）和按阅读顺序排列的 html 单位（getChapters）
 */
public class BookCatalogLoader {

    /**
     * The shared instance; after release, the next getInstance starts empty.
     */
    private static BookCatalogLoader instance;

    public String bookId;

    /** 未购买可读的节数 */
    public String freeCount;

    /** 首次阅读广告："1" 图片，"2" 网页 */
    public String adType;

    public String adImageUrl;

    public String adHtmlUrl;

    /**
     * The tree as parsed; readUnits is derived from it.
     */
    public List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();

    private List<PageInfo> readUnits = new ArrayList<PageInfo>();

    /** 已读入的目录文件 */
    private String catalogPath;

    public static synchronized BookCatalogLoader getInstance() {
        if (instance == null) {
            instance = new BookCatalogLoader();
        }
        return instance;
    }

    /** 已有的实例，没有时为 null */
    public static synchronized BookCatalogLoader peek() {
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    /** 阅读中的图书的 htm 目录 */
    public static File getHtmlDir() {
        // Purchase state picks the base directory, giving base/bookId/htm.
        return new File((ReadActivity.isBuy ? ReadActivity.BUY_BOOK_PATH : ReadActivity.TRIAL_BOOK_PATH)
                + "/" + ReadActivity.bookId + "/htm");
    }

    public static boolean isPageReady(Context context, int htmlIndex, int pageIndex) {
        List<PageInfo> units = getInstance().getChapters();
        // A page is ready only when its unit exists and the unit's pagination contains it; an
        // unparsed unit has no pages, so the answer is false.
        if (htmlIndex < 0 || htmlIndex >= units.size()) {
            return false;
        }
        List<PageInfo.Page> pages = units.get(htmlIndex).getPages(context);
        return pageIndex >= 0 && pageIndex < pages.size();
    }

    /** 读目录文件，读不出时目录为空；已读入的同一目录不重读，阅读中的各章保持原样 */
    public synchronized void load(String catalogPath, String bookId) {
        // With the same path and units already built, the existing objects and their parsed pages
        // are kept. An earlier empty result is parsed again.
        if (catalogPath.equals(this.catalogPath) && !readUnits.isEmpty()) {
            return;
        }
        this.catalogPath = catalogPath;
        this.bookId = bookId;
        chapters = new ArrayList<ChapterInfo>();
        readUnits = new ArrayList<PageInfo>();
        InputStream in = null;
        try {
            in = new FileInputStream(catalogPath);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            ChapterInfo chapter = null;
            SectionInfo section = null;
            // Only start tags matter. Sections attach to the latest chapter and pages to the
            // latest section, and a section or page that comes before any chapter or section is
            // ignored.
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("book".equals(name)) {
                    // Missing attributes become "" through attr.
                    freeCount = attr(parser, "freeCount");
                    adType = attr(parser, "adType");
                    adImageUrl = attr(parser, "adImageUrl");
                    adHtmlUrl = attr(parser, "adHtmlUrl");
                } else if ("chapter".equals(name)) {
                    chapter = new ChapterInfo();
                    chapter.id = attr(parser, "id");
                    chapter.title = attr(parser, "title");
                    chapter.href = attr(parser, "href");
                    chapters.add(chapter);
                } else if ("section".equals(name) && chapter != null) {
                    section = new SectionInfo();
                    section.id = attr(parser, "id");
                    section.title = attr(parser, "title");
                    section.href = attr(parser, "href");
                    section.chapterId = attr(parser, "chapterId");
                    section.hasExam = "1".equals(attr(parser, "hasExam"));
                    chapter.sections.add(section);
                } else if ("page".equals(name) && section != null) {
                    PageInfo page = new PageInfo();
                    page.id = attr(parser, "id");
                    page.title = attr(parser, "title");
                    page.href = attr(parser, "href");
                    page.hasExam = "1".equals(attr(parser, "hasExam"));
                    section.pages.add(page);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any error the tree is emptied, but book attributes already read remain.
            // buildReadUnits still runs and then yields an empty list, so the next load of this
            // path parses again.
            chapters = new ArrayList<ChapterInfo>();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        buildReadUnits();
    }

    /**
     * 阅读顺序与目录页的位置一致：有 href 的章算一个，有小节的节算其各小节，没有小节的节（有 href）算一个。
     * 前 freeCount 节（及没有节的章）可试读。
     */
    private void buildReadUnits() {
        int free = 0;
        try {
            // An empty or non-numeric freeCount gives 0, and then no unit is a trial unit.
            free = freeCount == null || freeCount.length() == 0 ? 0 : Integer.parseInt(freeCount);
        } catch (NumberFormatException e) {
            free = 0;
        }
        for (ChapterInfo chapter : chapters) {
            if (notEmpty(chapter.title) && notEmpty(chapter.href)) {
                // A chapter with both a title and an href is a unit of its own. It is a trial unit
                // while free > 0 and uses up none of the free count itself.
                add(unit(chapter.id, chapter.title, chapter.href), chapter, null, free > 0);
            }
            if (chapter.sections.isEmpty()) {
                // A chapter without sections uses one free count only if it has an href.
                if (notEmpty(chapter.href)) {
                    free--;
                }
                continue;
            }
            for (SectionInfo section : chapter.sections) {
                if (notEmpty(section.title)) {
                    List<PageInfo> titled = new ArrayList<PageInfo>();
                    for (PageInfo page : section.pages) {
                        if (notEmpty(page.title)) {
                            titled.add(page);
                        }
                    }
                    // Pages with a title each become a unit, and pages without one are dropped. A
                    // section with no titled pages is one unit only if it has an href.
                    if (!titled.isEmpty()) {
                        for (PageInfo page : titled) {
                            page.htmlPath = page.href;
                            add(page, chapter, section, free > 0);
                        }
                    } else if (notEmpty(section.href)) {
                        add(unit(section.id, section.title, section.href), chapter, section, free > 0);
                    }
                }
                // Every section uses one count, whether or not it produced a unit. For example,
                // with freeCount 2 and sections A, B and C, only A and B are trial units.
                free--;
            }
        }
    }

    private PageInfo unit(String id, String title, String href) {
        PageInfo p = new PageInfo();
        p.id = id;
        p.title = title;
        p.href = href;
        p.htmlPath = href;
        return p;
    }

    private void add(PageInfo p, ChapterInfo chapter, SectionInfo section, boolean trial) {
        p.chapterName = chapter.title;
        // A non-empty chapterId on the section overrides the chapter's own id.
        p.chapterId = section != null && notEmpty(section.chapterId) ? section.chapterId : chapter.id;
        // A unit's own id and title serve as its sectionId and sectionName; these are the values
        // ReadDb stores and ReadStateManager queries.
        p.sectionId = p.id;
        p.sectionName = p.title;
        p.isTrial = trial;
        readUnits.add(p);
    }

    private static String attr(XmlPullParser parser, String name) {
        String v = parser.getAttributeValue(null, name);
        return v == null ? "" : v;
    }

    private static boolean notEmpty(String s) {
        return s != null && s.trim().length() > 0;
    }

    /** 按阅读顺序的 html 单位 */
    public List<PageInfo> getChapters() {
        // Returns the live list, not a copy; a later load replaces it.
        return readUnits;
    }

    /** 设置改变后各章重新分页 */
    public void resetPages() {
        for (PageInfo p : readUnits) {
            p.resetPages();
        }
    }

    /** 阅读进度（不带 %），该章未分页时为空 */
    public String getReadPercent(Context context, int htmlIndex, int pageIndex) {
        if (htmlIndex < 0 || htmlIndex >= readUnits.size()) {
            return "";
        }
        List<PageInfo.Page> pages = readUnits.get(htmlIndex).getPages(context);
        if (pages.isEmpty()) {
            return "";
        }
        // For example, with 10 units, at unit 3 (counting from 0) on page 1 of 4: (3 + 2/4) * 100
        // / 10 = 35.0.
        float percent = (htmlIndex + (pageIndex + 1f) / pages.size()) * 100f / readUnits.size();
        return String.format(Locale.US, "%.1f", percent);
    }
}
