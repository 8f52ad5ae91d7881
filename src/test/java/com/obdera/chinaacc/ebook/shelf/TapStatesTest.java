/*
 * Covers what a tap on a shelf book does in three states, and the 检查更新 button on the settings
 * screen. shelfTapByState syncs the shelf, then taps a book not yet downloaded on mobile data, a
 * book marked downloaded, and a trial book written through ShelfSyncTask; each case is checked by
 * the dialog, service or reader intent it produces. checkUpdateOncePerFastTaps counts toasts to
 * prove that a quick second tap is ignored. It then lowers FrameConfig.versionCode so the stub
 * offers an update. DownloadQueue, FrameConfig and the toast shadow are static state the
 * assertions read.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.dao.ShelfSyncTask;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.download.BookDownloadService;
import com.obdera.chinaacc.ebook.shelf.download.DownloadQueue;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shelf.ui.NewSettingAct;
import com.obdera.frame.config.FrameConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** 书架点击 (mobile-data prompt, read, trial) and 设置 → 检查更新 with its fast-click guard and the new version's notes. */
@RunWith(RobolectricTestRunner.class)
public class TapStatesTest {

    @Test
    public void shelfTapByState() throws Exception {
        ShelfTests.login(); // Robolectric's network is mobile data
        MainActivity a = ShelfTests.main();
        BookshelfActivity shelf = ShelfTests.shelf(a);
        ShelfDao dao = new ShelfDao(RuntimeEnvironment.getApplication());
        ListView list = shelf.getView().findViewById(R.id.bookshelf_list);
        ShelfTests.pullDown(list, 400);
        // Waits for book 1001 in the DAO with its download record, and for the list to show two
        // data rows.
        ShelfTests.await(() -> ShelfTests.book(dao, "1001") != null && ShelfTests.book(dao, "1001").getDownLoadBook() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        // not downloaded: asks first on mobile data, downloads on 确定
        shelf.onBookItemClick(ShelfTests.book(dao, "1001"));
        // On mobile data the tap opens the prompt through the shelf fragment's own fragment
        // manager under tag "checkNoWfifDownDialog". The queue must still be empty until the user
        // confirms.
        ShelfTests.await(() -> shelf.getFragmentManager().findFragmentByTag("checkNoWfifDownDialog") != null);
        assertTrue(DownloadQueue.getQueuedBooks().isEmpty());
        DialogFragment ask = (DialogFragment) shelf.getFragmentManager().findFragmentByTag("checkNoWfifDownDialog");
        ask.getView().findViewById(R.id.dialog_confirm).performClick();
        // Earlier steps may already have started other services, so the loop drains recorded
        // service starts until it reaches BookDownloadService.
        Intent service;
        do {
            service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!BookDownloadService.class.getName().equals(service.getComponent().getClassName()));
        // Confirming queues exactly the tapped book, so it is first in DownloadQueue.
        assertEquals("1001", DownloadQueue.getQueuedBooks().get(0).getBookId());

        // downloaded: opens the reader on the bought book
        DownloadQueue.getRecordStore().markCompleted("1002");
        shelf.onBookItemClick(ShelfTests.book(dao, "1002"));
        Intent reader = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), reader.getComponent().getClassName());
        // 1002 came from the user's orders, so the reader is told it is bought.
        assertEquals(true, reader.getBooleanExtra("isBuy", false));

        // not bought (put on the shelf by trying it, as the details screen does): trial reading
        Book trial = new Book();
        // A minimal Book with an id, a name and a listNum is enough for ShelfSyncTask to store it
        // on the shelf.
        trial.setBookId("1003");
        trial.setBookName("外科学精讲");
        trial.setListNum("1");
        // run() is called on the test thread, so the task finishes before the next line. The
        // "BookDetailsActivity" source and false make it store the book the way the details screen
        // does.
        new ShelfSyncTask(a, new Handler(Looper.getMainLooper()), Collections.singletonList(trial), ShelfTests.UID,
                "BookDetailsActivity", false).run();
        // The book is re-read from the DAO, so the tap below uses the stored row with isBuy 0 and
        // not the hand-built object.
        trial = ShelfTests.book(dao, "1003");
        assertEquals(0, trial.getIsBuy());
        // For an unbought book the reader gets the bookId and isBuy false; the default true in
        // getBooleanExtra makes a missing extra fail the test.
        shelf.onBookItemClick(trial);
        reader = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("1003", reader.getStringExtra("bookId"));
        assertFalse(reader.getBooleanExtra("isBuy", true));
    }

    @Test
    public void checkUpdateOncePerFastTaps() throws Exception {
        ShelfTests.login();
        // setup() gives the settings screen a live view tree, so the row can be clicked
        // repeatedly.
        NewSettingAct s = Robolectric.buildActivity(NewSettingAct.class).setup().get();
        s.findViewById(R.id.check_update_rl).performClick();
        s.findViewById(R.id.check_update_rl).performClick(); // too fast: no second check
        // The first check answers that this is the newest version.
        ShelfTests.await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // The real sleep and the looper idle give a second check time to show its toast if one had
        // been started; the count must stay at 1.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());

        // Moving the looper clock on 1600 ms is treated as past the fast-click window, so the next
        // tap must run a second check.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        s.findViewById(R.id.check_update_rl).performClick();
        ShelfTests.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        // an older install (3.2.0) is offered 3.3.0 with its notes
        FrameConfig.versionCode = 320;
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        s.findViewById(R.id.check_update_rl).performClick();
        ShelfTests.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("修复已知问题", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
