package com.obdera.chinaacc.ebook.faq.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.chinaacc.ebook.read.data.ReadActionDao;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.LogHelper;

import java.util.List;
import java.util.UUID;

/**
 * 把服务器返回的问题保存到本地数据库,必要时同时生成对应的readAction
 */
public class FaqSaveTask implements Runnable {
	private Context context;
	private Handler handler;
	private List<Faq> faqs;
	private SQLiteDatabase database;
	private FaqDao faqDao;
	private ReadActionDao readActionDao;
	ModelApplication app;

	public FaqSaveTask(Context context, Handler handler, List<Faq> faqs) {
		this.context = context;
		this.handler = handler;
		this.faqs = faqs;
		database = DatabaseManager.getInstance().getDatabase();
		faqDao = new FaqDao();
		readActionDao = new ReadActionDao();
		app=(ModelApplication) context.getApplicationContext();
	}

	/**
	 * All inserts and updates run in one transaction. The handler receives message 1 only when the
	 * list was non-empty.
	 */
	@Override
	public void run() {
		if (faqs != null && faqs.size() > 0) {
			database.beginTransaction();
			for (int i = 0; i < faqs.size(); i++) {
				Faq temFaq = faqs.get(i);
				if (temFaq == null) {
					continue;
				}
				// The lookup by faqId decides between update and insert.
				Faq faq = faqDao.getFaq(temFaq.getFaqId());				
				if (faq != null) {
					// 本地已标为已读的保持已读
					if("2".equals(faq.getIsRead())){
						temFaq.setIsRead("2");
					}
					// The local oid is kept so the question stays linked to its existing
					// ReadAction.
					temFaq.setOid(faq.getOid());
					
					// 未回答时以提交时间作为回答时间
					if (!"1".equals(temFaq.getIsAnswer())) {
						temFaq.setAnswerDate(temFaq.getSubmitDate());
					}
					if ("2".equals(temFaq.getFaqType())) {
						// 没有小节ID时用章ID代替
						if(temFaq.getSectionId() == null || temFaq.getSectionId().equalsIgnoreCase("") || temFaq.getSectionId().equalsIgnoreCase("0")) {
							temFaq.setSectionId(temFaq.getChapterId());
						}
						faqDao.update(temFaq);
						temFaq.setOid(faq.getOid());
						addReadAction(temFaq);
					}else
						faqDao.update(temFaq);

				} else {
					if ("2".equals(temFaq.getFaqType())) {
						// 本地没有该问题时生成新的oid,保持数据库和readAction一致
						ReadAction faqReadAction = new ReadAction();
						faqReadAction.oid = UUID.randomUUID().toString();
						if(temFaq.getSectionId() == null || temFaq.getSectionId().equalsIgnoreCase("") || temFaq.getSectionId().equalsIgnoreCase("0")) {
							temFaq.setSectionId(temFaq.getChapterId());
						}
						temFaq.setOid(faqReadAction.oid);
						addReadAction(temFaq);
					} 
					if (!"1".equals(temFaq.getIsAnswer())) {
						temFaq.setAnswerDate(temFaq.getSubmitDate());
					}
					faqDao.insert(temFaq);
				}
			}
			database.setTransactionSuccessful();
			database.endTransaction();
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Builds a type 8 ReadAction with state 0 from the question's quote range. Positions default
	 * to 0 when null or "null". Any other non-numeric value throws, the exception is printed, and
	 * nothing is inserted.
	 */
	private void addReadAction(Faq faq) {
		ReadAction readAction = new ReadAction();
		try {
			readAction.startPtag = faq.getStartPtag();
			readAction.startPosition = Integer.parseInt(faq.getStartPosition());
			readAction.endPtag = faq.getEndPtag();
			readAction.endPosition = Integer.parseInt(faq.getEndPosition());
			readAction.state = 0;
			readAction.bookId = faq.getBookId();
			readAction.chapterId = faq.getChapterId();
			readAction.uid =PageExtra.getAccountId();
			readAction.oid = faq.getOid();
			readAction.content = faq.getFaqContent();
			readAction.quoteContent = faq.getQuoteContent();
			readAction.chapterName = faq.getChapterName();
			readAction.chapterId = faq.getChapterId();
			readAction.pieceId = faq.getPieceId();
			readAction.pieceName = faq.getPieceName();
			readAction.sectionId = faq.getSectionId();
			readAction.type = 8;
			readActionDao.insert(readAction);
			LogHelper.info("AddReadActionFromServer",
					"readAction = " + readAction.oid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
