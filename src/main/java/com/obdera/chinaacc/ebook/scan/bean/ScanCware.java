/*
 * Carries one courseware video entry as plain get/set state: image, teacher list text, name, year
 * name, several int IDs, length, URL, home name, a purchase flag and a start time. toString prints
 * every field, and it is the only place in this class that reads rowNum, isMobileClass and
 * pointID, which have setters but no getters.
 */
package com.obdera.chinaacc.ebook.scan.bean;

import java.io.Serializable;

public class ScanCware implements Serializable{
	private static final long serialVersionUID = 158221475L;
	private String cwareImg;
	private String teacherList;
	private String videoName;
	private String cYearName;
	/**
	 * The int fields here default to 0 until set, so a stored 0 cannot be told apart from a value
	 * that was never filled in.
	 */
	private int rowNum;
	private int videoID;
	private int innerCwareID;
	private int videoLen;
	private int isMobileClass;
	/**
	 * pointID is an int here, while ScanPoint keeps its pointID as a string, so matching the two
	 * needs a conversion.
	 */
	private int pointID;
	private String videoUrl;
	private String cwareHomeName;
	/**
	 * Defaults to false until setIsBuy is called; the getter is named getIsBuy.
	 */
	private boolean isBuy;
	private String timeStart;
	
	public String getVideoUrl() {
		return videoUrl;
	}
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	public String getCwareImg() {
		return cwareImg;
	}
	public void setCwareImg(String cwareImg) {
		this.cwareImg = cwareImg;
	}
	public String getTeacherList() {
		return teacherList;
	}
	public void setTeacherList(String teacherList) {
		this.teacherList = teacherList;
	}
	public String getVideoName() {
		return videoName;
	}
	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}
	public String getCYearName() {
		return cYearName;
	}
	public void setCYearName(String cYearName) {
		this.cYearName = cYearName;
	}
	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}
	public int getVideoID() {
		return videoID;
	}
	public void setVideoID(int videoID) {
		this.videoID = videoID;
	}
	public int getInnerCwareID() {
		return innerCwareID;
	}
	public void setInnerCwareID(int innerCwareID) {
		this.innerCwareID = innerCwareID;
	}
	public int getVideoLen() {
		return videoLen;
	}
	public void setVideoLen(int videoLen) {
		this.videoLen = videoLen;
	}
	public void setIsMobileClass(int isMobileClass) {
		this.isMobileClass = isMobileClass;
	}
	public void setPointID(int pointID) {
		this.pointID = pointID;
	}
	public String getCwareHomeName() {
		return cwareHomeName;
	}
	public void setCwareHomeName(String cwareHomeName) {
		this.cwareHomeName = cwareHomeName;
	}
	public boolean getIsBuy() {
		return isBuy;
	}
	public void setIsBuy(boolean isBuy) {
		this.isBuy = isBuy;
	}
	public String getTimeStart() {
		return timeStart;
	}
	public void setTimeStart(String timeStart) {
		this.timeStart = timeStart;
	}
	/**
	 * Builds one bracketed line listing all fourteen fields in declaration order; null strings
	 * print as the word null.
	 */
	@Override
	public String toString() {
		return "ScanCware [cwareImg=" + cwareImg + ", teacherList="
				+ teacherList + ", videoName=" + videoName + ", cYearName="
				+ cYearName + ", rowNum=" + rowNum + ", videoID=" + videoID
				+ ", innerCwareID=" + innerCwareID + ", videoLen=" + videoLen
				+ ", isMobileClass=" + isMobileClass + ", pointID=" + pointID
				+ ", videoUrl=" + videoUrl + ", cwareHomeName=" + cwareHomeName
				+ ", isBuy=" + isBuy + ", timeStart=" + timeStart + "]";
	}
	
	
	
}
