/*
 * Holds one scanned book's result as plain get/set state. It keeps the book name, codeID, the
 * current page and page count, a scanning count, and three lists of questions, papers and points,
 * all read and written as whole values.
 */
package com.obdera.chinaacc.ebook.scan.bean;

import java.io.Serializable;
import java.util.List;

public class ScanBook implements Serializable{
	/**
	 * Explicit version ID: Java serialization rejects a stream whose ID differs, so change it only
	 * when older serialized copies should stop loading.
	 */
	private static final long serialVersionUID = 1156132233L;
	private String bookName;
	private String codeID;
	private int page;
	private int scanningCount;
	private int pageCount;
	/**
	 * The three list setters store the caller's list reference as is, so later edits to that list
	 * show through the getters; each field is null until its setter runs.
	 */
	private List<ScanQuestion> questionList;
	private List<ScanPaper> paperList;
	private List<ScanPoint> pointList;

	public String getBookName() {
		return bookName;
	}
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
	public String getCodeID() {
		return codeID;
	}
	public void setCodeID(String codeID) {
		this.codeID = codeID;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getScanningCount() {
		return scanningCount;
	}
	public void setScanningCount(int scanningCount) {
		this.scanningCount = scanningCount;
	}
	public List<ScanQuestion> getQuestionList() {
		return questionList;
	}
	public void setQuestionList(List<ScanQuestion> questionList) {
		this.questionList = questionList;
	}
	public List<ScanPaper> getPaperList() {
		return paperList;
	}
	public void setPaperList(List<ScanPaper> paperList) {
		this.paperList = paperList;
	}
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public List<ScanPoint> getPointList() {
		return pointList;
	}
	public void setPointList(List<ScanPoint> pointList) {
		this.pointList = pointList;
	}
	
}
