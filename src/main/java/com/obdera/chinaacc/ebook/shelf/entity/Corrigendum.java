/*
 * Serializable record of one erratum: where it sits in the book (part, chapter and section ids and
 * names), the text before and after the correction, and the address of the corrected page.
 * ShelfDao writes these fields to the CORRIGENDUM table and reads them back one by one, and getUrl
 * and getFileName both derive their values from hrmlUrl.
 */
package com.obdera.chinaacc.ebook.shelf.entity;

import java.io.Serializable;

/**
 * 图书勘误
 */
public class Corrigendum implements Serializable {

	private static final long serialVersionUID = 1L;
	private String productId;// 图书id
	private String pieceId;// 篇
	private String pieceName;
	private String chapterId;// 章
	private String chapterName;
	private String sectionId;// 节
	private String sectionName;
	private String contextAfter;// 勘误后内容
	private String contextBefore;// 勘误前内容
	/**
	 * The field name matches the hrmlUrl column in ShelfDao, so a rename has to change both.
	 */
	private String hrmlUrl;// 勘误后的页面地址

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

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

	public String getContextAfter() {
		return contextAfter;
	}

	public void setContextAfter(String contextAfter) {
		this.contextAfter = contextAfter;
	}

	public String getContextBefore() {
		return contextBefore;
	}

	public void setContextBefore(String contextBefore) {
		this.contextBefore = contextBefore;
	}

	public String getHrmlUrl() {
		return hrmlUrl;
	}

	public void setHrmlUrl(String hrmlUrl) {
		this.hrmlUrl = hrmlUrl;
	}

	/**
	 * 下载勘误页面的地址
	 */
	public String getUrl() {
		return hrmlUrl;
	}

	/**
	 * 勘误页面替换的图书页面名（不含.html），取自页面地址的最后一段，如 .../ch03.html → ch03
	 */
	public String getFileName() {
		// A null or empty address yields null rather than an empty name.
		if (hrmlUrl == null || hrmlUrl.length() == 0) {
			return null;
		}
		// lastIndexOf gives -1 when there is no slash, so the whole string is kept. For example,
		// "a/b/ch03.html" gives "ch03", while "ch03.htm" stays "ch03.htm" because only an exact
		// ".html" suffix is cut.
		String name = hrmlUrl.substring(hrmlUrl.lastIndexOf('/') + 1);
		return name.endsWith(".html") ? name.substring(0, name.length() - 5) : name;
	}
}
