/*
 * Holds one answer a user gave to one question. It locates the question by paper, section,
 * question, chapter and piece ids, ties it to a practice history through examHistoryId, and keeps
 * the answer text, score, time spent and creation time. ExamRecord holds a list of these.
 */
package com.obdera.chinaacc.ebook.exam.model.entity;

import java.io.Serializable;

/**
 * 考试信息
 *
 */
public class UserAnswerItem implements Serializable {
	public String getPieceId() {
		return pieceId;
	}

	public void setPieceId(String pieceId) {
		this.pieceId = pieceId;
	}

	private String _id;
	private String pieceId;
	private String chapterId;
	/**
	 * 试卷id
	 */
	private String paperId;
	/**
	 * 大题id
	 */
	private String sectionId;
	/**
	 * 小题id
	 */
	private String questionId;
	/**
	 * 创建时间
	 */
	private String createTime;
	/**
	 * 练习历史id
	 */
	private String examHistoryId;
	/**
	 * 练习时间
	 */
	private String spendTime;
	/**
	 * 用户答案
	 */
	private String userAnswer;
	/**
	 * userid
	 */
	private String userId;
	/**
	 * userScore
	 */
	private String userScore;

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getPaperId() {
		return paperId;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getExamHistoryId() {
		return examHistoryId;
	}

	public void setExamHistoryId(String examHistoryId) {
		this.examHistoryId = examHistoryId;
	}

	public String getSpendTime() {
		return spendTime;
	}

	public void setSpendTime(String spendTime) {
		this.spendTime = spendTime;
	}

	/**
	 * The answer is kept as one String whatever the question type, and this class neither parses
	 * nor checks it.
	 */
	public String getUserAnswer() {
		return userAnswer;
	}

	public void setUserAnswer(String userAnswer) {
		this.userAnswer = userAnswer;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The score is a String like every other field here, as is the time spent, so any arithmetic
	 * on them needs parsing by the caller, and an unset value is null.
	 */
	public String getUserScore() {
		return userScore;
	}

	public void setUserScore(String userScore) {
		this.userScore = userScore;
	}
}
