/*
 * Records one question as the user works through it: its id and type, where it sits (main index,
 * sub index and a separate combined index), its answer and commit status codes, the score it
 * earned, and whether it is subjective. Identity rests on questionId alone, which is what lets
 * QuestionTypeGroup drop duplicates.
 */
package com.obdera.chinaacc.ebook.exam.model.entity;

import java.io.Serializable;

/**
 * 保存习题的记录, 与用户存取的试题相映射.
 *
 */
public class QuestionRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 试题ID
	 */
	public String questionId;
	/**
	 * 试题主索引
	 */
	public int mainIndex = -1;
	/**
	 * 试题子索引
	 */
	public int subIndex = -1;
	/**
	 * 试题主子索引的连接
	 */
	protected int index;
	/**
	 * 试题类型id
	 */
	public String questionTypeId;
	/**
	 * 试题作答状态
	 */
	public int questionStatus = 0;
	/**
	 * 试题提交状态
	 */
	public int questionCommit = 0;
	/**
	 * 当前试题得分
	 */
	private double score = 0;
	/**
	 * 是否为主观题
	 */
	private boolean isZhuGuanQues = false;

	public boolean isSubjective() {
		return isZhuGuanQues;
	}

	public void setSubjective(boolean isSubjective) {
		this.isZhuGuanQues = isSubjective;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	/**
	 * The combined index is only stored here. Nothing in this class derives it from mainIndex and
	 * subIndex, so it changes only through setIndex.
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Returns -1 until setMainIndex is called, and getSubIndex likewise returns -1 until
	 * setSubIndex is called.
	 */
	public int getMainIndex() {
		return mainIndex;
	}

	public void setMainIndex(int mainIndex) {
		this.mainIndex = mainIndex;
	}

	public int getSubIndex() {
		return subIndex;
	}

	public void setSubIndex(int subIndex) {
		this.subIndex = subIndex;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public void setQuestionTypeId(String questionTypeId) {
		this.questionTypeId = questionTypeId;
	}

	public int getQuestionStatus() {
		return questionStatus;
	}

	public void setQuestionStatus(int questionStatus) {
		this.questionStatus = questionStatus;
	}

	public void setQuestionCommit(int questionCommit) {
		this.questionCommit = questionCommit;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((questionId == null) ? 0 : questionId.hashCode());
		return result;
	}

	/**
	 * Compares only questionId, so two records of one question with different scores or statuses
	 * are equal. Two null ids are also equal, which matches the 31 that hashCode gives for a null
	 * id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		QuestionRecord other = (QuestionRecord) obj;
		if (questionId == null) {
			if (other.questionId != null) {
				return false;
			}
		} else if (!questionId.equals(other.questionId)) {
			return false;
		}
		return true;
	}
}
