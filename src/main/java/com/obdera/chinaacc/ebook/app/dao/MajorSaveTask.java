/*
 * Replaces the stored majors in one step: run deletes every existing major through AppStateManager
 * and inserts each non-null entry of the given list, all inside one transaction on the database
 * from BookDBManager. It then always sends message 3 to the handler, whether the save succeeded,
 * failed or was skipped.
 */
package com.obdera.chinaacc.ebook.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.obdera.chinaacc.ebook.app.entity.MajorEntity;
import com.obdera.frame.db.BookDBManager;
import com.obdera.frame.log.LogHelper;

import java.util.List;

public class MajorSaveTask implements Runnable {

    private Context context;
    private SQLiteDatabase db;
    private AppStateManager majorDao;
    private List<MajorEntity> majors;
    private Handler handler;

    public MajorSaveTask(Context context, Handler handler, List<MajorEntity> majors) {
        this.context = context;
        this.handler = handler;
        this.majors = majors;
        this.db = BookDBManager.getInstance().openDatabase();
        this.majorDao = new AppStateManager(this.context);
    }

    @Override
    public void run() {
        try {
            // A null or empty list skips the delete, so the stored majors stay as they are.
            if (this.majors != null && this.majors.size() > 0) {
                if (this.db == null || !this.db.isOpen()) {
                    this.db = BookDBManager.getInstance().openDatabase();
                }
                this.db.beginTransaction();
                this.majorDao.deleteAllMajors();
                for (int i = 0; i < majors.size(); i++) {
                    MajorEntity major = this.majors.get(i);
                    if (major != null) {
                        this.majorDao.insertMajor(major);
                    }
                }
                this.db.setTransactionSuccessful();
                this.db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Ending the transaction here rolls back any partial delete or insert, because
            // setTransactionSuccessful was never reached.
            if (this.db.inTransaction()) this.db.endTransaction();
            LogHelper.debug("MajorThread", e.getMessage());
        } finally {
            this.handler.sendEmptyMessage(3);
        }
    }
}
