/*
 * Holds one saved reading action and its place in the book; NoteManager.createAction fills it from
 * the current selection.
 */
package com.obdera.chinaacc.ebook.read.data;

import java.io.Serializable;

/**
 * 阅读中的一条操作记录：笔记、书签或提问（8），位置为章节内的段落编号和字位置
 */
public class NoteEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_NOTE = 1;

    public static final int TYPE_BOOKMARK = 2;

    public static final int TYPE_QUESTION = 8;

    /** 0 未同步，1 已同步，2 已删除待同步 */
    public int state;

    public String actionId;

    /**
     * One of TYPE_NOTE, TYPE_BOOKMARK or TYPE_QUESTION.
     */
    public int actionType;

    public String uid;

    public String bookId;

    public String chapterId;

    public String chapterName;

    public String sectionId;

    public String sectionName;

    public String pieceId;

    public String pieceName;

    /**
     * Index into BookCatalogLoader's chapter list.
     */
    public int htmlIndex;

    /** 起始段落编号 */
    public String pid;

    /**
     * When built by NoteManager this holds the same value as pid, and endLabel holds the pid of
     * the last selected paragraph.
     */
    public String startLabel;

    public String endLabel;

    /** 在起始段落中的字位置 */
    public int offset;

    /** 在结束段落中的字位置（不含） */
    public int endOffset;

    /** 保存的起止字位置（与 offset、endOffset 相同） */
    public int startPosition;

    public int endPosition;

    /** 划选的原文 */
    public String quote;

    /** 笔记内容 */
    public String content;

    public String updateTime;
}
