/*
 * Keeps per-user favourite and mistake lists in two tables of identical shape, plus practice
 * records and the date the mistake-clean tip was last shown, all in the shared book database.
 * Favourite and mistake rows are soft-deleted through isDelete, so readers filter on isDelete=0
 * and the replace in insertQuestion revives a deleted row. Question content is not held here:
 * insertQuestion stores it through ExamDataService, and getQuestions reads it back from there by
 * questionID and then overlays the per-user columns. Each construction creates any missing tables,
 * so any method may be called right after it.
 */
package com.obdera.chinaacc.ebook.exam.faq;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.service.ExamDataService;
import com.obdera.frame.db.BookDBManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 用户的收藏题(QZ_MEMBER_FAV_QUES)、错题(QZ_MEMBER_MIS_QUES)、练习记录与错题清理提示日期
 */
public class ExamDbHelper {
	/**
	 * Shared by the favourite and mistake tables; the (uid, questionID) key allows one row per
	 * user per question, which is why replace() overwrites a row rather than adding a second.
	 */
	private static final String COLUMNS = " (uid TEXT, questionID TEXT, ebookID TEXT, chapterID TEXT, "
			+ "sectionID TEXT, paperID TEXT, chapterName TEXT, sectionName TEXT, userAnswer TEXT, "
			+ "isDelete INTEGER, isUpload INTEGER, createTime TEXT, PRIMARY KEY (uid, questionID))";
	private SQLiteDatabase database;

	public ExamDbHelper() {
		database = BookDBManager.getInstance().openDatabase();
		database.execSQL("CREATE TABLE IF NOT EXISTS QZ_MEMBER_FAV_QUES" + COLUMNS);
		database.execSQL("CREATE TABLE IF NOT EXISTS QZ_MEMBER_MIS_QUES" + COLUMNS);
		database.execSQL("CREATE TABLE IF NOT EXISTS QZ_PRACTICE_RECORD (uid TEXT, ebookID TEXT, chapterID TEXT, "
				+ "sectionID TEXT, paperID TEXT, questionID TEXT, createTime TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS QZ_CLEAN_TIP (uid TEXT PRIMARY KEY, showDate TEXT)");
	}

	/**
	 * 表中有未删除的记录(删除过的收藏或错题可再次加入)
	 */
	public boolean hasQuestion(String uid, String questionId, String table) {
		// table names either the favourite or the mistake table; a soft-deleted row counts as
		// absent.
		Cursor c = database.query(table, new String[] { "questionID" }, "uid=? AND questionID=? AND isDelete=0",
				new String[] { uid, questionId }, null, null, null);
		boolean has = c.moveToFirst();
		c.close();
		return has;
	}

	/**
	 * 再次做错的题: 更新两张表中的用户答案与时间
	 */
	public void updateQuestion(MemberQuestion question) {
		ContentValues values = new ContentValues();
		values.put("userAnswer", question.getUserAnswer());
		values.put("createTime", DateUtils.formatDateTime(new Date()));
		String[] args = { question.getUid(), question.getQuestionID() };
		// Both tables get the same values; a table with no row for this uid and question is left
		// unchanged.
		database.update("QZ_MEMBER_FAV_QUES", values, "uid=? AND questionID=?", args);
		database.update("QZ_MEMBER_MIS_QUES", values, "uid=? AND questionID=?", args);
	}

	/**
	 * Sets only the two flags; the stored answer and createTime stay as they were. E.g.
	 * isDelete=true, isUpload=false writes isDelete=1, isUpload=0.
	 */
	public void updateQuestion(String table, MemberQuestion question, boolean isDelete, boolean isUpload) {
		ContentValues values = new ContentValues();
		values.put("isDelete", isDelete ? 1 : 0);
		values.put("isUpload", isUpload ? 1 : 0);
		database.update(table, values, "uid=? AND questionID=?",
				new String[] { question.getUid(), question.getQuestionID() });
	}

	/**
	 * Each map gives a column name under "key" and its value under "value"; a later map with the
	 * same key wins. The list must not be empty, since SQLiteDatabase.update rejects empty values.
	 */
	public void updateFields(String table, String uid, String questionId, List<Map<String, String>> fields) {
		ContentValues values = new ContentValues();
		for (Map<String, String> field : fields) {
			values.put(field.get("key"), field.get("value"));
		}
		database.update(table, values, "uid=? AND questionID=?", new String[] { uid, questionId });
	}

	/**
	 * 写入（或替换）一道收藏/错题, 题目内容另存于 ExamDataService
	 */
	public void insertQuestion(String table, MemberQuestion question, boolean isDelete, boolean isUpload) {
		// Content goes to QZ_QUESTION first, so getQuestions can later rebuild the question from
		// its ID.
		new ExamDataService().saveQuestion(question);
		ContentValues values = new ContentValues();
		values.put("uid", question.getUid());
		values.put("questionID", question.getQuestionID());
		values.put("ebookID", question.getEbookid());
		values.put("chapterID", question.getChapterid());
		values.put("sectionID", question.getSectionID());
		values.put("paperID", question.getPaperID());
		values.put("chapterName", question.getChapterName());
		values.put("sectionName", question.getSectionName());
		values.put("userAnswer", question.getUserAnswer());
		values.put("isDelete", isDelete ? 1 : 0);
		values.put("isUpload", isUpload ? 1 : 0);
		values.put("createTime", DateUtils.formatDateTime(new Date()));
		// Replacing on (uid, questionID) resets isDelete, isUpload and createTime, so re-adding a
		// deleted question revives it as a new entry.
		database.replace(table, null, values);
	}

	/**
	 * 一本书未删除的收藏题或错题, 内容取自 ExamDataService
	 */
	public List<MemberQuestion> getQuestions(String table, String uid, String ebookId) {
		List<MemberQuestion> list = new ArrayList<MemberQuestion>();
		ExamDataService dataService = new ExamDataService();
		Cursor c = database.query(table, null, "uid=? AND ebookID=? AND isDelete=0", new String[] { uid, ebookId },
				null, null, "createTime DESC");
		while (c.moveToNext()) {
			// Rows whose content is absent from QZ_QUESTION are skipped, so the list can be
			// shorter than the row count.
			MemberQuestion q = dataService.getQuestion(c.getString(c.getColumnIndex("questionID")));
			if (q == null) {
				continue;
			}
			q.setUid(uid);
			q.setChapterName(c.getString(c.getColumnIndex("chapterName")));
			q.setSectionName(c.getString(c.getColumnIndex("sectionName")));
			q.setUserWrongAnswer(c.getString(c.getColumnIndex("userAnswer")));
			// One extra query per row marks whether the question is also a live favourite.
			q.setFav(isFavorite(uid, q.getQuestionID()));
			list.add(q);
		}
		c.close();
		return list;
	}

	/**
	 * 收藏表中有未删除的记录
	 */
	public boolean isFavorite(String uid, String questionId) {
		Cursor c = database.query("QZ_MEMBER_FAV_QUES", null, "uid=? AND questionID=? AND isDelete=0",
				new String[] { uid, questionId }, null, null, null);
		boolean fav = c.moveToFirst();
		c.close();
		return fav;
	}

	public boolean hasPracticeRecord(String uid, String ebookId, String chapterId, String sectionId, String paperId,
			String questionId) {
		// Nulls become empty strings here just as in insertPracticeRecord, so a record written
		// with a null paperId is found again with a null paperId; SQL "=" never matches NULL.
		Cursor c = database.query("QZ_PRACTICE_RECORD", null,
				"uid=? AND ebookID=? AND chapterID=? AND sectionID=? AND paperID=? AND questionID=?",
				new String[] { uid, orEmpty(ebookId), orEmpty(chapterId), orEmpty(sectionId), orEmpty(paperId), orEmpty(questionId) }, null, null,
				null);
		boolean has = c.moveToFirst();
		c.close();
		return has;
	}

	public void insertPracticeRecord(String uid, String ebookId, String chapterId, String sectionId, String paperId,
			String questionId) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("ebookID", orEmpty(ebookId));
		values.put("chapterID", orEmpty(chapterId));
		values.put("sectionID", orEmpty(sectionId));
		values.put("paperID", orEmpty(paperId));
		values.put("questionID", orEmpty(questionId));
		values.put("createTime", DateUtils.formatDateTime(new Date()));
		database.insert("QZ_PRACTICE_RECORD", null, values);
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * 上次展示错题清理提示的时间, 没有时为 null
	 */
	public String getLastShowDate(String uid) {
		Cursor c = database.query("QZ_CLEAN_TIP", new String[] { "showDate" }, "uid=?", new String[] { uid }, null,
				null, null);
		String date = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return date;
	}

	public void saveShowDate(String uid, String date) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("showDate", date);
		// One row per uid: replace overwrites the previous date.
		database.replace("QZ_CLEAN_TIP", null, values);
	}

	/**
	 * 未删除的题数; since 不为空时只数此后加入的
	 */
	public int getMistakeCount(String table, String uid, String since) {
		// createTime>since is a text comparison, so since must use the same formatDateTime layout
		// as the stored times.
		Cursor c = since == null
				? database.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE uid=? AND isDelete=0", new String[] { uid })
				: database.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE uid=? AND isDelete=0 AND createTime>?",
						new String[] { uid, since });
		int count = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return count;
	}
}
