/*
 * Drives a full download of a book whose saved download is of the video type, which also fetches
 * its recording file. On Wi-Fi with room on external storage, a shelf tap starts the download
 * service. The stub server's ZIP_RATE throttle holds the transfer, so the progress notification
 * can be checked and its content intent fired. The throttle is then lifted, and an open
 * transaction on the download database holds both parts at 90% so that state can be seen. The test
 * ends by checking the unpacked book folder, the recording's bytes, the notification's removal,
 * and that both parts' progress rows are gone.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.SplashActivity;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.download.task.DownloadDbHelper;
import com.obdera.download.task.DownloadTempDao;
import com.obdera.stub.ShelfEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

/** 录屏: a "video" book downloads its recording file beside the book; the progress notification names the book, opens the app and goes when done. */
@RunWith(RobolectricTestRunner.class)
public class VideoBookDownloadTest {

    @Test
    public void videoBookAlsoDownloadsItsRecording() throws Exception {
        ShelfTests.login();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is active, so the tap downloads at once without the mobile-data prompt seen in
        // TapStatesTest.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Registers block counts for the external storage path, so any free-space check there
        // reads these values.
        ShadowStatFs.registerStats(sd, 100000, 100000, 100000);
        BookshelfActivity shelf = ShelfTests.shelf(ShelfTests.main());
        ShelfDao dao = new ShelfDao(app);
        android.widget.ListView list = shelf.getView().findViewById(R.id.bookshelf_list);
        ShelfTests.pullDown(list, 400);
        // 1002 has a recording file (stubs/data/shelf/record): its saved download is a video book
        ShelfTests.await(() -> ShelfTests.book(dao, "1002") != null && ShelfTests.book(dao, "1002").getDownLoadBook() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        DownLoadBook download = ShelfTests.book(dao, "1002").getDownLoadBook();
        // The synced download record carries the video type, which is why a second file, the
        // recording, is expected.
        assertEquals(DownLoadBook.TYPE_VIDEO, download.getType());

        // a line so slow that nothing arrives until it is restored, so the progress notification can be seen
        StubServer server = StubServer.start();
        // ZIP_RATE lives in the server's shared state map; putting 1 there throttles transfers,
        // and removing the key below lifts the throttle.
        server.state.put(ShelfEndpoints.ZIP_RATE, 1);
        shelf.onBookItemClick(ShelfTests.book(dao, "1002"));
        // Delegates to PauseResumeTest's helper with the application.
        PauseResumeTest.startedService(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShelfTests.await(() -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty());
        List<Notification> shown = Shadows.shadowOf(nm).getAllNotifications();
        String name = ShelfTests.book(dao, "1002").getBookName();
        // The notification text is the book name, a space, then the progress; the later wait
        // matches its " 90%" ending.
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(name + " "));

        // tapping the notification opens the app at its start screen
        shown.get(0).contentIntent.send();
        assertEquals(SplashActivity.class.getName(),
                Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the line comes back and both files arrive together; the download database is busy a moment, so
        // each part reports its full size (90%) before either goes on to unzip
        SQLiteDatabase busy = DownloadDbHelper.getInstance(app).getWritableDatabase();
        // Expected sizes: the book from its download record, and the recording from the stub's
        // data file on disk.
        long[] sizes = { download.getFileSize(), new File(StubServer.DATA, "shelf/record/1002.mp4").length() };
        server.state.remove(ShelfEndpoints.ZIP_RATE);
        // Loops until every thread of both parts has recorded its final bytes, or a part's rows
        // are already gone. It fails after 60 s of real time and sleeps 1 ms between checks.
        for (long end = System.currentTimeMillis() + 60000; !saved(app, DownLoadBook.TYPE_VIDEO, sizes[0])
                || !saved(app, DownLoadBook.TYPE_RECORD, sizes[1]); Thread.sleep(1)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // The open transaction holds the database lock, so neither part can record its finish. The
        // notification therefore stays at 90%.
        busy.beginTransaction();
        ShelfTests.await(() -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty() && Shadows.shadowOf(nm)
                .getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" 90%"));
        // endTransaction without setTransactionSuccessful rolls back the empty transaction and
        // releases the lock, letting both parts go on to completion.
        busy.endTransaction();

        // both files: the book unzipped for the reader, the recording kept in the download folder
        ShelfTests.await(() -> ShelfTests.book(dao, "1002").getDownLoadBook().getLoadState() == 1);
        assertTrue(new File(ReadActivity.BUY_BOOK_PATH, "1002/htm").isDirectory());
        // The recording is kept under external storage in the folder named by
        // AppUrls.getDownloadFileName(), and compared byte for byte with what the stub served.
        File record = new File(sd + "/" + AppUrls.getDownloadFileName(), "1002.mp4");
        byte[] served = Files.readAllBytes(new File(StubServer.DATA, "shelf/record/1002.mp4").toPath());
        assertArrayEquals(served, Files.readAllBytes(record.toPath()));
        ShelfTests.await(() -> Shadows.shadowOf(nm).getAllNotifications().isEmpty());
        // and stays gone: no unzip timer goes on posting progress (it ticks every 2 s)
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            assertTrue(Shadows.shadowOf(nm).getAllNotifications().isEmpty());
        }
        // neither part keeps progress rows to resume from
        for (String part : new String[] { DownLoadBook.TYPE_VIDEO, DownLoadBook.TYPE_RECORD }) {
            // Progress rows are keyed "book_1002_" plus the part's type; after completion both
            // lists must be empty.
            assertTrue(part, new DownloadTempDao(app).queryThreadProgress("book_1002_" + part).isEmpty());
        }
    }

    /** Whether every download thread of a part has saved its last bytes (or the part is done, its rows gone). */
    static boolean saved(Application app, String part, long size) {
        // Sums every thread's saved byte count for the part. For example, threads at 600 and 400
        // bytes of a 1000-byte file return true, and so do empty rows, since a completed part's
        // rows are deleted.
        Collection<Long> rows = new DownloadTempDao(app).queryThreadProgress("book_1002_" + part).values();
        return rows.isEmpty() || rows.stream().mapToLong(Long::longValue).sum() == size;
    }
}
