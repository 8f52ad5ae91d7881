/*
 * Groups a return code with a list of ScanPoint entries and a list of PointTeachers. Each
 * PointTeachers ties a pointID string to a teachers string. Both list fields are declared as
 * ArrayList, so their setters accept only that type.
 */
package com.obdera.chinaacc.ebook.scan.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>
 * FileName: ScanResult.java
 * <p>
 * Description: 保存扫描电子书返回结果的bean
 * <p>
 * 
 */
public class ScanResult implements Serializable {

	/**
	 * Fixed version ID so a serialized result, including its nested teacher entries, keeps
	 * loading.
	 */
	private static final long serialVersionUID = 16511308616L;
	/**
	 * 返回码
	 */
	private int code;
	/**
	 * 知识点列表
	 */
	private ArrayList<ScanPoint> pointList;
	/**
	 * 名师列表
	 */
	private ArrayList<PointTeachers> teacherList;

	public ArrayList<ScanPoint> getPointList() {
		return pointList;
	}

	public void setPointList(ArrayList<ScanPoint> pointList) {
		this.pointList = pointList;
	}

	public ArrayList<PointTeachers> getTeacherList() {
		return teacherList;
	}

	public void setTeacherList(ArrayList<PointTeachers> teacherList) {
		this.teacherList = teacherList;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * 名师类
	 */
	public class PointTeachers implements Serializable {

		/**
		 * PointTeachers is an inner, non-static class. Each instance holds a reference to a
		 * ScanResult, is created as result.new PointTeachers(), and serializing it also serializes
		 * that ScanResult.
		 */
		private static final long serialVersionUID = 1213232801L;

		/**
		 * pointID is a string, the same type as ScanPoint.pointID, so the two can be compared
		 * directly.
		 */
		private String pointID;// 知识点ID

		/**
		 * teachers is one string, not a list, and is stored as given.
		 */
		private String teachers;// 名师列表

		public String getPointID() {
			return pointID;
		}

		public void setPointID(String pointID) {
			this.pointID = pointID;
		}

		public String getTeachers() {
			return teachers;
		}

		public void setTeachers(String teachers) {
			this.teachers = teachers;
		}

	}
}
