/*
 * Holds one question: its ID, type numbers, score, parent question text and id, content, answer,
 * analysis, fallibilityOption, an attempt count, status, board, accuracy, creation time and a list
 * of related ScanPoint entries. Each value is set and read through plain accessors, with no checks
 * or derived values.
 */
package com.obdera.chinaacc.ebook.scan.bean;

import java.io.Serializable;
import java.util.List;

public class ScanQuestion implements Serializable{
	private static final long serialVersionUID = 195263532315L;
	/**
	 * questionID is a string, unlike the int IDs in ScanPaper.
	 */
	private String questionID;
	 private int quesviewtype;
	 private int quesTypeID;
	 /**
	  * score is a float, so fractional scores such as 2.5 are kept, subject to float rounding.
	  */
	 private float score;
	 private String parentQuestion;
	 private int parentid;
	 private String content;
	 private String answer;
	 private String analysis;
	 private String fallibilityOption;
	 private int doQuestionCount;
	 private int status;
	 /**
	  * boardID is an int here but a string in ScanPoint, so comparing a question's board with its
	  * points' boards needs a conversion.
	  */
	 private int boardID;
	 /**
	  * accuracy is kept as a string, not a number, and is returned exactly as received.
	  */
	 private String accuracy;
	 private String createTime;
	 /**
	  * Holds the ScanPoint entries linked to this question. It is null until set, and the setter
	  * keeps the caller's list reference.
	  */
	 private List<ScanPoint> ralatePoint;
	 
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setQuesTypeID(int quesTypeID) {
		this.quesTypeID = quesTypeID;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public void setQuesviewtype(int quesviewtype) {
		this.quesviewtype = quesviewtype;
	}
	 
	public void setStatus(int status) {
		this.status = status;
	}
	public String getQuestionID() {
		return questionID;
	}
	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}
	public void setScore(float score) {
		this.score = score;
	}
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getAnalysis() {
		return analysis;
	}
	public void setAnalysis(String analysis) {
		this.analysis = analysis;
	}
	public String getFallibilityOption() {
		return fallibilityOption;
	}
	public void setFallibilityOption(String fallibilityOption) {
		this.fallibilityOption = fallibilityOption;
	}
	public int getDoQuestionCount() {
		return doQuestionCount;
	}
	public void setDoQuestionCount(int doQuestionCount) {
		this.doQuestionCount = doQuestionCount;
	}
	public String getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}
	public List<ScanPoint> getRalatePoint() {
		return ralatePoint;
	}
	public void setRalatePoint(List<ScanPoint> ralatePoint) {
		this.ralatePoint = ralatePoint;
	}
	public int getBoardID() {
		return boardID;
	}
	public void setBoardID(int boardID) {
		this.boardID = boardID;
	}
	public String getParentQuestion() {
		return parentQuestion;
	}
	public void setParentQuestion(String parentQuestion) {
		this.parentQuestion = parentQuestion;
	}
	 
	
	 
	 
}
