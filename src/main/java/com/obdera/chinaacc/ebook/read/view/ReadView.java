/*
 * Draws the current reading page and turns touches into reading actions. The reading position
 * lives in the static htmlIndex and pageIndex. Page contents come from ReadPageCache slot 2, and
 * notes and bookmarks from ReadStateManager slot 2. turn() moves the position, starts the
 * PageTurner and reloads the caches; onDraw then paints the new and old pages until the animation
 * ends. Taps go, in order of priority, to the sound panel, the selection buttons, note markers,
 * images and finally the left, middle or right third of the view. A long press selects a sentence.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.read.data.NoteData;
import com.obdera.chinaacc.ebook.read.data.NoteEntry;
import com.obdera.chinaacc.ebook.read.data.NoteManager;
import com.obdera.chinaacc.ebook.read.data.ReadConfig;
import com.obdera.chinaacc.ebook.read.data.ReadDb;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.data.ReadStateManager;
import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.model.ReadItem;
import com.obdera.chinaacc.ebook.read.ui.ImageZoomAct;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 阅读页：画当前页（文字、图片、笔记和提问标记、书签、朗读和划选的高亮），点击左右翻页、中间呼出菜单，长按划选
 */
public class ReadView extends View {

    /**
     * Static, so every instance shares the position and the static getters can read it without a
     * view reference.
     */
    private static int htmlIndex = 0;

    private static int pageIndex = 0;

    /** 划选的文字 */
    public String selectText = "";

    /** 点中的笔记 */
    public Object selectNote;

    private ReadViewActionListener listener;

    private final PageTurner turner = new PageTurner();

    /** 翻页动画中旧页的位置 */
    private int oldHtmlIndex;

    private int oldPageIndex;

    /** 朗读中的句子和段落编号 */
    private String[] speakingLabels;

    /** 划选所在的段落下标和字位置 */
    private int selLabel = -1;

    /**
     * selStart is inclusive and selEnd exclusive; both are character positions inside paragraph
     * selLabel, and selLabel -1 means there is no selection.
     */
    private int selStart;

    private int selEnd;

    private final RectF noteButton = new RectF();

    private final RectF askButton = new RectF();

    /** 本页笔记、提问标记的位置和记录 */
    private final List<RectF> markRects = new ArrayList<RectF>();

    /**
     * Runs parallel to markRects: entry i holds every note or question whose marker fell in rect
     * i. Both lists are rebuilt on each draw of the current page and read by onTap.
     */
    private final List<List<NoteEntry>> markActions = new ArrayList<List<NoteEntry>>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final GestureDetector detector;

    public interface ReadViewActionListener {
        void onCenterClick();

        void onEditNote(int state, NoteData noteData);

        void onNeedBuy(boolean isInWhite);

        void onAskQuestion();

        void onShowFaqs(ArrayList<Faq> items);

        void onShowNotes(ArrayList<NoteData> items);

        void onSoundPanelToggle();

        void onAddNote(int state, String quote);
    }

    public ReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 保存的翻页方式
        turner.setAnimType(AppPreferences.getInstance().getModelOfTurnPage());
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is what lets GestureDetector go on to report taps,
                // long presses and flings.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                selectAt(e.getX(), e.getY());
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Flings that move more vertically than horizontally are ignored. A leftward swipe
                // turns forward and a rightward one turns back.
                if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                if (e2.getX() < e1.getX()) {
                    turnNextPage();
                } else {
                    turnPreviousPage();
                }
                return true;
            }
        });
    }

    public static int getHtmlIndex() {
        return htmlIndex;
    }

    public static int getPageIndex() {
        return pageIndex;
    }

    public void setHtmlIndex(int index) {
        htmlIndex = index;
    }

    /** 设定页码并重新计算前后页 */
    public void setPageIndex(int index) {
        pageIndex = index;
        // turn() sets htmlIndex before calling this, so both indexes are already new when the
        // caches are reloaded and the view is redrawn.
        ReadPageCache.reloadAll(getContext());
        postInvalidate();
    }

    public void setAnimType(int animType) {
        turner.setAnimType(animType);
    }

    public void setReadViewActionListener(ReadViewActionListener listener) {
        this.listener = listener;
    }

    private ReadActivity activity() {
        return (ReadActivity) getContext();
    }

    // ====================== 翻页 ======================

    public boolean hasNextPage() {
        List<PageInfo> units = BookCatalogLoader.getInstance().getChapters();
        if (htmlIndex < 0 || htmlIndex >= units.size()) {
            return false;
        }
        List<PageInfo.Page> pages = units.get(htmlIndex).getPages(getContext());
        // True while another page follows in this chapter or another chapter follows. An
        // out-of-range chapter counts as having neither.
        return pageIndex + 1 < pages.size() || htmlIndex + 1 < units.size();
    }

    public void turnNextPage() {
        turn(1);
    }

    public void turnPreviousPage() {
        turn(-1);
    }

    private void turn(int direction) {
        List<PageInfo> units = BookCatalogLoader.getInstance().getChapters();
        if (htmlIndex < 0 || htmlIndex >= units.size()) {
            return;
        }
        // Slot 3 serves a forward turn and slot 1 a backward one. When that slot's state is 1, its
        // stored indexes are the target; otherwise the target is worked out from the chapter's
        // page list.
        ReadPageCache target = ReadPageCache.getInstance(direction > 0 ? 3 : 1);
        int h;
        int p;
        if (target.state == 1) {
            h = target.htmlIndex;
            p = target.pageIndex;
        } else {
            List<PageInfo.Page> pages = units.get(htmlIndex).getPages(getContext());
            // Example: on page 4 of a 5-page chapter, page 5 is out of range, so a forward turn
            // goes to page 0 of the next chapter. Past the first or last chapter, nothing happens.
            boolean inChapter = pageIndex + direction >= 0 && pageIndex + direction < pages.size();
            if (inChapter) {
                h = htmlIndex;
                p = pageIndex + direction;
            } else {
                h = htmlIndex + direction;
                p = 0;
            }
            if (h < 0 || h >= units.size()) {
                return;
            }
        }
        // 未购买时只能读试读章节
        if (h != htmlIndex && !ReadActivity.isBuy && !units.get(h).isTrial) {
            if (listener != null) {
                listener.onNeedBuy(true);
            }
            return;
        }
        // The order matters. The old position is saved for onDraw before it changes. The selection
        // is cleared so it does not carry onto the new page. The turner starts before
        // setPageIndex, so the redraw that call posts already sees the animation running.
        oldHtmlIndex = htmlIndex;
        oldPageIndex = pageIndex;
        clearSelection();
        htmlIndex = h;
        turner.start(direction);
        setPageIndex(p);
        activity().onHtmlOrPageChanged();
    }

    public boolean isIdle() {
        return !turner.isRunning();
    }

    // ====================== 书签与阅读位置 ======================

    private PageInfo.Page currentPage() {
        return ReadPageCache.getInstance(2).getPage(getContext());
    }

    /** 当前页的起止位置（段落下标 * 100000 + 字位置） */
    private long[] pageRange(PageInfo.Page page) {
        PageInfo.Line first = page.lines.get(0);
        PageInfo.Line last = page.lines.get(page.lines.size() - 1);
        // The end uses at least start + 1, so a last line whose end equals its start still gives a
        // non-empty range.
        return new long[] { pos(first.label, first.start), pos(last.label, Math.max(last.end, last.start + 1)) };
    }

    private static long pos(int label, int offset) {
        // Packs paragraph and offset into one comparable number; for example, label 3 with offset
        // 25 gives 300025. The ordering holds while offsets stay below 100000.
        return label * 100000L + offset;
    }

    private static int labelIndex(String pid) {
        try {
            // Pids count from 1 and list indexes from 0, so pid "1" maps to 0. A non-numeric pid
            // gives -1.
            return Integer.parseInt(pid) - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    private List<NoteEntry> bookmarksOnPage() {
        List<NoteEntry> result = new ArrayList<NoteEntry>();
        PageInfo.Page page = currentPage();
        if (page == null || page.lines.isEmpty()) {
            return result;
        }
        long[] range = pageRange(page);
        for (NoteEntry a : ReadStateManager.getInstance(2).actions) {
            long p = pos(labelIndex(a.pid), a.offset);
            // A bookmark belongs to the page when its position is at or after the first line's
            // start and before the last line's end.
            if (a.actionType == NoteEntry.TYPE_BOOKMARK && p >= range[0] && p < range[1]) {
                result.add(a);
            }
        }
        return result;
    }

    public boolean isBookmarked() {
        return !bookmarksOnPage().isEmpty();
    }

    public void toggleBookmark() {
        PageInfo.Page page = currentPage();
        if (page == null || page.lines.isEmpty()) {
            return;
        }
        ReadDb db = new ReadDb();
        List<NoteEntry> marks = bookmarksOnPage();
        if (!marks.isEmpty()) {
            // The loop walks the separate result list, so removing entries from the actions list
            // inside it does not disturb the iteration.
            for (NoteEntry a : marks) {
                db.deleteAction(a);
                ReadStateManager.getInstance(2).actions.remove(a);
            }
        } else {
            PageInfo unit = ReadPageCache.getInstance(2).getUnit();
            PageInfo.Line first = page.lines.get(0);
            ReadItem label = unit.getLabels(getContext()).get(first.label);
            NoteEntry a = new NoteEntry();
            a.actionId = UUID.randomUUID().toString();
            a.actionType = NoteEntry.TYPE_BOOKMARK;
            a.uid = PageExtra.getAccountId();
            a.bookId = ReadActivity.bookId;
            a.chapterId = unit.chapterId;
            a.chapterName = unit.chapterName;
            a.sectionId = unit.sectionId;
            a.sectionName = unit.sectionName;
            a.htmlIndex = htmlIndex;
            a.pid = label.pid;
            a.startLabel = label.pid;
            a.endLabel = label.pid;
            a.offset = first.start;
            a.startPosition = first.start;
            // The quote is the chapter title for an image paragraph. Otherwise it is up to 30
            // characters from the page start; for example, start 5 in a 20-character paragraph
            // gives characters 5 to 19.
            a.quote = label.image != null ? unit.title
                    : label.text.substring(first.start, Math.min(label.text.length(), first.start + 30));
            db.insertAction(a);
            ReadStateManager.getInstance(2).actions.add(a);
        }
        invalidate();
    }

    /** 保存页首段落下标为阅读位置 */
    public void saveReadPosition() {
        PageInfo.Page page = currentPage();
        if (page != null && ReadActivity.bookId != null) {
            // Only the chapter index and the page's first paragraph id are saved, not the page
            // number.
            new ReadDb().saveReadPosition(PageExtra.getAccountId(), ReadActivity.bookId, htmlIndex,
                    String.valueOf(page.firstLabelId));
        }
    }

    // ====================== 笔记、朗读 ======================

    public void setSpeakingLabels(String[] labels) {
        speakingLabels = labels;
        postInvalidate();
    }

    public void updateNote(NoteEntry note) {
        List<NoteEntry> actions = ReadStateManager.getInstance(2).actions;
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).actionId.equals(note.actionId)) {
                actions.set(i, note);
            }
        }
        invalidate();
    }

    public void refreshNotes() {
        // All three slots, 1 to 3, are reloaded, not just the current slot 2.
        for (int i = 1; i <= 3; i++) {
            ReadStateManager.getInstance(i).loadNotes(PageExtra.getAccountId());
        }
        invalidate();
    }

    private void clearSelection() {
        selLabel = -1;
        selectText = "";
        NoteManager.getInstance().clearSelection();
    }

    /** 长按：选中手指下的一句 */
    private void selectAt(float x, float y) {
        PageInfo.Page page = currentPage();
        if (page == null) {
            return;
        }
        List<ReadItem> labels = ReadPageCache.getInstance(2).getUnit().getLabels(getContext());
        for (PageInfo.Line line : page.lines) {
            Paint p = labels.get(line.label).isTitle ? ReadConfig.getTitlePaint() : ReadConfig.getTextPaint();
            // Only text lines (height 0) qualify. A line is hit when y lies between one text size
            // above its baseline and half a text size below it.
            if (line.height > 0 || y < line.y - p.getTextSize() || y > line.y + p.getTextSize() * 0.5f) {
                continue;
            }
            String text = labels.get(line.label).text;
            int at = line.start;
            float cx = line.x;
            // Walks right from the line start, adding character widths until the next character
            // would pass x, and stops at the line's last character.
            while (at < line.end - 1 && cx + p.measureText(text, at, at + 1) < x) {
                cx += p.measureText(text, at, at + 1);
                at++;
            }
            int s = at;
            // The selection grows outward to a whole sentence: back to just after the previous
            // 。！？； or !?; and forward through the next one. Example: in "甲乙。丙丁戊。" a press on 丁
            // (index 4) gives s 3 and e 7, which selects "丙丁戊。".
            while (s > 0 && "。！？；!?;".indexOf(text.charAt(s - 1)) < 0) {
                s--;
            }
            int e = at;
            while (e < text.length() && "。！？；!?;".indexOf(text.charAt(e)) < 0) {
                e++;
            }
            e = Math.min(text.length(), e + 1);
            selLabel = line.label;
            selStart = s;
            selEnd = e;
            selectText = text.substring(s, e);
            NoteManager.getInstance().select(htmlIndex, line.label, s, line.label, e, selectText);
            // The 80 dp note button sits just under the line at its left edge. The ask button sits
            // 8 dp to its right with the same height.
            noteButton.set(line.x, line.y + p.getTextSize() * 0.6f, line.x + 80 * ReadConfig.density,
                    line.y + p.getTextSize() * 0.6f + 36 * ReadConfig.density);
            askButton.set(noteButton.right + 8 * ReadConfig.density, noteButton.top,
                    noteButton.right + 88 * ReadConfig.density, noteButton.bottom);
            invalidate();
            return;
        }
    }

    private void onTap(float x, float y) {
        if (listener == null) {
            return;
        }
        // 朗读中点击页面暂停或继续
        if (activity().isSoundPlaying) {
            listener.onSoundPanelToggle();
            return;
        }
        // With a selection active, a tap hits the note button, the ask button, or anywhere else to
        // clear the selection. selLabel is reset in every case, but selectText is left in place
        // after a button tap.
        if (selLabel >= 0) {
            String quote = selectText;
            if (noteButton.contains(x, y)) {
                listener.onAddNote(2, quote);
            } else if (askButton.contains(x, y)) {
                listener.onAskQuestion();
            } else {
                clearSelection();
            }
            selLabel = -1;
            invalidate();
            return;
        }
        for (int i = 0; i < markRects.size(); i++) {
            if (markRects.get(i).contains(x, y)) {
                showMarks(markActions.get(i));
                return;
            }
        }
        PageInfo.Page page = currentPage();
        if (page != null) {
            PageInfo unit = ReadPageCache.getInstance(2).getUnit();
            for (PageInfo.Line line : page.lines) {
                // Image lines are the ones with height > 0. A tap inside one opens ImageZoomAct
                // with the image file's path.
                if (line.height > 0 && y >= line.y && y <= line.y + line.height) {
                    Intent i = new Intent(getContext(), ImageZoomAct.class);
                    i.putExtra("path", unit.getImageFile(unit.getLabels(getContext()).get(line.label)).getAbsolutePath());
                    getContext().startActivity(i);
                    return;
                }
            }
        }
        int w = getWidth() > 0 ? getWidth() : ReadConfig.screenWidth;
        // The view is split into thirds: on a 1080 px width, x below 360 turns back, x above 720
        // turns forward, and the middle calls onCenterClick.
        if (x < w / 3f) {
            turnPreviousPage();
        } else if (x > w * 2 / 3f) {
            turnNextPage();
        } else {
            listener.onCenterClick();
        }
    }

    private void showMarks(List<NoteEntry> actions) {
        ArrayList<NoteData> notes = new ArrayList<NoteData>();
        ArrayList<Faq> faqs = new ArrayList<Faq>();
        for (NoteEntry a : actions) {
            if (a.actionType == NoteEntry.TYPE_QUESTION) {
                Faq f = new Faq();
                f.setOid(a.actionId);
                f.setBookId(a.bookId);
                f.setQuoteContent(a.quote);
                f.setFaqContent(a.content);
                faqs.add(f);
            } else {
                notes.add(new NoteData(a));
            }
        }
        // selectNote keeps the first plain note of the group. If the group holds any question,
        // only the questions are shown.
        selectNote = notes.isEmpty() ? null : notes.get(0);
        if (!faqs.isEmpty()) {
            listener.onShowFaqs(faqs);
        } else {
            listener.onShowNotes(notes);
        }
    }

    // ====================== 绘制 ======================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        // While turning, the new page is drawn first and the old page over it, so in cover mode
        // the old page slides off on top. postInvalidateOnAnimation keeps redrawing until
        // isRunning() turns false.
        if (turner.isRunning()) {
            canvas.save();
            canvas.translate(turner.newPageX(w), 0);
            drawPage(canvas, ReadPageCache.getInstance(2).getPage(getContext()), htmlIndex, true);
            canvas.restore();
            // The old page comes straight from the chapter's page list, because cache slot 2
            // already holds the new page.
            PageInfo.Page old = page(oldHtmlIndex, oldPageIndex);
            canvas.save();
            canvas.translate(turner.oldPageX(w), 0);
            drawPage(canvas, old, oldHtmlIndex, false);
            canvas.restore();
            postInvalidateOnAnimation();
        } else {
            drawPage(canvas, ReadPageCache.getInstance(2).getPage(getContext()), htmlIndex, true);
        }
    }

    private PageInfo.Page page(int h, int p) {
        List<PageInfo> units = BookCatalogLoader.getInstance().getChapters();
        if (h < 0 || h >= units.size()) {
            return null;
        }
        List<PageInfo.Page> pages = units.get(h).getPages(getContext());
        return p < 0 || p >= pages.size() ? null : pages.get(p);
    }

    private void drawPage(Canvas canvas, PageInfo.Page page, int h, boolean current) {
        Bitmap bg = activity().getBackgroundBitmap();
        if (bg != null && !bg.isRecycled()) {
            canvas.drawBitmap(bg, 0, 0, null);
        }
        if (page == null) {
            return;
        }
        PageInfo unit = BookCatalogLoader.getInstance().getChapters().get(h);
        List<ReadItem> labels = unit.getLabels(getContext());
        // Markers are cleared and rebuilt only for the current page, so tap targets match the page
        // that stays on screen. The outgoing page gets an empty action list and no highlights or
        // marks.
        if (current) {
            markRects.clear();
            markActions.clear();
        }
        List<NoteEntry> actions = current ? ReadStateManager.getInstance(2).actions : new ArrayList<NoteEntry>();
        for (PageInfo.Line line : page.lines) {
            ReadItem item = labels.get(line.label);
            if (line.height > 0) {
                drawImage(canvas, unit, item, line);
                continue;
            }
            Paint p = item.isTitle ? ReadConfig.getTitlePaint() : ReadConfig.getTextPaint();
            if (current) {
                highlight(canvas, item, line, p);
                drawMarks(canvas, actions, item, line, p);
            }
            canvas.drawText(item.text, line.start, line.end, line.x, line.y, p);
        }
        if (current && isBookmarked()) {
            paint.setColor(Color.parseColor("#e8483b"));
            float s = 12 * ReadConfig.density;
            // The bookmark ribbon is a red strip 12 dp wide and 36 dp tall, placed 24 dp in from
            // the right edge.
            canvas.drawRect(getWidth() - 3 * s, 0, getWidth() - 2 * s, 3 * s, paint);
        }
        if (current && selLabel >= 0) {
            drawButton(canvas, noteButton, "笔记");
            drawButton(canvas, askButton, "提问");
        }
    }

    private void drawButton(Canvas canvas, RectF r, String text) {
        paint.setColor(Color.parseColor("#cc333333"));
        canvas.drawRoundRect(r, 6, 6, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(16 * ReadConfig.density);
        canvas.drawText(text, r.left + 8 * ReadConfig.density, r.bottom - 10 * ReadConfig.density, paint);
    }

    private float xOf(Paint p, String text, PageInfo.Line line, int index) {
        // The index is clamped to the line's range. A mark starting before the line therefore
        // measures from line.x, and one ending after it stops at the line end.
        return line.x + p.measureText(text, line.start, Math.max(line.start, Math.min(index, line.end)));
    }

    /** 划选和朗读的句子加底色 */
    private void highlight(Canvas canvas, ReadItem item, PageInfo.Line line, Paint p) {
        int s = -1;
        int e = -1;
        int color = 0;
        // A selection on this paragraph takes precedence over the spoken sentence.
        // speakingLabels[0] is the sentence text, found by its first occurrence, and
        // speakingLabels[1] is the paragraph pid.
        if (selLabel >= 0 && line.label == selLabel) {
            s = selStart;
            e = selEnd;
            color = Color.parseColor("#6633b5e5");
        } else if (speakingLabels != null && speakingLabels.length > 1 && speakingLabels[1].equals(item.pid)) {
            s = item.text.indexOf(speakingLabels[0]);
            e = s + speakingLabels[0].length();
            color = Color.parseColor("#66f5c242");
        }
        // Lines the range does not overlap are skipped, as is a sentence not found in the
        // paragraph (s is -1).
        if (s < 0 || e <= line.start || s >= line.end) {
            return;
        }
        paint.setColor(color);
        canvas.drawRect(xOf(p, item.text, line, s), line.y - p.getTextSize(), xOf(p, item.text, line, e),
                line.y + p.getTextSize() * 0.25f, paint);
    }

    /** 笔记和提问：波浪线下划线，结尾处画标记 */
    private void drawMarks(Canvas canvas, List<NoteEntry> actions, ReadItem item, PageInfo.Line line, Paint p) {
        for (NoteEntry a : actions) {
            if (a.actionType != NoteEntry.TYPE_NOTE && a.actionType != NoteEntry.TYPE_QUESTION) {
                continue;
            }
            long start = pos(labelIndex(a.startLabel), a.offset);
            long end = pos(labelIndex(a.endLabel), a.endOffset);
            long ls = pos(line.label, line.start);
            long le = pos(line.label, line.end);
            // Start and end are compared as packed positions, so a note spanning several
            // paragraphs underlines every line in between.
            if (end <= ls || start >= le) {
                continue;
            }
            float x1 = start > ls ? xOf(p, item.text, line, a.offset) : line.x;
            float x2 = end < le ? xOf(p, item.text, line, a.endOffset) : xOf(p, item.text, line, line.end);
            Bitmap wave = ReadActivity.waveLineBitmap;
            if (wave != null && !wave.isRecycled()) {
                // The wave bitmap is tiled from x1 to x2 just below the baseline. The step is at
                // least 1, so a zero-width bitmap cannot loop forever.
                for (float x = x1; x < x2; x += Math.max(1, wave.getWidth())) {
                    canvas.drawBitmap(wave, x, line.y + 2, null);
                }
            }
            // The 20 dp marker goes only on the line where the note ends, just right of its end.
            // It is registered for tapping even when the bitmap is missing.
            if (end <= le) {
                Bitmap point = a.actionType == NoteEntry.TYPE_QUESTION ? ReadActivity.questionPointBitmap
                        : ReadActivity.notePointBitmap;
                float size = 20 * ReadConfig.density;
                RectF r = new RectF(x2, line.y - size, x2 + size, line.y);
                if (point != null && !point.isRecycled()) {
                    canvas.drawBitmap(point, null, r, null);
                }
                addMark(r, a);
            }
        }
    }

    private void addMark(RectF r, NoteEntry a) {
        for (int i = 0; i < markRects.size(); i++) {
            // A marker that overlaps an existing rect joins that rect's group instead of adding a
            // new one, so one tap lists all of them.
            if (RectF.intersects(markRects.get(i), r)) {
                markActions.get(i).add(a);
                return;
            }
        }
        markRects.add(r);
        List<NoteEntry> list = new ArrayList<NoteEntry>();
        list.add(a);
        markActions.add(list);
    }

    private void drawImage(Canvas canvas, PageInfo unit, ReadItem item, PageInfo.Line line) {
        String path = unit.getImageFile(item).getAbsolutePath();
        int width = ReadConfig.screenWidth - 2 * ReadConfig.getMarginX();
        // The key includes the target size, so a change of margin or image height decodes and
        // scales the image again rather than reusing a bitmap of the wrong size.
        String key = path + "@" + width + "x" + line.height;
        Bitmap b = ReadConfig.getCachedBitmap(key);
        if (b == null) {
            Bitmap raw = BitmapFactory.decodeFile(path);
            if (raw != null) {
                b = Bitmap.createScaledBitmap(raw, width, line.height, true);
                ReadConfig.putCachedBitmap(key, b);
            }
        }
        if (b != null && !b.isRecycled()) {
            canvas.drawBitmap(b, line.x, line.y, null);
        } else {
            // If the file cannot be decoded, a light grey box of the same size is drawn in its
            // place.
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(line.x, line.y, line.x + width, line.y + line.height, paint);
        }
    }

    // ====================== 生命周期 ======================

    public void pause() {
        // pause() only ends a running turn animation; the reading position is saved in stop().
        turner.stop();
    }

    public void resume() {
        invalidate();
    }

    public void stop() {
        saveReadPosition();
    }

    public void destroy() {
        listener = null;
        speakingLabels = null;
    }
}
