/*
 * Stores the signed-in user's questions and answers in the local FAQ table and reads them back as
 * Faq objects. Every read goes through query, which orders rows by submitDate and maps each column
 * onto a setter. Every write goes through toValues, which maps the same fields back, so the CREATE
 * statement, query and toValues must keep the same column list. Rows belong to the account from
 * PageExtra.getAccountId(), which insertFaq stamps on each row and the account-scoped reads use as
 * a filter. The isRead column moves from unread to "2" through setRead, and from "2" to "1"
 * through setSynced.
 */
package com.obdera.chinaacc.ebook.faq.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.frame.db.BookDBManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 问答表 FAQ 的读写。isRead: "1" 已读（服务器已知）, "2" 本地已读待上传, 其余为未读
 */
public class FaqDao {
	/**
	 * Shared handle from BookDBManager; each FaqDao opens it again in its constructor.
	 */
	private SQLiteDatabase database;

	public FaqDao() {
		database = BookDBManager.getInstance().openDatabase();
		// The table is created on first use, so any DAO instance works on a fresh install. All
		// columns are TEXT, including dates and flags, so comparisons and ordering are string
		// based.
		database.execSQL("CREATE TABLE IF NOT EXISTS FAQ (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, faqId TEXT, "
				+ "submitDate TEXT, faqContent TEXT, answerContent TEXT, answerDate TEXT, isAnswer TEXT, answerer TEXT, "
				+ "bookId TEXT, bookName TEXT, chapterId TEXT, chapterName TEXT, sectionId TEXT, sectionName TEXT, "
				+ "quoteContent TEXT, questionId TEXT, isRead TEXT, faqType TEXT, isDraft TEXT, oid TEXT, boardId TEXT, "
				+ "topicId TEXT, isTopic TEXT, oldContent TEXT, startPtag TEXT, startPosition TEXT, endPtag TEXT, "
				+ "endPosition TEXT, pieceId TEXT, pieceName TEXT)");
	}

	public void insertFaq(Faq faq) {
		ContentValues values = toValues(faq);
		// toValues leaves out uid, so the owner is set only here, from the account signed in at
		// insert time.
		values.put("uid", PageExtra.getAccountId());
		// insert returns the new _id, or -1 when the insert fails, so the rowId becomes "-1" in
		// that case; later updateFaq calls use it as the key.
		faq.setRowId(String.valueOf(database.insert("FAQ", null, values)));
	}

	/**
	 * 按本地行号更新, 没有行号时按服务器的 faqId
	 */
	public void updateFaq(Faq faq) {
		// A Faq read through query or inserted here carries its rowId. One built from server data
		// without a rowId is matched by faqId within the current account.
		if (faq.getRowId() != null) {
			// toValues writes every field, so null fields on faq overwrite the stored columns with
			// NULL.
			database.update("FAQ", toValues(faq), "_id=?", new String[] { faq.getRowId() });
		} else {
			database.update("FAQ", toValues(faq), "faqId=? AND uid=?", new String[] { faq.getFaqId(), PageExtra.getAccountId() });
		}
	}

	public void deleteFaq(String rowId) {
		database.delete("FAQ", "_id=?", new String[] { rowId });
	}

	public Faq getFaq(String faqId) {
		// Several rows may share a faqId; the first is the one with the greatest submitDate
		// string, and null is returned when none match.
		List<Faq> list = query("faqId=? AND uid=?", new String[] { faqId, PageExtra.getAccountId() });
		return list.isEmpty() ? null : list.get(0);
	}

	public Faq getFaqByQuestionId(String questionId) {
		List<Faq> list = query("questionId=? AND uid=?", new String[] { questionId, PageExtra.getAccountId() });
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 当前用户的问题, bookId 为空时取全部
	 */
	public List<Faq> getFaqs(String bookId) {
		// With null, every book of the account is returned, newest first.
		if (bookId == null) {
			return query("uid=?", new String[] { PageExtra.getAccountId() });
		}
		return query("uid=? AND bookId=?", new String[] { PageExtra.getAccountId(), bookId });
	}

	/**
	 * 本地已读、尚未告知服务器的问题
	 */
	public List<Faq> getUnsyncedFaqs() {
		return query("uid=? AND isRead='2'", new String[] { PageExtra.getAccountId() });
	}

	/**
	 * Marks a question as read locally ("2"), waiting for upload. The isRead<>'1' condition keeps
	 * a question the server already knows as read from dropping back to pending. The match is on
	 * faqId alone, not uid.
	 */
	public void setRead(String faqId) {
		ContentValues values = new ContentValues();
		values.put("isRead", "2");
		database.update("FAQ", values, "faqId=? AND isRead<>'1'", new String[] { faqId });
	}

	/**
	 * Sets "1" once the server has been told, which takes the row out of getUnsyncedFaqs.
	 */
	public void setSynced(String faqId) {
		ContentValues values = new ContentValues();
		values.put("isRead", "1");
		database.update("FAQ", values, "faqId=?", new String[] { faqId });
	}

	private List<Faq> query(String selection, String[] args) {
		List<Faq> faqs = new ArrayList<Faq>();
		// A null projection returns all columns. The sort is on the TEXT submitDate, so
		// newest-first holds only while dates sort correctly as strings.
		Cursor c = database.query("FAQ", null, selection, args, null, null, "submitDate DESC");
		while (c.moveToNext()) {
			Faq faq = new Faq();
			faq.setRowId(c.getString(c.getColumnIndex("_id")));
			faq.setFaqId(c.getString(c.getColumnIndex("faqId")));
			faq.setSubmitDate(c.getString(c.getColumnIndex("submitDate")));
			faq.setFaqContent(c.getString(c.getColumnIndex("faqContent")));
			faq.setAnswerContent(c.getString(c.getColumnIndex("answerContent")));
			faq.setAnswerDate(c.getString(c.getColumnIndex("answerDate")));
			faq.setIsAnswer(c.getString(c.getColumnIndex("isAnswer")));
			faq.setAnswerer(c.getString(c.getColumnIndex("answerer")));
			faq.setBookId(c.getString(c.getColumnIndex("bookId")));
			faq.setBookName(c.getString(c.getColumnIndex("bookName")));
			faq.setChapterId(c.getString(c.getColumnIndex("chapterId")));
			faq.setChapterName(c.getString(c.getColumnIndex("chapterName")));
			faq.setSectionId(c.getString(c.getColumnIndex("sectionId")));
			faq.setSectionName(c.getString(c.getColumnIndex("sectionName")));
			faq.setQuoteContent(c.getString(c.getColumnIndex("quoteContent")));
			faq.setQuestionId(c.getString(c.getColumnIndex("questionId")));
			faq.setIsRead(c.getString(c.getColumnIndex("isRead")));
			faq.setFaqType(c.getString(c.getColumnIndex("faqType")));
			faq.setIsDraft(c.getString(c.getColumnIndex("isDraft")));
			faq.setOid(c.getString(c.getColumnIndex("oid")));
			faq.setBoardId(c.getString(c.getColumnIndex("boardId")));
			faq.setTopicId(c.getString(c.getColumnIndex("topicId")));
			faq.setIsTopic(c.getString(c.getColumnIndex("isTopic")));
			faq.setOldContent(c.getString(c.getColumnIndex("oldContent")));
			faq.setStartPtag(c.getString(c.getColumnIndex("startPtag")));
			faq.setStartPosition(c.getString(c.getColumnIndex("startPosition")));
			faq.setEndPtag(c.getString(c.getColumnIndex("endPtag")));
			faq.setEndPosition(c.getString(c.getColumnIndex("endPosition")));
			faq.setPieceId(c.getString(c.getColumnIndex("pieceId")));
			faq.setPieceName(c.getString(c.getColumnIndex("pieceName")));
			faqs.add(faq);
		}
		// The cursor is closed after the loop; an empty result gives an empty list, never null.
		c.close();
		return faqs;
	}

	/**
	 * Builds the column values for insert and update from faq. _id and uid are not included, so
	 * updates never change a row's key or owner.
	 */
	private ContentValues toValues(Faq faq) {
		ContentValues v = new ContentValues();
		v.put("faqId", faq.getFaqId());
		v.put("submitDate", faq.getSubmitDate());
		v.put("faqContent", faq.getFaqContent());
		v.put("answerContent", faq.getAnswerContent());
		v.put("answerDate", faq.getAnswerDate());
		v.put("isAnswer", faq.getIsAnswer());
		v.put("answerer", faq.getAnswerer());
		v.put("bookId", faq.getBookId());
		v.put("bookName", faq.getBookName());
		v.put("chapterId", faq.getChapterId());
		v.put("chapterName", faq.getChapterName());
		v.put("sectionId", faq.getSectionId());
		v.put("sectionName", faq.getSectionName());
		v.put("quoteContent", faq.getQuoteContent());
		v.put("questionId", faq.getQuestionId());
		v.put("isRead", faq.getIsRead());
		v.put("faqType", faq.getFaqType());
		v.put("isDraft", faq.getIsDraft());
		v.put("oid", faq.getOid());
		v.put("boardId", faq.getBoardId());
		v.put("topicId", faq.getTopicId());
		v.put("isTopic", faq.getIsTopic());
		v.put("oldContent", faq.getOldContent());
		v.put("startPtag", faq.getStartPtag());
		v.put("startPosition", faq.getStartPosition());
		v.put("endPtag", faq.getEndPtag());
		v.put("endPosition", faq.getEndPosition());
		v.put("pieceId", faq.getPieceId());
		v.put("pieceName", faq.getPieceName());
		return v;
	}
}
