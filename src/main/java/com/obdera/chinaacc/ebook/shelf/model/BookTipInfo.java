/*
 * Immutable holder for one purchased book about to expire, as read by ShelfDao.getUpdateTips;
 * closeTime is the raw stored string and is shown unchanged.
 */
package com.obdera.chinaacc.ebook.shelf.model;

/**
 * 书架弹出提示中的一本图书：即将到期
 */
public class BookTipInfo {

	private String bookId;
	private String bookName;
	private String closeTime;// 到期时间

	public BookTipInfo(String bookId, String bookName, String closeTime) {
		this.bookId = bookId;
		this.bookName = bookName;
		this.closeTime = closeTime;
	}

	public String getBookId() {
		return bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public String getCloseTime() {
		return closeTime;
	}
}
