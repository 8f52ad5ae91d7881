/*
 * Holds one chapter of an exam book: its ids, name, question count and the ExamSection list
 * beneath it. ExamEbook nests a list of these, and toString prints the sections inline.
 */
package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ExamChapter implements Serializable
{
	// 唯一标识ID
	private String uid;

	// 书的id
	private String ebookID;

	// 章节id
	private String chapterID;

	// 章节的名字
	private String chapterName;

	// 该章节的题量
	private int quesCnt;

	// 节信息
	private ArrayList<ExamSection> sections;

	/**
	 * Changed only through setOpen and read only by toString. The full constructor starts it at
	 * false, and the no-arg constructor leaves it at Java's default false.
	 */
	private boolean isOpen;

	private static final long serialVersionUID = -5067255724090944535L;

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	/**
	 * Leaves every field null and quesCnt 0. With no setters other than setOpen, a chapter built
	 * this way stays empty.
	 */
	public ExamChapter()
	{
		super();
	}

	public ExamChapter(String uid, String ebookID, String chapterID, String chapterName, int quesCnt,
			ArrayList<ExamSection> sections)
	{
		super();
		this.uid = uid;
		this.ebookID = ebookID;
		this.chapterID = chapterID;
		this.chapterName = chapterName;
		this.quesCnt = quesCnt;
		this.sections = sections;
		this.isOpen = false;
	}

	public String getUid()
	{
		return uid;
	}

	public String getChapterID()
	{
		return chapterID;
	}

	public String getChapterName()
	{
		return chapterName;
	}

	public int getQuesCnt()
	{
		return quesCnt;
	}

	public ArrayList<ExamSection> getSections()
	{
		return sections;
	}

	public String getEbookID()
	{
		return ebookID;
	}

	@Override
	public String toString()
	{
		return "ExamChapter [uid=" + uid + ", ebookID=" + ebookID + ", chapterID=" + chapterID + ", chapterName="
				+ chapterName + ", quesCnt=" + quesCnt + ", isOpen=" + isOpen + ", sections=" + sections + "]";
	}

}
