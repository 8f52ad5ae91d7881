/*
 * Adds a chooseCount string to everything Book holds, keeping the object serializable under a
 * fixed version ID.
 */
package com.obdera.chinaacc.ebook.scan.bean;

import com.obdera.chinaacc.ebook.shelf.entity.Book;
import java.io.Serializable;

public class ScanChoose extends Book implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Kept as a string, so any number arrives and leaves as text.
	 */
	private String chooseCount; // 选课人数
	public String getChooseCount() {
		return chooseCount;
	}
	public void setChooseCount(String chooseCount) {
		this.chooseCount = chooseCount;
	}
	
}
