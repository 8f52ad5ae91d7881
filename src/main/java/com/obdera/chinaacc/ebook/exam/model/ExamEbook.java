/*
 * Top of the exam hierarchy: one book with its id, name, icon path, question count and a list of
 * ExamChapter, each holding ExamSection entries. It is Serializable, so a whole tree can be passed
 * as one object, and toString prints it recursively through the chapters and their sections.
 */
package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ExamEbook implements Serializable {

	// 唯一标识ID
	private String uid;

	// 书的id
	private String ebookID;

	// 书的名字
	private String ebookName;

	// 书的图标路径
	private String ebookIcon;

	// 该本书的题量
	private int quesCnt;

	// 章信息
	private ArrayList<ExamChapter> chapters;

	/**
	 * Kept fixed so serialized books stay readable after field changes that Java serialization
	 * tolerates.
	 */
	private static final long serialVersionUID = 2079928163773291440L;

	public ExamEbook() {
		super();
	}

	public ExamEbook(String uid, String ebookID, String ebookName,
			String ebookIcon, int quesCnt, ArrayList<ExamChapter> chapters) {
		super();
		this.uid = uid;
		this.ebookID = ebookID;
		this.ebookName = ebookName;
		this.ebookIcon = ebookIcon;
		this.quesCnt = quesCnt;
		this.chapters = chapters;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getEbookID() {
		return ebookID;
	}

	public void setEbookID(String ebookID) {
		this.ebookID = ebookID;
	}

	public String getEbookName() {
		return ebookName;
	}

	public void setEbookName(String ebookName) {
		this.ebookName = ebookName;
	}

	public String getEbookIcon() {
		return ebookIcon;
	}

	public void setEbookIcon(String ebookIcon) {
		this.ebookIcon = ebookIcon;
	}

	public int getQuesCnt() {
		return quesCnt;
	}

	public void setQuesCnt(int quesCnt) {
		this.quesCnt = quesCnt;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this book. There is no
	 * setter, so only the six-argument constructor supplies chapters.
	 */
	public ArrayList<ExamChapter> getChapters() {
		return chapters;
	}

	@Override
	public String toString() {
		return "ExamEbook [uid=" + uid + ", ebookID=" + ebookID
				+ ", ebookName=" + ebookName + ", ebookIcon=" + ebookIcon
				+ ", quesCnt=" + quesCnt + ", chapters=" + chapters + "]";
	}


}
