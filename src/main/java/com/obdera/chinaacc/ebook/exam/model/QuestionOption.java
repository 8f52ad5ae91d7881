package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;

/**
 * One answer option of a question, linked back by question id and ordered by a text sequence.
 * isChoice records whether the user picked it.
 */
public class QuestionOption implements Serializable {
	private static final long serialVersionUID = 6920525508030580706L;

	/** 题目选项 */
	public String quesOption;

	/** 题目值 */
	public String quesValue;

	/** 选项对应的题 */
	private String questionId;

	/** 选项在题中的顺序 */
	private String sequence;

	/** 该选项是否被选中 */
	public boolean isChoice;

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	/**
	 * The literal text "null" is turned into "" and stored back. Reading the public field directly
	 * skips this step.
	 */
	public String getQuesOption() {
		if("null".equals(quesOption)){
			quesOption = "";
		}
		return quesOption;
	}

	public void setQuesOption(String quesOption) {
		this.quesOption = quesOption;
	}

	public String getQuesValue() {
		return quesValue;
	}

	public void setQuesValue(String quesValue) {
		this.quesValue = quesValue;
	}

}
