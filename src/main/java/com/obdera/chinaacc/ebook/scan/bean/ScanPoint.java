/*
 * Describes one knowledge point: its IDs, name, description, year, level, creation time, an
 * analysis string, course name and three int counts. Instances appear in ScanBook.pointList,
 * ScanQuestion.ralatePoint and ScanResult.pointList.
 */
package com.obdera.chinaacc.ebook.scan.bean;

import java.io.Serializable;

public class ScanPoint implements Serializable {

	private static final long serialVersionUID = 165156214L;
	/** 知识点ID ,**/
	private String pointID ;
	/** 课程ID **/
	private int courseId;
	/** 科目ID ,**/
	private String boardID;
	/** 章ID ,**/
	private String chapterID;
	/** 知识点名称 ,**/
	private String pointName;
	/** 知识点描述 **/
	private String pointDescribe;
	/** 知识点年份 **/
	private int pointYear;
	/** 知识点级别 **/
	private int pointLevel;
	/** 创建时间**/
	private String createTime;
	/** 知识点相关点评地址 **/
	private String analysis;
	/** 课程名称 **/
	private String courseName;
	/** 电子书数量**/
	private int ebookCnt;
	/** 问答数量**/
	private int faqCnt;
	/** 视频数量**/
	private int courseCnt;
	public String getPointName() {
		return pointName;
	}
	public void setPointName(String pointName) {
		this.pointName = pointName;
	}
	public void setPointYear(int pointYear) {
		this.pointYear = pointYear;
	}
	public int getPointLevel() {
		return pointLevel;
	}
	public void setPointLevel(int pointLevel) {
		this.pointLevel = pointLevel;
	}
	public String getPointID() {
		return pointID;
	}
	public void setPointID(String pointID) {
		this.pointID = pointID;
	}
	public int getCourseId() {
		return courseId;
	}
	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}
	public String getAnalysis() {
		return analysis;
	}
	public void setAnalysis(String analysis) {
		this.analysis = analysis;
	}
	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getBoardID() {
		return boardID;
	}
	public void setBoardID(String boardID) {
		this.boardID = boardID;
	}
	public void setChapterID(String chapterID) {
		this.chapterID = chapterID;
	}
	public int getEbookCnt() {
		return ebookCnt;
	}
	public void setEbookCnt(int ebookCnt) {
		this.ebookCnt = ebookCnt;
	}
	public int getFaqCnt() {
		return faqCnt;
	}
	public void setFaqCnt(int faqCnt) {
		this.faqCnt = faqCnt;
	}
	public int getCourseCnt() {
		return courseCnt;
	}
	public void setCourseCnt(int courseCnt) {
		this.courseCnt = courseCnt;
	}
	
}
