/*
 * Holds one section of an exam chapter: its own id, name and question count. It also carries the
 * ids of its chapter and book, so it can be matched back to them without a parent reference.
 */
package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;

public class ExamSection implements Serializable
{
	// 节的id
	private String sectionID;

	// 节的名字
	private String sectionName;

	// 该节的题量
	private int quesCnt;

	// 该节所属章的id
	private String chapterID;

	// 唯一标识ID
	private String uid;

	// 书的id
	private String ebookID;

	private static final long serialVersionUID = 2862684248428072801L;

	public ExamSection()
	{
		super();
	}

	/**
	 * The argument order differs from the field order in ExamChapter: the section id and name come
	 * first, then the count, then the chapter id, uid and book id.
	 */
	public ExamSection(String sectionID, String sectionName, int quesCnt, String chapterID, String uid, String ebookID)
	{
		super();
		this.sectionID = sectionID;
		this.sectionName = sectionName;
		this.quesCnt = quesCnt;
		this.chapterID = chapterID;
		this.uid = uid;
		this.ebookID = ebookID;
	}

	public String getSectionID()
	{
		return sectionID;
	}

	public String getSectionName()
	{
		return sectionName;
	}

	public int getQuesCnt()
	{
		return quesCnt;
	}

	public String getChapterID()
	{
		return chapterID;
	}

	public String getUid()
	{
		return uid;
	}

	public String getEbookID()
	{
		return ebookID;
	}

	@Override
	public String toString()
	{
		return "ExamSection{" +
				"chapterID='" + chapterID + '\'' +
				", sectionID='" + sectionID + '\'' +
				", sectionName='" + sectionName + '\'' +
				", quesCnt=" + quesCnt +
				", uid='" + uid + '\'' +
				", ebookID='" + ebookID + '\'' +
				'}';
	}
}
