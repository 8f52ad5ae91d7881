/*
 * Holds finished practice sessions locally: each record row in QZ_EXAM_RECORD owns answer rows in
 * QZ_USER_ANSWER, linked by examHistoryId, which holds the record's _id as text. saveRecord writes
 * both and starts syncState at "0"; getRecordsByUser returns the records not yet at "1" together
 * with their answers; markSubmitted sets "1"; deleteById removes a record along with its answers.
 */
package com.obdera.chinaacc.ebook.exam.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.exam.model.entity.ExamRecord;
import com.obdera.chinaacc.ebook.exam.model.entity.UserAnswerItem;
import com.obdera.frame.db.BookDBManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 做题记录的本地存储: 记录表 QZ_EXAM_RECORD 与其答案表 QZ_USER_ANSWER
 */
public class ExamRecordService {
	private SQLiteDatabase database;

	public ExamRecordService() {
		database = BookDBManager.getInstance().openDatabase();
		database.execSQL("CREATE TABLE IF NOT EXISTS QZ_EXAM_RECORD (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "createTime TEXT, spendTime TEXT, syncState TEXT, userId TEXT, ebookId TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS QZ_USER_ANSWER (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "examHistoryId TEXT, pieceId TEXT, chapterId TEXT, paperId TEXT, sectionId TEXT, questionId TEXT, "
				+ "createTime TEXT, spendTime TEXT, userAnswer TEXT, userId TEXT, userScore TEXT)");
	}

	/**
	 * 保存一次做题记录及其答案
	 */
	public void saveRecord(ExamRecord record) {
		ContentValues values = new ContentValues();
		values.put("createTime", record.getCreateTime());
		values.put("spendTime", record.getSpendTime());
		values.put("syncState", "0");
		values.put("userId", record.getUserId());
		values.put("ebookId", record.getEbookId());
		// The new row's _id becomes the record's ID and the link stored in every answer row;
		// insert returns -1 if the row could not be written.
		long id = database.insert("QZ_EXAM_RECORD", null, values);
		record.setId(String.valueOf(id));
		// getExamUserAnswerBeans must not be null; an empty list stores a record without answers.
		for (UserAnswerItem item : record.getExamUserAnswerBeans()) {
			ContentValues v = new ContentValues();
			v.put("examHistoryId", String.valueOf(id));
			v.put("pieceId", item.getPieceId());
			v.put("chapterId", item.getChapterId());
			v.put("paperId", item.getPaperId());
			v.put("sectionId", item.getSectionId());
			v.put("questionId", item.getQuestionId());
			v.put("createTime", item.getCreateTime());
			v.put("spendTime", item.getSpendTime());
			v.put("userAnswer", item.getUserAnswer());
			v.put("userId", item.getUserId());
			v.put("userScore", item.getUserScore());
			database.insert("QZ_USER_ANSWER", null, v);
		}
	}

	/**
	 * 用户尚未提交的记录
	 */
	public ArrayList<ExamRecord> getRecordsByUser(String userId) {
		ArrayList<ExamRecord> records = new ArrayList<ExamRecord>();
		// Any syncState other than "1" counts as pending; records come back in insertion order by
		// _id.
		Cursor c = database.query("QZ_EXAM_RECORD", null, "userId=? AND syncState<>'1'", new String[] { userId },
				null, null, "_id");
		while (c.moveToNext()) {
			ExamRecord record = new ExamRecord();
			record.setId(c.getString(c.getColumnIndex("_id")));
			record.setCreateTime(c.getString(c.getColumnIndex("createTime")));
			record.setSpendTime(c.getString(c.getColumnIndex("spendTime")));
			record.setSyncState(c.getString(c.getColumnIndex("syncState")));
			record.setUserId(userId);
			record.setEbookId(c.getString(c.getColumnIndex("ebookId")));
			ArrayList<UserAnswerItem> items = new ArrayList<UserAnswerItem>();
			// One answer query per record; answers also keep their insertion order.
			Cursor ic = database.query("QZ_USER_ANSWER", null, "examHistoryId=?", new String[] { record.getId() },
					null, null, "_id");
			while (ic.moveToNext()) {
				UserAnswerItem item = new UserAnswerItem();
				item.setExamHistoryId(record.getId());
				item.setPieceId(ic.getString(ic.getColumnIndex("pieceId")));
				item.setChapterId(ic.getString(ic.getColumnIndex("chapterId")));
				item.setPaperId(ic.getString(ic.getColumnIndex("paperId")));
				item.setSectionId(ic.getString(ic.getColumnIndex("sectionId")));
				item.setQuestionId(ic.getString(ic.getColumnIndex("questionId")));
				item.setCreateTime(ic.getString(ic.getColumnIndex("createTime")));
				item.setSpendTime(ic.getString(ic.getColumnIndex("spendTime")));
				item.setUserAnswer(ic.getString(ic.getColumnIndex("userAnswer")));
				item.setUserId(ic.getString(ic.getColumnIndex("userId")));
				item.setUserScore(ic.getString(ic.getColumnIndex("userScore")));
				items.add(item);
			}
			ic.close();
			record.setExamUserAnswerBeans(items);
			records.add(record);
		}
		c.close();
		return records;
	}

	/**
	 * Only the flag changes: the rows stay but getRecordsByUser no longer returns them. Each
	 * record needs the ID that saveRecord or getRecordsByUser set.
	 */
	public void markSubmitted(List<ExamRecord> records) {
		ContentValues values = new ContentValues();
		values.put("syncState", "1");
		for (ExamRecord record : records) {
			database.update("QZ_EXAM_RECORD", values, "_id=?", new String[] { record.getId() });
		}
	}

	public void deleteById(String id) {
		// Answers are deleted before their record, by the same ID, so no answer row is left
		// pointing at a removed record.
		database.delete("QZ_USER_ANSWER", "examHistoryId=?", new String[] { id });
		database.delete("QZ_EXAM_RECORD", "_id=?", new String[] { id });
	}
}
