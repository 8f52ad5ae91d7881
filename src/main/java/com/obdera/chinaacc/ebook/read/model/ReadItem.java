/*
 * Holds one paragraph of chapter content, either a title, a body paragraph or an image. The reader
 * and the search screen use these objects.
 */
package com.obdera.chinaacc.ebook.read.model;

/**
 * 章节内容的一个段落（标题、正文段或图片）
 */
public class ReadItem {

    /** 段落编号，章节内从 1 开始 */
    public String pid;

    /**
     * The text starts as an empty string rather than null, so searching code can call indexOf on
     * it directly. Image paragraphs may keep it empty.
     */
    public String text = "";

    /** 图片段落的 src，其余为 null */
    public String image;

    /**
     * True when the paragraph is the chapter title. Otherwise it is false, the default for a new
     * object.
     */
    public boolean isTitle;
}
