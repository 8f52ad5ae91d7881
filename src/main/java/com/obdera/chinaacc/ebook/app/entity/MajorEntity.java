/*
 * A serializable bean for one major, matching the columns of the major table. The getters for
 * classId and className are named getId and getName, so they do not pair by name with their
 * setters.
 */
package com.obdera.chinaacc.ebook.app.entity;

import java.io.Serializable;

/** 专业（辅导类别） */
public class MajorEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String classId;// 专业id
	private String className;// 专业名称
	private String classBgColor;// 背景色
	/**
	 * Boxed, so it can be null when unset. AppStateManager.getMajors always fills it from
	 * cursor.getInt.
	 */
	private Integer orderNum;// 排序
	private String picUrl;// 图片地址

	public String getId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getClassBgColor() {
		return classBgColor;
	}

	public void setClassBgColor(String classBgColor) {
		this.classBgColor = classBgColor;
	}

	public Integer getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(Integer orderNum) {
		this.orderNum = orderNum;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
}
