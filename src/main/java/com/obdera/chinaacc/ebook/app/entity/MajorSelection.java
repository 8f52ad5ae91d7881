/*
 * Holds a two-level major choice as a Serializable pair of MajorEntity values, with the first
 * level in major0 and the second in major1.
 */
package com.obdera.chinaacc.ebook.app.entity;

import java.io.Serializable;

/** 两级专业选择 */
public class MajorSelection implements Serializable {
	private static final long serialVersionUID = 1L;

	private MajorEntity major0;// 一级
	private MajorEntity major1; // 二级


	public MajorEntity getFirstMajor() {
		return major0;
	}

	public void setFirstMajor(MajorEntity major0) {
		this.major0 = major0;
	}

	public MajorEntity getSecondMajor() {
		return major1;
	}

	public void setSecondMajor(MajorEntity major1) {
		this.major1 = major1;
	}

}
