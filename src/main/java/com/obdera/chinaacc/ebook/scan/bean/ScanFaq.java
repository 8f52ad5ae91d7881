/*
 * Holds one question-and-answer entry as twelve string fields set one by one, with equality and
 * hashing keyed on faqId alone. toString prints every field, including those that have only a
 * setter. Two entries that print differently can therefore still be equal and collapse into one in
 * a set.
 */
package com.obdera.chinaacc.ebook.scan.bean;

import java.io.Serializable;

public class ScanFaq implements Serializable{
	private static final long serialVersionUID = 533043475115883528L;
	private String faqId;
	 private String title;
	 private String createTime;
	 private String content;
	 private String topicId;
	 private String categoryId;
	 private String answer;
	 private String answerTime;
	 /**
	  * isAnswer is a string rather than a boolean and passes through unchanged.
	  */
	 private String isAnswer;
	 private String answererName;
	 private String boardId;
	 private String userName;
	 
	 
	public String getFaqId() {
		return faqId;
	}
	public void setFaqId(String faqId) {
		this.faqId = faqId;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTopicId() {
		return topicId;
	}
	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public void setAnswerTime(String answerTime) {
		this.answerTime = answerTime;
	}
	public String getAnswererName() {
		return answererName;
	}
	public void setAnswererName(String answererName) {
		this.answererName = answererName;
	}
	public String getIsAnswer() {
		return isAnswer;
	}
	public void setIsAnswer(String isAnswer) {
		this.isAnswer = isAnswer;
	}
	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	 
	@Override
	public String toString() {
		return "ScanFaq [userName=" + userName + ", boardId=" + boardId
				+ ", faqId=" + faqId + ", title=" + title + ", createTime="
				+ createTime + ", content=" + content + ", topicId=" + topicId
				+ ", categoryId=" + categoryId + ", answer=" + answer
				+ ", answerTime=" + answerTime + ", isAnswer=" + isAnswer
				+ ", answererName=" + answererName + "]";
	}
	/**
	 * Two entries are equal when their faqId strings match, whatever the other fields hold. obj is
	 * cast straight to ScanFaq and this faqId is dereferenced, so callers must pass a ScanFaq and
	 * set faqId before comparing.
	 */
	@Override
	public boolean equals(Object obj) {
		ScanFaq scanFaq = (ScanFaq) obj;
		return faqId.equals(scanFaq.getFaqId());
	}

	/** Follows equals: entries with the same faqId hash alike. */
	@Override
	public int hashCode() {
		// A null faqId hashes to 0, so an entry can be hashed before its ID is set.
		return faqId == null ? 0 : faqId.hashCode();
	}
	 
	 
}
