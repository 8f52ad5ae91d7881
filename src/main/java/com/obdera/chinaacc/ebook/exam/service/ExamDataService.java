/*
 * Stores question content in QZ_QUESTION, one row per questionID, with the option list flattened
 * to a JSON array of objects holding quesOption, quesValue and sequence. saveQuestion writes that
 * shape and the private query method reads it back into MemberQuestion objects, so the JSON keys
 * on both sides must stay in step. The public getters only choose the WHERE clause for query, and
 * every result is sorted by quesTypeIndex and then sequence.
 */
package com.obdera.chinaacc.ebook.exam.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.model.Question;
import com.obdera.chinaacc.ebook.exam.model.QuestionOption;
import com.obdera.frame.db.BookDBManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 试题内容的本地存储（表 QZ_QUESTION, 选项以JSON保存）
 */
public class ExamDataService {
	private static final String TABLE = "QZ_QUESTION";
	private SQLiteDatabase database;

	public ExamDataService() {
		database = BookDBManager.getInstance().openDatabase();
		database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (questionID TEXT PRIMARY KEY, ebookID TEXT, "
				+ "chapterID TEXT, sectionID TEXT, paperID TEXT, parentID TEXT, quesTypeID INTEGER, quesViewType INTEGER, "
				+ "questionType TEXT, quesTypeIndex INTEGER, content TEXT, answer TEXT, analysis TEXT, score REAL, "
				+ "sequence TEXT, options TEXT)");
	}

	/**
	 * 保存（或替换）一道题
	 */
	public void saveQuestion(Question question) {
		ContentValues values = new ContentValues();
		values.put("questionID", question.getQuestionID());
		values.put("ebookID", question.getEbookid());
		values.put("chapterID", question.getChapterid());
		values.put("sectionID", question.getSectionID());
		values.put("paperID", question.getPaperID());
		values.put("parentID", question.getParentID());
		values.put("quesTypeID", question.getQuesTypeID());
		values.put("quesViewType", question.getQuesViewType());
		values.put("questionType", question.getQuestionType());
		values.put("quesTypeIndex", question.getQuesTypeIndex());
		values.put("content", question.getContent());
		values.put("answer", question.getAnswer());
		values.put("analysis", question.getAnalysis());
		values.put("score", question.getScore());
		values.put("sequence", question.getSequence());
		// The column always gets an array, "[]" when the question has no options.
		JSONArray options = new JSONArray();
		if (question.getOptions() != null) {
			for (QuestionOption option : question.getOptions()) {
				JSONObject o = new JSONObject();
				try {
					o.put("quesOption", option.getQuesOption());
					o.put("quesValue", option.getQuesValue());
					o.put("sequence", option.getSequence());
				} catch (Exception e) {
					e.printStackTrace();
				}
				options.put(o);
			}
		}
		values.put("options", options.toString());
		// Replace on the questionID key overwrites the whole row, options included.
		database.replace(TABLE, null, values);
	}

	public MemberQuestion getQuestion(String questionId) {
		List<MemberQuestion> list = query("questionID=?", new String[] { questionId });
		// Returns null for an unknown ID; ExamDbHelper.getQuestions relies on that to skip rows.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 一本书某章（节）的题目, sectionId 为空时取整章
	 */
	public List<MemberQuestion> getQuestions(String ebookId, String chapterId, String sectionId) {
		// Both null and "" select the whole chapter; otherwise chapterId is ignored and the
		// section alone, within the book, filters.
		if (sectionId == null || sectionId.length() == 0) {
			return query("ebookID=? AND chapterID=?", new String[] { ebookId, chapterId });
		}
		return query("ebookID=? AND sectionID=?", new String[] { ebookId, sectionId });
	}

	public List<MemberQuestion> getQuestionsByPaper(String paperId) {
		return query("paperID=?", new String[] { paperId });
	}

	private List<MemberQuestion> query(String selection, String[] args) {
		List<MemberQuestion> list = new ArrayList<MemberQuestion>();
		// sequence is a TEXT column, so it sorts as text within each quesTypeIndex.
		Cursor c = database.query(TABLE, null, selection, args, null, null, "quesTypeIndex, sequence");
		while (c.moveToNext()) {
			MemberQuestion q = new MemberQuestion();
			q.setQuestionID(c.getString(c.getColumnIndex("questionID")));
			q.setEbookid(c.getString(c.getColumnIndex("ebookID")));
			q.setChapterid(c.getString(c.getColumnIndex("chapterID")));
			q.setSectionID(c.getString(c.getColumnIndex("sectionID")));
			q.setPaperID(c.getString(c.getColumnIndex("paperID")));
			q.setParentID(c.getString(c.getColumnIndex("parentID")));
			q.setQuesTypeID(c.getInt(c.getColumnIndex("quesTypeID")));
			q.setQuesViewType(c.getInt(c.getColumnIndex("quesViewType")));
			q.setQuestionType(c.getString(c.getColumnIndex("questionType")));
			q.setQuesTypeIndex(c.getInt(c.getColumnIndex("quesTypeIndex")));
			q.setContent(c.getString(c.getColumnIndex("content")));
			q.setAnswer(c.getString(c.getColumnIndex("answer")));
			q.setAnalysis(c.getString(c.getColumnIndex("analysis")));
			q.setScore(c.getFloat(c.getColumnIndex("score")));
			q.setSequence(c.getString(c.getColumnIndex("sequence")));
			ArrayList<QuestionOption> options = new ArrayList<QuestionOption>();
			try {
				JSONArray array = new JSONArray(c.getString(c.getColumnIndex("options")));
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					QuestionOption option = new QuestionOption();
					option.setQuesOption(o.optString("quesOption"));
					option.setQuesValue(o.optString("quesValue"));
					option.setSequence(o.optString("sequence"));
					// Each option carries its question's ID, which the JSON does not store.
					option.setQuestionId(q.getQuestionID());
					options.add(option);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			q.setOptions(options);
			list.add(q);
		}
		c.close();
		return list;
	}
}
