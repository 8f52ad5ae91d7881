/*
 * Models one html unit. parseHtml pulls headings, paragraphs and images into ReadItem paragraphs,
 * and getPages lays them out into screen pages of lines using ReadConfig's margins, paints and
 * screen size. Pagination is lazy and cached: resetPages marks it stale, and the next getPages
 * rebuilds it from the kept paragraphs. The public state methods are synchronized, so a parse and
 * a repagination cannot interleave. Lines and pages refer to paragraphs by their position in
 * labels.
 */
package com.obdera.chinaacc.ebook.read.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.Html;

import com.obdera.chinaacc.ebook.read.data.ReadConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 目录的叶子，也是阅读的一个单位（一个 html 文件）：解析出的段落和按屏幕分好的页
 */
public class PageInfo {

    /** 段落：h1-h6、p 的文字，或 img 图片 */
    private static final Pattern BLOCK = Pattern.compile(
            "<(h[1-6]|p)\\b[^>]*>(.*?)</\\1>|<img\\b[^>]*?src=\"([^\"]*)\"[^>]*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public String id;

    public String title;

    public String href;

    public boolean hasExam;

    public String chapterName;

    public String chapterId;

    public String sectionId;

    public String sectionName;

    public String htmlPath;

    /** 未购买也可阅读 */
    public boolean isTrial;

    /** 未解析时为空 */
    public List<Page> pages = new ArrayList<Page>();

    /**
     * True once pages match the current settings.
     */
    private boolean paginated;

    /**
     * Null until a parse succeeds; isParsed and getPages depend on that.
     */
    private List<ReadItem> labels;

    /** 一页：从第 firstLabelId 段的第 offset 个字开始 */
    public static class Page {
        /**
         * An index into labels, not a paragraph's pid.
         */
        public int firstLabelId;
        public int offset;
        public List<Line> lines = new ArrayList<Line>();
    }

    /** 一行：第 label 段的 [start, end) 字，y 为基线；图片行 height > 0 */
    public static class Line {
        public int label;
        public int start;
        public int end;
        public float x;
        public float y;
        public int height;
    }

    /**
     * 解析章节 html 并分页，内容为空时返回 false
     */
    public synchronized boolean parseHtml(Context context, String html) {
        if (html == null || html.length() == 0) {
            return false;
        }
        List<ReadItem> items = new ArrayList<ReadItem>();
        Matcher m = BLOCK.matcher(html);
        while (m.find()) {
            ReadItem item = new ReadItem();
            // pid is the 1-based position among kept paragraphs; a skipped empty paragraph uses no
            // number, so the first kept paragraph is always "1".
            item.pid = String.valueOf(items.size() + 1);
            if (m.group(3) != null) {
                item.image = m.group(3);
            } else {
                item.isTitle = m.group(1).toLowerCase().startsWith("h");
                // Html.fromHtml strips inline tags and decodes entities, and newlines become
                // spaces, so each paragraph is one run of text.
                item.text = Html.fromHtml(m.group(2)).toString().replace('\n', ' ').trim();
                if (item.text.length() == 0) {
                    continue;
                }
            }
            items.add(item);
        }
        if (items.isEmpty()) {
            return false;
        }
        labels = items;
        paginated = false;
        // Paginates right away. paginate always creates a first page, so this returns true
        // whenever items were found.
        return getPages(context).size() > 0;
    }

    public synchronized List<ReadItem> getLabels(Context context) {
        return labels;
    }

    /** 已解析未分页（设置改变后）时按当前设置重新分页；未解析时为空 */
    public synchronized List<Page> getPages(Context context) {
        // The context is not used; the layout comes entirely from ReadConfig.
        if (!paginated && labels != null) {
            pages = paginate();
            paginated = true;
        }
        return pages;
    }

    public synchronized boolean isParsed() {
        return labels != null;
    }

    /** 设置改变后丢弃分页 */
    public synchronized void resetPages() {
        paginated = false;
    }

    /** 图片段落的文件 */
    public File getImageFile(ReadItem item) {
        return new File(BookCatalogLoader.getHtmlDir(), item.image);
    }

    private List<Page> paginate() {
        List<Page> result = new ArrayList<Page>();
        int left = ReadConfig.getMarginX();
        // The text width is the screen width minus equal margins on both sides.
        int width = ReadConfig.screenWidth - 2 * left;
        int top = ReadConfig.getMarginTop();
        int bottom = ReadConfig.screenHeight - ReadConfig.getMarginBottom();
        Page page = newPage(result, 0, 0);
        float y = top;
        for (int i = 0; i < labels.size(); i++) {
            ReadItem item = labels.get(i);
            if (item.image != null) {
                // The image's height is scaled to the text width and capped at the page height.
                int h = imageHeight(getImageFile(item), width, bottom - top);
                // A new page starts only when the current one has lines, so an item taller than
                // the space left still lands on a fresh page instead of looping.
                if (y + h > bottom && !page.lines.isEmpty()) {
                    page = newPage(result, i, 0);
                    y = top;
                }
                Line line = new Line();
                line.label = i;
                line.x = left;
                line.y = y;
                line.height = h;
                page.lines.add(line);
                y += h + ReadConfig.getParagraphGap();
                continue;
            }
            Paint paint = item.isTitle ? ReadConfig.getTitlePaint() : ReadConfig.getTextPaint();
            float lineHeight = ReadConfig.getLineHeight(paint);
            int start = 0;
            while (start < item.text.length()) {
                // breakLine always returns at least one character past start, so this loop always
                // moves forward.
                int end = breakLine(paint, item.text, start, width);
                if (y + lineHeight > bottom && !page.lines.isEmpty()) {
                    page = newPage(result, i, start);
                    y = top;
                }
                Line line = new Line();
                line.label = i;
                line.start = start;
                line.end = end;
                line.x = left;
                // The stored y is the baseline: the line's top plus the text size.
                line.y = y + paint.getTextSize();
                page.lines.add(line);
                y += lineHeight;
                start = end;
            }
            // The paragraph gap is added after every paragraph, the last one included.
            y += ReadConfig.getParagraphGap();
        }
        return result;
    }

    private static Page newPage(List<Page> pages, int label, int offset) {
        Page page = new Page();
        page.firstLabelId = label;
        page.offset = offset;
        pages.add(page);
        return page;
    }

    /** 一行能放下的字的结束位置 */
    private static int breakLine(Paint paint, String text, int start, int width) {
        float w = 0;
        int i = start;
        while (i < text.length()) {
            // Measures one character at a time. For example, at width 100 with 30-unit characters
            // the sum reaches 120 on the fourth character, so the line holds three. A first
            // character wider than the line is still kept.
            w += paint.measureText(text, i, i + 1);
            if (w > width && i > start) {
                break;
            }
            i++;
        }
        return i;
    }

    private static int imageHeight(File file, int width, int maxHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), o);
        // For example, an 800 x 400 image at width 600 becomes 300 high. A file that cannot be
        // decoded (outWidth 0) gets width / 2, and the result is clamped to between 1 and
        // maxHeight.
        int h = o.outWidth > 0 ? o.outHeight * width / o.outWidth : width / 2;
        return Math.max(1, Math.min(h, maxHeight));
    }
}
