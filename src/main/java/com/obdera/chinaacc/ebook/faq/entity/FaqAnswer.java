/*
 * Pairs a book id with its answer count as a string; FaqAnswerLoader stores both through FaqStore
 * and parses the count with Integer.parseInt to build a total.
 */
package com.obdera.chinaacc.ebook.faq.entity;

import java.io.Serializable;

/**
 * 每本图书的答疑数量
 */
public class FaqAnswer implements Serializable {
	private static final long serialVersionUID = 1L;
	private String bookId;
	private String faqCnt;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getFaqCnt() {
		return faqCnt;
	}

	public void setFaqCnt(String faqCnt) {
		this.faqCnt = faqCnt;
	}

	@Override
	public String toString() {
		return "FaqAnswer [bookId=" + bookId + ", faqCnt=" + faqCnt + "]";
	}

}
