/*
 * Wraps a list of ScanCware entries together with a video count, a courseware count and a skipUrl
 * string. The counts are stored as given and are never computed from cwareList, so they can differ
 * from its size.
 */
package com.obdera.chinaacc.ebook.scan.bean;

import java.io.Serializable;
import java.util.List;

public class ScanCwareList implements Serializable{

	private static final long serialVersionUID = 1621485251241L;
	private int videoCount;
	private int cwareCount;
	private String skipUrl;
	/**
	 * Null until setCwareList runs; the setter keeps the caller's list reference.
	 */
	private List<ScanCware> cwareList;
	
	public int getVideoCount() {
		return videoCount;
	}
	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}
	public int getCwareCount() {
		return cwareCount;
	}
	public void setCwareCount(int cwareCount) {
		this.cwareCount = cwareCount;
	}
	public void setSkipUrl(String skipUrl) {
		this.skipUrl = skipUrl;
	}
	public List<ScanCware> getCwareList() {
		return cwareList;
	}
	public void setCwareList(List<ScanCware> cwareList) {
		this.cwareList = cwareList;
	}
	
}
