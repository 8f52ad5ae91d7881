/*
 * Carries one paper's data as fields filled through setters: board and paper IDs, a view name, a
 * parameter string, status flags, a description, an explain URL, creator, create time, a paper
 * type and contest settings. paperViewName is the only field with a getter, so after the object is
 * built it exposes only that name and its serialized state.
 */
package com.obdera.chinaacc.ebook.scan.bean;

import java.io.Serializable;

public class ScanPaper implements Serializable{
	/**
	 * Fixed version ID so serialized papers keep loading while the field set stays compatible.
	 */
	private static final long serialVersionUID = 125864321L;
	/** 科目ID ,**/
	private int boardID;
	/** 试卷名称 ,**/
	private String paperViewName;
	/** 试卷ID ,**/
	private int paperID ;
	/** 试卷参数 **/
	private String paperParam;
	/** 试卷状态 **/
	private int status;
	/** 终端ID **/
	private int paperViewCatID;
	/** 描述 **/
	private String description;
	/** 试卷解析地址URL **/
	private String explainURL;
	/** 创建人 **/
	private int creator;
	/** 创建时间 **/
	private String createTime;
	/** 开启标记状态 **/
	private int openStatus;
	/** 对应试卷类型 **/
	private int paperType;
	/** 竞赛试卷限时*/
	private String contestTimeLimit;
	/**
	 * iscontest defaults to false and contestTimes to 0 until set.
	 */
	private boolean iscontest;
	private String contestStartTime;
	/**
	 * The contest start, end and time limit are strings stored exactly as given, with no date or
	 * number check here.
	 */
	private String contestEndTime;
	private int contestTimes;
	
	public void setPaperType(int paperType) {
		this.paperType = paperType;
	}
	public void setBoardID(int boardID) {
		this.boardID = boardID;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public void setPaperID(int paperID) {
		this.paperID = paperID;
	}
	public void setPaperParam(String paperParam) {
		this.paperParam = paperParam;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setContestEndTime(String contestEndTime) {
		this.contestEndTime = contestEndTime;
	}
	public void setContestTimes(int contestTimes) {
		this.contestTimes = contestTimes;
	}
	public void setIscontest(boolean iscontest) {
		this.iscontest = iscontest;
	}
	public void setCreator(int creator) {
		this.creator = creator;
	}
	public void setContestTimeLimit(String contestTimeLimit) {
		this.contestTimeLimit = contestTimeLimit;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setExplainURL(String explainURL) {
		this.explainURL = explainURL;
	}
	public void setPaperViewCatID(int paperViewCatID) {
		this.paperViewCatID = paperViewCatID;
	}
	public void setOpenStatus(int openStatus) {
		this.openStatus = openStatus;
	}
	public String getPaperViewName() {
		return paperViewName;
	}
	public void setPaperViewName(String paperViewName) {
		this.paperViewName = paperViewName;
	}
	public void setContestStartTime(String contestStartTime) {
		this.contestStartTime = contestStartTime;
	}
	
}
