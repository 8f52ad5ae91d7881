/*
 * Holds one text selection at a time and turns it into NoteEntry records. The records stay in a
 * pending list until saveActions writes them through ReadDb. A caller selects, calls createAction
 * one or more times, then saveActions; clear drops the whole singleton, pending records included.
 */
package com.obdera.chinaacc.ebook.read.data;

import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.model.ReadItem;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 当前划选的文字，以及由划选生成、尚未保存的记录
 */
public class NoteManager {

    private static NoteManager instance;

    /**
     * -1 means no selection.
     */
    private int htmlIndex = -1;

    private int startLabel;

    private int startOffset;

    private int endLabel;

    private int endOffset;

    private String quote;

    private List<NoteEntry> pending = new ArrayList<NoteEntry>();

    public static synchronized NoteManager getInstance() {
        if (instance == null) {
            instance = new NoteManager();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    /** 划选：段落下标和字位置，结束位置不含 */
    public void select(int htmlIndex, int startLabel, int startOffset, int endLabel, int endOffset, String quote) {
        this.htmlIndex = htmlIndex;
        this.startLabel = startLabel;
        this.startOffset = startOffset;
        this.endLabel = endLabel;
        this.endOffset = endOffset;
        this.quote = quote;
    }

    /**
     * Pending records are kept; only the selection goes.
     */
    public void clearSelection() {
        htmlIndex = -1;
        quote = null;
    }

    public boolean hasSelection() {
        return htmlIndex >= 0 && quote != null && quote.length() > 0;
    }

    /**
     * 由划选生成一条记录（未保存），没有划选时返回 null
     */
    public NoteEntry createAction(String uid, int type) {
        if (!hasSelection()) {
            return null;
        }
        // htmlIndex indexes the chapter list, and startLabel and endLabel index its labels, so the
        // selection must come from the content currently loaded.
        PageInfo unit = BookCatalogLoader.getInstance().getChapters().get(htmlIndex);
        List<ReadItem> labels = unit.getLabels(null);
        NoteEntry a = new NoteEntry();
        a.actionId = UUID.randomUUID().toString();
        a.actionType = type;
        a.uid = uid;
        a.bookId = ReadActivity.bookId;
        a.chapterId = unit.chapterId;
        a.chapterName = unit.chapterName;
        a.sectionId = unit.sectionId;
        a.sectionName = unit.sectionName;
        // pieceId takes the section id, and pieceName takes the unit's title.
        a.pieceId = unit.sectionId;
        a.pieceName = unit.title;
        a.htmlIndex = htmlIndex;
        a.pid = labels.get(startLabel).pid;
        a.startLabel = a.pid;
        a.endLabel = labels.get(endLabel).pid;
        a.offset = startOffset;
        a.endOffset = endOffset;
        a.startPosition = startOffset;
        a.endPosition = endOffset;
        a.quote = quote;
        // The selection stays set, so another call makes a further record with its own id.
        pending.add(a);
        return a;
    }

    /** 保存生成的记录 */
    public void saveActions() {
        ReadDb db = new ReadDb();
        for (NoteEntry a : pending) {
            db.insertAction(a);
        }
        // Emptied after the inserts so the same entries are not written twice.
        pending.clear();
    }
}
