/*
 * Robolectric tests for the shelf page and the main screen's side menu. They pull the shelf from
 * the stub server and reach single books through cover() and longPress(). cover() maps a book's
 * index in ShelfDao to a list row and one of two cover slots, and longPress() opens and checks the
 * book menu dialog. Other steps put state in place directly: a close date on the stub, a
 * ShelfSyncTask run for a trial book, download records, files on external storage and a reading
 * position. They then call syncBookshelf so the list shows it. settingsItems walks NewSettingAct's
 * rows by resource name and checks each intent they start.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.dao.AppStateManager;
import com.obdera.chinaacc.ebook.app.dao.ShelfSyncTask;
import com.obdera.chinaacc.ebook.app.entity.MajorEntity;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.BookShelfShopFragment;
import com.obdera.chinaacc.ebook.app.ui.FeedbackActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.ui.RegisterActivity;
import com.obdera.chinaacc.ebook.app.ui.SplashActivity;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.jpush.MsgActivity;
import com.obdera.chinaacc.ebook.jpush.WebActivity;
import com.obdera.chinaacc.ebook.read.data.ReadDb;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.download.DownloadQueue;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shelf.ui.NewSettingAct;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.ui.BookListActivity;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;
import com.obdera.frame.log.LogHelper;
import com.obdera.stub.ShelfEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** 书架: the expiry tip, the book menu's buy (→ cart) and delete; side menu: name, gear; locating the shelf from an intent. */
@RunWith(RobolectricTestRunner.class)
public class ShelfMenuTest {

    @Test
    public void expiryTipBuyAndDelete() throws Exception {
        ShelfTests.login();
        // Ten days ahead, formatted as yyyy-MM-dd, falls inside the tip's 30-day window.
        String soon = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 10 * 86400000L));
        // The stub keys close dates by account and book id. The finally block restores 2099-12-31
        // so later tests see the usual expiry.
        ShelfEndpoints.closeDates.put(ShelfTests.UID + "_1001", soon);
        try {
            MainActivity a = ShelfTests.main();
            BookshelfActivity shelf = ShelfTests.shelf(a);
            ShelfDao dao = new ShelfDao(RuntimeEnvironment.getApplication());
            ListView list = shelf.getView().findViewById(R.id.bookshelf_list);
            ShelfTests.pullDown(list, 400);
            // The wait needs 1002's download record and the near date on 1001, so the tip has a
            // book to list.
            ShelfTests.await(() -> ShelfTests.book(dao, "1002") != null && ShelfTests.book(dao, "1002").getDownLoadBook() != null
                    && ShelfTests.book(dao, "1001") != null && soon.equals(ShelfTests.book(dao, "1001").getCloseTime()));

            // back on the shelf: after 2 s the tip lists the book that expires within 30 days
            ShelfTests.controller.pause().resume();
            // The tip is a PopupWindow that appears after a delay, so the test waits for it
            // instead of asserting right after the resume.
            ShelfTests.await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
            PopupWindow tip = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(tip.isShowing());
            // The first line of the tip list must contain the near date.
            TextView line = (TextView) ((ViewGroup) tip.getContentView().findViewById(R.id.tip_list)).getChildAt(0);
            assertTrue(line.getText().toString(), line.getText().toString().contains(soon));
            tip.getContentView().findViewById(R.id.tip_close).performClick();

            // a book tried from its details (not bought): the menu offers 购买 → into the cart, on to the cart screen
            Book trial = new Book();
            trial.setBookId("1003");
            trial.setBookName("外科学精讲");
            trial.setListNum("1");
            trial.setBookUrl("http://img.med66.example/book/1003.jpg");
            trial.setBookPrice("35.0");
            // ShelfSyncTask is run inline on the test thread with the source "BookDetailsActivity"
            // and false. This adds the unbought book 1003 to the shelf.
            new ShelfSyncTask(a, new Handler(Looper.getMainLooper()), Collections.singletonList(trial), ShelfTests.UID,
                    "BookDetailsActivity", false).run();
            // syncBookshelf reloads the list from the database, so 1003 gets a cover that
            // longPress can find.
            shelf.syncBookshelf();
            Dialog menu = longPress(list, dao, "1003");
            // An unbought book's menu does not show 删除.
            assertFalse(menu.findViewById(R.id.book_operation_delete).isShown());
            menu.findViewById(R.id.book_operation_buy).performClick();
            assertEquals(HasSelectedActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // 购买 both puts 1003 in the cart and starts HasSelectedActivity.
            assertTrue(new CartManager(a).isInCart("1003"));

            // a downloaded, read book: 删除 asks, then its files, reading records and download go, and it leaves the shelf
            DownloadQueue.getRecordStore().markCompleted("1002");
            File pages = new File(ReadActivity.BUY_BOOK_PATH, "1002/htm");
            pages.mkdirs();
            new File(pages, "ch01.html").createNewFile();
            String url = ShelfTests.book(dao, "1002").getDownLoadBook().getDownLoadPath();
            // The zip's file name is the last path segment of the book's download URL, placed in
            // the app's download folder on external storage.
            File zip = new File(Environment.getExternalStorageDirectory() + "/" + AppUrls.getDownloadFileName(),
                    url.substring(url.lastIndexOf('/') + 1));
            zip.getParentFile().mkdirs();
            zip.createNewFile();
            // A saved reading position gives the delete a ReadDb record to remove.
            new ReadDb().saveReadPosition(ShelfTests.UID, "1002", 3, "p1");
            shelf.syncBookshelf();
            menu = longPress(list, dao, "1002");
            menu.findViewById(R.id.book_operation_delete).performClick();
            // 删除 opens a confirm dialog fragment tagged sureDeleteDialog on the shelf's fragment
            // manager. Nothing is removed until dialog_confirm is clicked.
            ShelfTests.await(() -> shelf.getFragmentManager().findFragmentByTag("sureDeleteDialog") != null);
            ((DialogFragment) shelf.getFragmentManager().findFragmentByTag("sureDeleteDialog")).getView()
                    .findViewById(R.id.dialog_confirm).performClick();
            // The wait needs three things gone: the book folder (the parent of htm), the zip and
            // the reading position.
            ShelfTests.await(() -> !pages.getParentFile().exists() && !zip.exists()
                    && new ReadDb().queryReadPosition(ShelfTests.UID, "1002") == null);
            assertNull(ShelfTests.book(dao, "1002")); // off the shelf (已购图书: 未添加)
        } finally {
            // The close date is restored even if an assertion fails, because
            // ShelfEndpoints.closeDates is a static map shared by the tests.
            ShelfEndpoints.closeDates.put(ShelfTests.UID + "_1001", "2099-12-31");
        }
    }

    @Test
    public void longPressOnlyOpensTheMenu() throws Exception {
        ShelfTests.login();
        MainActivity a = ShelfTests.main();
        BookshelfActivity shelf = ShelfTests.shelf(a);
        ShelfDao dao = new ShelfDao(RuntimeEnvironment.getApplication());
        ListView list = ShelfTests.pullShelf(shelf);
        ShelfTests.await(() -> ShelfTests.book(dao, "1001") != null && ShelfTests.book(dao, "1001").getDownLoadBook() != null);
        // A completed download makes a tap open the book, so the final check can catch a tap fired
        // on top of the menu.
        DownloadQueue.getRecordStore().markCompleted("1001"); // a downloaded book: a tap opens it
        shelf.syncBookshelf();
        View cover = cover(list, dao, "1001");
        while (Shadows.shadowOf(a).getNextStartedActivity() != null) ; // those the main screen started (permissions)
        // the finger stays on the cover until the menu opens, then lifts
        long t = SystemClock.uptimeMillis();
        // A raw ACTION_DOWN at (5, 5) holds the press, instead of calling performLongClick, so
        // that the later ACTION_UP can be tested too.
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling the looper for twice the system long-press timeout lets the long-press callback
        // fire while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.book_operation_name));
        // The up event keeps down time t, so both events belong to one gesture.
        cover.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        // The queue of started activities was emptied before the press, so any entry here would
        // come from the lift opening the book.
        assertNull(Shadows.shadowOf(a).getNextStartedActivity()); // the book is not opened as well
    }

    /** Long press on a book's cover (row r of the shelf holds books 2r and 2r+1); returns the book menu. */
    static Dialog longPress(ListView list, ShelfDao dao, String id) throws InterruptedException {
        // performLongClick opens the menu directly, with no touch sequence.
        cover(list, dao, id).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu's title must be the name of the book looked up, which proves the right cover
        // was pressed.
        assertEquals(ShelfTests.book(dao, id).getBookName(), ((TextView) menu.findViewById(R.id.book_operation_name)).getText().toString());
        return menu;
    }

    /** A book's cover once the shelf shows it. */
    static View cover(ListView list, ShelfDao dao, String id) throws InterruptedException {
        // A one-element array lets the lambda hand the found view out, because a lambda cannot
        // assign a local variable.
        View[] cover = new View[1];
        ShelfTests.await(() -> {
            List<Book> books = dao.getBooks(ShelfTests.UID);
            // This is the book's index in ShelfDao order, which the shelf lays out two books to a
            // row.
            int i = books.indexOf(ShelfTests.book(dao, id));
            // The adapter count minus header and footer must equal books/2 + 1 rows, and the +1 in
            // the child index skips the header. For example, with 3 books there must be 2 rows,
            // and index 2 is in child 2 (2/2 + 1), slot book_1. isShown also waits until that
            // cover is visible.
            return list.getAdapter().getCount() - 2 == books.size() / 2 + 1 // header, rows, footer
                    && (cover[0] = list.getChildAt(i / 2 + 1).findViewById(i % 2 == 0 ? R.id.book_1 : R.id.book_2)).isShown();
        });
        return cover[0];
    }

    @Test
    public void sideMenuAndLocateFromIntent() throws Exception {
        ShelfTests.login();
        MajorEntity major = new MajorEntity(); // the shop page shows the majors chosen at start
        major.setClassId("11");
        major.setClassName("执业医师");
        new AppStateManager(RuntimeEnvironment.getApplication()).insertMajor(major);
        // The major is inserted before the main activity is built, so the shop page has it when it
        // loads.
        MainActivity a = ShelfTests.main();
        ShelfTests.shelf(a);
        TextView user = a.findViewById(R.id.setting_user_info);
        // The side menu's name label shows the logged-in account once it has been filled.
        ShelfTests.await(() -> "zhangsan".equals(user.getText().toString()));
        a.findViewById(R.id.setting_set).performClick();
        assertEquals(NewSettingAct.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // from the shop page and another tab, an intent naming the shelf and a book brings the shelf page back
        ShelfTests.fragment(a, BookShelfShopFragment.class).showShopPage();
        ShelfTests.await(() -> ShelfTests.fragment(a, BookListActivity.class) != null);
        a.onNavigate(4);
        // The extras are target_name 1 and an extra keyed "1" with value 1. The wait that follows
        // checks that the shop list is hidden and the shelf shown, not only the tab index.
        ShelfTests.controller.newIntent(new Intent(a, MainActivity.class).putExtra("target_name", 1).putExtra("1", 1));
        assertEquals(1, a.getCurrentTab());
        ShelfTests.await(() -> ShelfTests.fragment(a, BookListActivity.class).isHidden()
                && !ShelfTests.fragment(a, BookshelfActivity.class).isHidden());
    }

    @Test
    public void settingsItems() throws Exception {
        ShelfTests.login();
        // External storage is marked as mounted for the log upload and clear-data steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One line is logged so that 上传日志 has a log to send.
        LogHelper.enabled = true; // 上传日志 is offered in debug mode
        LogHelper.info("NewSettingAct", "设置");
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // A package with this name is installed so the log's send intent can be addressed to it.
        // The row loop checks that package.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        NewSettingAct s = Robolectric.buildActivity(NewSettingAct.class).setup().get();
        // Each row holds a view id name, the activity it must start (null for the log share), and
        // the expected "Url" extra (null where there is none).
        String[][] rows = {{"msg_rl", MsgActivity.class.getName(), null}, {"feedback_rl", FeedbackActivity.class.getName(), null},
                {"tv_ys", WebActivity.class.getName(), "http://member.ebook.example/agreement/privacy.html"},
                {"tv_qx", WebActivity.class.getName(), "http://member.ebook.example/agreement/permission.html"},
                {"tv_upload_log", null, null}};
        for (String[] row : rows) {
            // Ids are resolved by name. An unknown name gives 0, findViewById then returns null,
            // and the click throws a NullPointerException.
            s.findViewById(s.getResources().getIdentifier(row[0], "id", s.getPackageName())).performClick();
            Intent next = Shadows.shadowOf(s).getNextStartedActivity();
            // The log row is the only one whose intent is an ACTION_SEND to the installed package
            // instead of a named component.
            if (row[1] == null) {
                assertEquals(Intent.ACTION_SEND, next.getAction());
                assertEquals("com.tencent.mobileqq", next.getPackage());
            } else {
                assertEquals(row[1], next.getComponent().getClassName());
                assertEquals(row[2], next.getStringExtra("Url"));
            }
        }

        // 退出登录 asks first; 确定 logs out and closes the settings
        s.findViewById(R.id.login_state).performClick();
        ShelfTests.await(() -> s.getSupportFragmentManager().findFragmentByTag("cancelLoginDialog") != null);
        ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("cancelLoginDialog")).getView()
                .findViewById(R.id.dialog_confirm).performClick();
        // Confirming logs out and finishes the settings screen.
        assertFalse(PageExtra.isLoggedIn());
        assertTrue(s.isFinishing());

        // logged out: 注册 and 登录
        NewSettingAct out = Robolectric.buildActivity(NewSettingAct.class).setup().get();
        // A settings screen built after logout shows 登录 on the same row, and that row now starts
        // LoginActivity.
        assertEquals("登录", ((TextView) out.findViewById(R.id.login_state)).getText().toString());
        out.findViewById(R.id.register_account).performClick();
        assertEquals(RegisterActivity.class.getName(), Shadows.shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        out.findViewById(R.id.login_state).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(out).getNextStartedActivity().getComponent().getClassName());

        // 清除数据 asks first; 确定 removes the app's folder on the card and starts the app again
        File base = new File(Environment.getExternalStorageDirectory(), "med66ebook");
        new File(base, "book").mkdirs();
        out.findViewById(R.id.setting_clear).performClick();
        // The clear confirm is a plain Dialog with confirm_ok, not a DialogFragment.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        ShelfTests.await(() -> "清除数据成功,程序将自动重启，请稍候".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(base.exists());
        // The screen finishing and the restart to SplashActivity come after the toast.
        ShelfTests.await(() -> out.isFinishing());
        assertEquals(SplashActivity.class.getName(), Shadows.shadowOf(out).getNextStartedActivity().getComponent().getClassName());
    }
}
