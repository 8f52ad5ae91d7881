/*
 * Extends Question with per-user state for one question: chapter and section names, recycle,
 * favourite, wrong-answer, upload and delete flags, and an operation state. The copy constructor
 * builds one from an existing Question.
 */
package com.obdera.chinaacc.ebook.exam.model;

import com.obdera.frame.util.StringUtil;

public class MemberQuestion extends Question {

	/**
	 * Only the twenty values passed to Question's constructor and a non-empty wrong answer carry
	 * over. Options, indices and the current user answer start at their defaults. getSequence
	 * turns an empty sequence into "0", and it also writes "0" back into the source question.
	 */
	public MemberQuestion(Question question, String chapterName,
			String sectionName, boolean isRecycle, boolean isFav,
			boolean isMis, boolean isUpload, boolean isDelete) {
		super(question.getEbookid(), question.getChapterid(), question.getSectionID(), question.getPaperID(), question.getQuestionID(),
				question.getParentID(), question.getQuesTypeID(), question.getQuesViewType(),
				question.getUid(), question.getCreateTime(), question.getContent(),
				question.getAnswer(), question.getAnalysis(), question.getLimitMinute(), question.getScore(),
				question.getSequence(), question.getModifyStatus(), question.getCreator(), question.getSplitScore(),
				question.getLecture());
		this.chapterName = chapterName;
		this.sectionName = sectionName;
		this.isRecycle = isRecycle;
		this.isFav = isFav;
		this.isMis = isMis;
		this.isUpload = isUpload;
		this.isDelete = isDelete;
		// An empty or null wrong answer is skipped, so the new object keeps the field's default of
		// null.
		if(StringUtil.isNotEmpty(question.getUserWrongAnswer())){
			super.setUserWrongAnswer(question.getUserWrongAnswer());
		}
	}

	public MemberQuestion() {
		super();
	}

	private static final long serialVersionUID = 117519776187978464L;

	protected String chapterName;

	protected String sectionName;

	protected boolean isRecycle;

	/** 是否收藏 */
	protected boolean isFav;

	/** 是否为错题 */
	protected boolean isMis;

	protected boolean isUpload;

	protected boolean isDelete;
	/**
	 * Neither this field nor userSocre is read or written anywhere in the class.
	 */
	private String spendTime;
	private String userSocre;

	/** 题目的操作状态, 3 为待删除 */
	protected int state;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public String getChapterName() {
		return chapterName;
	}

	public String getSectionName() {
		return sectionName;
	}

	public boolean isRecycle() {
		return isRecycle;
	}

	public void setRecycle(boolean isRecycle) {
		this.isRecycle = isRecycle;
	}

	public boolean isFav() {
		return isFav;
	}

	public void setFav(boolean isFav) {
		this.isFav = isFav;
	}

	public boolean isMis() {
		return isMis;
	}

	public boolean isUpload() {
		return isUpload;
	}

	public boolean isDelete() {
		return isDelete;
	}

	/**
	 * Reads the userAnswer field inherited from Question, which starts as "" rather than null.
	 */
	public String getSavedAnswer() {
		return this.userAnswer;
	}

	/**
	 * Question itself has no setter for userAnswer, so the answer is set through this subclass.
	 */
	public void setUserAnswer(String answer) {
		this.userAnswer = answer;
	}

	@Override
	public String toString() {
		return "MemberQuesBean [questionID=" + questionID + ", chapterName="
				+ chapterName + ", sectionName=" + sectionName + ", isRecycle="
				+ isRecycle + ", isFav=" + isFav + ", isMis=" + isMis
				+ ", isUpload=" + isUpload + ", isDelete=" + isDelete
				+ ", userAnswer=" + userAnswer + ", ebookid=" + ebookid
				+ ", chapterid=" + chapterid + ", sectionID=" + sectionID
				+ ", quesTypeID=" + quesTypeID + ", quesViewType="
				+ quesViewType + ", uid=" + uid + ", createTime=" + createTime
				+ "]";
	}
}
