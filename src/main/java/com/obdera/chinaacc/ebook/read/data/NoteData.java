/*
 * Passes a note into the note page and back, with flag carrying the result code. noteQuoteContent
 * is copied from the note only in the constructor, so setNote leaves it unchanged.
 */
package com.obdera.chinaacc.ebook.read.data;

import java.io.Serializable;

/**
 * 笔记页面的参数和返回：101 笔记有增删需重新加载，102 修改了一条
 */
public class NoteData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String noteQuoteContent;

    public int flag;

    private NoteEntry note;

    public NoteData() {
    }

    public NoteData(NoteEntry note) {
        this.note = note;
        this.noteQuoteContent = note.quote;
    }

    public NoteEntry getNote() {
        return note;
    }

    public void setNote(NoteEntry note) {
        this.note = note;
    }
}
