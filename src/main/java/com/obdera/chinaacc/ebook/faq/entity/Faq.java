/*
 * Serializable record for one question, with every field held as a string, read by the list
 * adapter, the save task and the uploader. Status values are coded strings: isAnswer "1" marks an
 * answered question, a stored isRead "2" is kept across server refreshes, and faqType "2" items
 * get a linked reading-note entry whose id is stored in oid. getStartPosition and getEndPosition
 * are the only accessors that change a value, turning missing positions into "0".
 */
package com.obdera.chinaacc.ebook.faq.entity;

import java.io.Serializable;

public class Faq implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Local database row id, reached only through getRowId and setRowId rather than a name
	 * matching the field.
	 */
	private String _id;

	private String faqId;
	private String submitDate;
	private String faqContent;
	private String answerContent;
	private String answerDate;
	/**
	 * "1" means answered; for any other value FaqSaveTask copies submitDate into answerDate.
	 */
	private String isAnswer;
	private String answerer;
	
	private String bookId;
	private String bookName;
	private String chapterId;
	private String chapterName;
	private String sectionId;
	private String sectionName;

	private String quoteContent;
	private String questionId;

	/**
	 * FaqSaveTask keeps a stored "2" over the server's value; the adapter hides the unread mark
	 * for null, "1" or "2".
	 */
	private String isRead;
	/**
	 * "2" makes FaqSaveTask fall back from section id to chapter id and create a note entry;
	 * values found in "3456" make the adapter show the book name only.
	 */
	private String faqType;
	private String isDraft;

	/**
	 * Id of the reading-note entry tied to this question, kept from the stored copy on update or
	 * set to a new UUID on insert.
	 */
	private String oid;
	private String boardId;
	private String topicId;
	private String isTopic;
	private String categoryId;

	private String oldContent;
	/**
	 * The start and end tag and position fields locate the quoted passage; FaqSaveTask copies them
	 * into the note entry and parses the positions as integers.
	 */
	private String startPtag;
	private String startPosition;
	private String endPtag;
	private String endPosition;
	private String pieceId;
	private String pieceName;
	
	public String getPieceId() {
		return pieceId;
	}

	public void setPieceId(String pieceId) {
		this.pieceId = pieceId;
	}

	public String getPieceName() {
		return pieceName;
	}

	public void setPieceName(String pieceName) {
		this.pieceName = pieceName;
	}

	public String getStartPtag() {
		return startPtag;
	}

	public void setStartPtag(String startPtag) {
		this.startPtag = startPtag;
	}

	public String getStartPosition() {
		// Returns "0" when the position is null or the literal text "null", so Integer.parseInt in
		// FaqSaveTask gets a number in those cases; e.g. a stored "null" becomes "0", while "15"
		// passes through.
		return !"null".equals(startPosition) && startPosition != null?startPosition:"0";
	}

	public void setStartPosition(String startPosition) {
		this.startPosition = startPosition;
	}

	public String getEndPtag() {
		return endPtag;
	}

	public void setEndPtag(String endPtag) {
		this.endPtag = endPtag;
	}

	public String getEndPosition() {
		// Same fallback as getStartPosition: null or "null" yields "0".
		return !"null".equals(endPosition) && endPosition != null?endPosition : "0";
	}

	public void setEndPosition(String endPosition) {
		this.endPosition = endPosition;
	}

	public String getIsTopic() {
		return isTopic;
	}

	public void setIsTopic(String isTopic) {
		this.isTopic = isTopic;
	}

	public String getOldContent() {
		return oldContent;
	}

	public void setOldContent(String oldContent) {
		this.oldContent = oldContent;
	}

	/**
	 * No-argument constructor; all fields start null and are filled through setters.
	 */
	public Faq() {
	}

	public String getFaqId() {
		return faqId;
	}

	public void setFaqId(String faqId) {
		this.faqId = faqId;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate;
	}

	public String getFaqContent() {
		return faqContent;
	}

	public void setFaqContent(String faqContent) {
		this.faqContent = faqContent;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(String answerContent) {
		this.answerContent = answerContent;
	}

	public String getAnswerDate() {
		return answerDate;
	}

	public void setAnswerDate(String answerDate) {
		this.answerDate = answerDate;
	}

	public String getIsAnswer() {
		return isAnswer;
	}

	public void setIsAnswer(String isAnswer) {
		this.isAnswer = isAnswer;
	}

	public String getAnswerer() {
		return answerer;
	}

	public void setAnswerer(String answerer) {
		this.answerer = answerer;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public String getQuoteContent() {
		return quoteContent;
	}

	public void setQuoteContent(String quoteContent) {
		this.quoteContent = quoteContent;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public String getFaqType() {
		return faqType;
	}

	public void setFaqType(String faqType) {
		this.faqType = faqType;
	}

	public String getIsDraft() {
		return isDraft;
	}

	public void setIsDraft(String isDraft) {
		this.isDraft = isDraft;
	}

	public String getRowId() {
		return _id;
	}

	public void setRowId(String rowId) {
		this._id = rowId;
	}
	
	

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getBoardId() {
		return boardId;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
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

	/**
	 * Lists every field with its raw value, so the two positions print as stored, without the "0"
	 * fallback of their getters.
	 */
	@Override
	public String toString() {
		return "Faq [_id=" + _id + ", faqId=" + faqId + ", submitDate="
				+ submitDate + ", faqContent=" + faqContent
				+ ", answerContent=" + answerContent + ", answerDate="
				+ answerDate + ", isAnswer=" + isAnswer + ", answerer="
				+ answerer + ", bookId=" + bookId + ", bookName=" + bookName
				+ ", chapterId=" + chapterId + ", chapterName=" + chapterName
				+ ", sectionId=" + sectionId + ", sectionName=" + sectionName
				+ ", quoteContent=" + quoteContent + ", questionId="
				+ questionId + ", isRead=" + isRead + ", faqType=" + faqType
				+ ", isDraft=" + isDraft + ", oid=" + oid + ", boardId="
				+ boardId + ", topicId=" + topicId + ", isTopic=" + isTopic
				+ ", categoryId=" + categoryId + ", oldContent=" + oldContent
				+ ", startPtag=" + startPtag + ", startPosition="
				+ startPosition + ", endPtag=" + endPtag + ", endPosition="
				+ endPosition + ", pieceId=" + pieceId + ", pieceName="
				+ pieceName + "]";
	}

	

}
