/*
 * Gathers the QuestionRecords of one question type under its id and name. Adding through
 * addQuestion keeps at most one record per questionId, but getQuestions returns the live list.
 */
package com.obdera.chinaacc.ebook.exam.model.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 保存某个类型的题目.
 */
public class QuestionTypeGroup implements Serializable {

	private static final long serialVersionUID = 2947751880432671671L;
	private String quesTypeId;
	private String quesTypeName;
	private ArrayList<QuestionRecord> questions;

	public QuestionTypeGroup() {
		if (questions == null) {
			questions = new ArrayList<QuestionRecord>();
		}
	}

	/**
	 * contains relies on QuestionRecord.equals, so a second record with an existing questionId is
	 * dropped, not merged. The check scans the whole list on each call.
	 */
	public void addQuestion(QuestionRecord question) {
		if (!questions.contains(question)) {
			questions.add(question);
		}
	}

	public void setQuesTypeId(String quesTypeId) {
		this.quesTypeId = quesTypeId;
	}

	public String getQuesTypeName() {
		return quesTypeName;
	}

	public void setQuesTypeName(String quesTypeName) {
		this.quesTypeName = quesTypeName;
	}

	public ArrayList<QuestionRecord> getQuestions() {
		return questions;
	}
}
