/*
 * Carries one saved exam attempt: who took it (userId), for which book (ebookId), when and for how
 * long, its sync state, and the per-question answers as a list of UserAnswerItem. Every value is
 * kept as a String, including the score and the time spent, so callers parse and format them.
 */
package com.obdera.chinaacc.ebook.exam.model.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 考试记录
 *
 */
public class ExamRecord implements Serializable {
	private String _id;
	/**
	 * 考试类型
	 */
	private String examType;
	/**
	 * 创建时间
	 */
	private String createTime;
	/**
	 * 练习时间
	 */
	private String spendTime;

	/**
	 * userAnswerItem
	 */
	private ArrayList<UserAnswerItem> examUserAnswerBeans;
	/**
	 * 分数
	 */
	private String userScore;
	/**
	 * 同步状态
	 */
	private String syncState;
	/**
	 * 用户id
	 */
	private String userId;
	/**
	 * 教材id
	 */
	private String ebookId;

	public void setUserScore(String userScore) {
		this.userScore = userScore;
	}

	public String getSpendTime() {
		return spendTime;
	}

	public void setSpendTime(String spendTime) {
		this.spendTime = spendTime;
	}

	/**
	 * Returns the stored list itself, so changes made through it show in this record. The setter
	 * likewise keeps the caller's list instead of copying it.
	 */
	public ArrayList<UserAnswerItem> getExamUserAnswerBeans() {
		return examUserAnswerBeans;
	}

	public void setExamUserAnswerBeans(
			ArrayList<UserAnswerItem> examUserAnswerBeans) {
		this.examUserAnswerBeans = examUserAnswerBeans;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getEbookId() {
		return ebookId;
	}

	public void setEbookId(String ebookId) {
		this.ebookId = ebookId;
	}

	public String getSyncState() {
		return syncState;
	}

	public void setSyncState(String syncState) {
		this.syncState = syncState;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
