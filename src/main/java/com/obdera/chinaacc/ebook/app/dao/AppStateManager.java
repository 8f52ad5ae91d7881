/*
 * Keeps the server's major list in a local SQLite table. The constructor opens the shared database
 * and creates the table if it is absent; insertMajor and deleteAllMajors write to it. getMajors
 * reads every row ordered by orderNum, and loadMajorSelections groups those rows in pairs, one
 * pair per list row. isDataReady is built on getMajors, so it reads the whole table just to test
 * whether it is empty.
 */
package com.obdera.chinaacc.ebook.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.entity.MajorEntity;
import com.obdera.chinaacc.ebook.app.entity.MajorSelection;
import com.obdera.frame.db.BookDBManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 专业表：保存服务器下发的专业，是否已有初始数据
 */
public class AppStateManager {

	public static final String TABLE = "major";

	private SQLiteDatabase db;

	public AppStateManager(Context context) {
		db = BookDBManager.getInstance().openDatabase();
		// "if not exists" lets every new instance run this without harm. A table that already
		// exists is left exactly as it is, even if its columns differ.
		db.execSQL("create table if not exists " + TABLE + "(classId text primary key, className text,"
				+ " classBgColor text, orderNum integer, picUrl text)");
	}

	/**
	 * 专业表中有数据即可直接进入主界面
	 */
	public boolean isDataReady() {
		// getMajors swallows query errors and returns an empty list, so a failed read also reports
		// the data as not ready.
		return getMajors().size() > 0;
	}

	public void deleteAllMajors() {
		db.delete(TABLE, null, null);
	}

	public void insertMajor(MajorEntity major) {
		ContentValues values = new ContentValues();
		// classId is the primary key. Inserting an id that is already stored makes db.insert
		// return -1 rather than throw, and the old row stays, so replacing the list needs
		// deleteAllMajors first.
		values.put("classId", major.getId());
		values.put("className", major.getName());
		values.put("classBgColor", major.getClassBgColor());
		values.put("orderNum", major.getOrderNum());
		values.put("picUrl", major.getPicUrl());
		db.insert(TABLE, null, values);
	}

	/**
	 * 按排序号读取全部专业
	 */
	public List<MajorEntity> getMajors() {
		List<MajorEntity> majors = new ArrayList<MajorEntity>();
		Cursor cursor = null;
		try {
			// Rows with equal orderNum come back in no guaranteed order relative to each other.
			cursor = db.rawQuery("select classId,className,classBgColor,orderNum,picUrl from "
					+ TABLE + " order by orderNum", null);
			// Column indexes 0 to 4 follow the order of the select list above, not the table
			// definition.
			while (cursor.moveToNext()) {
				MajorEntity major = new MajorEntity();
				major.setClassId(cursor.getString(0));
				major.setClassName(cursor.getString(1));
				major.setClassBgColor(cursor.getString(2));
				major.setOrderNum(cursor.getInt(3));
				major.setPicUrl(cursor.getString(4));
				majors.add(major);
			}
		} catch (Exception e) {
			// Any failure returns the majors read so far, possibly none, instead of propagating.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return majors;
	}

	/**
	 * 每两个专业为一组（列表的一行）
	 */
	public List<MajorSelection> loadMajorSelections() {
		List<MajorEntity> majors = getMajors();
		List<MajorSelection> selections = new ArrayList<MajorSelection>();
		// Steps by two. For example, five majors give rows (0,1), (2,3) and (4), and the last
		// row's second major stays null. An empty table gives no rows at all.
		for (int i = 0; i < majors.size(); i += 2) {
			MajorSelection selection = new MajorSelection();
			selection.setFirstMajor(majors.get(i));
			if (i + 1 < majors.size()) {
				selection.setSecondMajor(majors.get(i + 1));
			}
			selections.add(selection);
		}
		return selections;
	}
}
