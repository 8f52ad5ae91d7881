/*
 * Serializable data holder for one book's catalogue, purchase, download and erratum details,
 * filled and read through plain accessors. Equality and hashing use only bookId, so two instances
 * with the same id count as the same book in sets and list lookups, whatever their other fields
 * hold. Two getters derive values: getGoodRepScore parses goodRepValue into a Float, and
 * getGoodRepPer replaces missing ratings with "100%".
 */
package com.obdera.chinaacc.ebook.shelf.entity;

import com.obdera.chinaacc.ebook.app.util.AppStringUtils;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;

import java.io.Serializable;

/**
 * 书籍实体类
 */
public class Book implements Serializable {

	/**
	 * Serialized Books can be read back only while this value matches, so changing it makes
	 * previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String bookId; // 书籍ID
	private String bookMajorId; // 专业ID
	private String bookTopicId; // 主题ID
	private String bookMajorName; // 专业名称
	private String bookName; // 书籍名称
	private String bookUrl;
	private String bookAuthor; // 作者
	private String bookIntroAuthor; // 简介人
	private String bookPublisher; // 出版社
	private String bookPublishDate; // 出版日期
	private String bookPage; // 页数
	private String bookContent; // 内容简介
	private String bookInitPrice; // 原始价格
	private String bookPrice; // 价格
	private String bookRecommend; // 推荐语
	private int bookCanUseCard; // 是否能用卡
	private int bookOos; // 是否有库存
	private String bookIsbn; // isbn
	private int isBuy; // 是否购买
	private int isShow; // 是否显示
	private String listNum; // 列表序号
	private String commentCount; // 评论次数
	private String goodRepPer; // 好评率

	/**
	 * When this field is non-null, DownLoadBook must itself be Serializable, or serializing the
	 * Book throws NotSerializableException.
	 */
	private DownLoadBook downLoadBook; // 下载书籍
	private String closeTime;// 截止时间
	private String erratumTime; // 勘误时间
	private int isErratum; // 是否勘误

	private String goodRepValue; // 评定值

	private String destine;// 是否预定

	public String getRecomMsg() {
		return recomMsg;
	}

	public void setRecomMsg(String recomMsg) {
		this.recomMsg = recomMsg;
	}

	private String recomMsg;

	public String getSaleCnt() {
		return saleCnt;
	}

	public void setSaleCnt(String saleCnt) {
		this.saleCnt = saleCnt;
	}

	private String saleCnt;

	public void setDestine(String destine) {
		this.destine = destine;
	}

	/**
	 * goodRepValue is parsed by AppStringUtils.parseNumber, narrowed with a float cast and boxed
	 * into a new Float on every call.
	 */
	public Float getGoodRepScore() {
		return (float) AppStringUtils.parseNumber(goodRepValue);
	}

	public String getGoodRepValue() {
		return goodRepValue;
	}

	public void setGoodRepValue(String goodRepValue) {
		this.goodRepValue = goodRepValue;
	}

	public int getIsErratum() {
		return isErratum;
	}

	public void setIsErratum(int isErratum) {
		this.isErratum = isErratum;
	}

	public String getErratumTime() {
		return erratumTime;
	}

	public void setErratumTime(String erratumTime) {
		this.erratumTime = erratumTime;
	}

	public DownLoadBook getDownLoadBook() {
		return downLoadBook;
	}

	public void setDownLoadBook(DownLoadBook downLoadBook) {
		this.downLoadBook = downLoadBook;
	}

	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}

	public int getIsShow() {
		return isShow;
	}

	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}

	public int getIsBuy() {
		return isBuy;
	}

	public void setIsBuy(int isBuy) {
		this.isBuy = isBuy;
	}

	public String getBookMajorId() {
		return bookMajorId;
	}

	public void setBookMajorId(String bookMajorId) {
		this.bookMajorId = bookMajorId;
	}

	public String getBookTopicId() {
		return bookTopicId;
	}

	public void setBookTopicId(String bookTopicId) {
		this.bookTopicId = bookTopicId;
	}

	public String getBookMajorName() {
		return bookMajorName;
	}

	public void setBookMajorName(String bookMajorName) {
		this.bookMajorName = bookMajorName;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public String getBookIntroAuthor() {
		return bookIntroAuthor;
	}

	public void setBookIntroAuthor(String bookIntroAuthor) {
		this.bookIntroAuthor = bookIntroAuthor;
	}

	public String getBookPublisher() {
		return bookPublisher;
	}

	public void setBookPublisher(String bookPublisher) {
		this.bookPublisher = bookPublisher;
	}

	public String getBookPublishDate() {
		return bookPublishDate;
	}

	public void setBookPublishDate(String bookPublishDate) {
		this.bookPublishDate = bookPublishDate;
	}

	public String getBookPage() {
		return bookPage;
	}

	public void setBookPage(String bookPage) {
		this.bookPage = bookPage;
	}

	public String getBookContent() {
		return bookContent;
	}

	public void setBookContent(String bookContent) {
		this.bookContent = bookContent;
	}

	public String getBookInitPrice() {
		return bookInitPrice;
	}

	public void setBookInitPrice(String bookInitPrice) {
		this.bookInitPrice = bookInitPrice;
	}

	public String getBookPrice() {
		return bookPrice;
	}

	public void setBookPrice(String bookPrice) {
		this.bookPrice = bookPrice;
	}

	public String getBookRecommend() {
		return bookRecommend;
	}

	public void setBookRecommend(String bookRecommend) {
		this.bookRecommend = bookRecommend;
	}

	public String getBookIsbn() {
		return bookIsbn;
	}

	public void setBookIsbn(String bookIsbn) {
		this.bookIsbn = bookIsbn;
	}

	public String getBookUrl() {
		return bookUrl;
	}

	public void setBookUrl(String bookUrl) {
		this.bookUrl = bookUrl;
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

	public int getBookCanUseCard() {
		return bookCanUseCard;
	}

	public void setBookCanUseCard(int bookCanUseCard) {
		this.bookCanUseCard = bookCanUseCard;
	}

	public int getBookOos() {
		return bookOos;
	}

	public void setBookOos(int bookOos) {
		this.bookOos = bookOos;
	}

	public String getListNum() {
		return listNum;
	}

	public void setListNum(String listNum) {
		this.listNum = listNum;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	/**
	 * A null value, the literal text "null" or "0" is replaced by "100%" and written back to the
	 * field, so the change sticks for later calls and for toString. For example, "0" becomes
	 * "100%", while "95%" is returned unchanged. The constant-first equals calls keep the null
	 * case from throwing before the last check.
	 */
	public String getGoodRepPer() {
		if ("0".equals(goodRepPer) || "null".equals(goodRepPer)
				|| goodRepPer == null) {
			goodRepPer = "100%";
		}

		return goodRepPer;
	}

	public void setGoodRepPer(String goodRepPer) {
		this.goodRepPer = goodRepPer;
	}

	/**
	 * Only bookId feeds the hash, matching equals. A null id hashes to 31, and otherwise the
	 * result is 31 plus the id's own hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bookId == null) ? 0 : bookId.hashCode());
		return result;
	}

	/**
	 * getClass is used instead of instanceof, so a subclass instance never equals a Book. Two ids
	 * match when both are null or when String.equals holds.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Book other = (Book) obj;
		if (bookId == null) {
			if (other.bookId != null)
				return false;
		} else if (!bookId.equals(other.bookId))
			return false;
		return true;
	}

	/**
	 * Fields are read directly, so goodRepPer prints as stored unless the getter has already
	 * rewritten it. erratumTime, isErratum, goodRepValue, destine, recomMsg and saleCnt are left
	 * out.
	 */
	@Override
	public String toString() {
		return "Book [bookId=" + bookId + ", bookMajorId=" + bookMajorId
				+ ", bookTopicId=" + bookTopicId + ", bookMajorName="
				+ bookMajorName + ", bookName=" + bookName + ", bookUrl="
				+ bookUrl + ", bookAuthor=" + bookAuthor + ", bookIntroAuthor="
				+ bookIntroAuthor + ", bookPublisher=" + bookPublisher
				+ ", bookPublishDate=" + bookPublishDate + ", bookPage="
				+ bookPage + ", bookContent=" + bookContent + ", bookInitPrice="
				+ bookInitPrice + ", bookPrice=" + bookPrice
				+ ", bookRecommend=" + bookRecommend + ", bookCanUseCard="
				+ bookCanUseCard + ", bookOos=" + bookOos + ", bookIsbn="
				+ bookIsbn + ", isBuy=" + isBuy + ", isShow=" + isShow
				+ ", listNum=" + listNum + ", downLoadBook=" + downLoadBook
				+ ", commentCount=" + commentCount + ", goodRepPer=" + goodRepPer
				+ ", closeTime=" + closeTime + "]";
	}

}
