/*
 * A Robolectric test of pausing and resuming a book download from the shelf against a stub server.
 * It sets up a connected Wi-Fi network and storage stats, pulls the shelf and throttles the zip
 * endpoint. It then starts BookDownloadService by hand from the intent the shelf queued and reads
 * each connection's stored byte count from DownloadTempDao. After the resume, the byte ranges the
 * stub records are summed and must equal exactly the bytes still missing. The helpers stored and
 * startedService are fixed to book 1001 and the book download type.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.download.BookDownloadService;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shopping.book.DownLoadBook;
import com.obdera.download.task.DownloadTempDao;
import com.obdera.stub.ShelfEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** 暂停/继续: a download paused from the shelf keeps its parts; tapping again fetches only the rest. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {

    @Test
    public void pauseThenResumeFromStoredSizes() throws Exception {
        ShelfTests.login();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network and storage stats are registered before the first tap, so the
        // shelf finds a network and free space when it queues the download.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getAbsolutePath(), 100000, 100000, 100000);
        BookshelfActivity shelf = ShelfTests.shelf(ShelfTests.main());
        ShelfDao dao = new ShelfDao(app);
        android.widget.ListView list = shelf.getView().findViewById(R.id.bookshelf_list);
        ShelfTests.pullDown(list, 400);
        // The wait needs book 1001's download record, and the adapter count minus header and
        // footer views must be the two books.
        ShelfTests.await(() -> ShelfTests.book(dao, "1001") != null && ShelfTests.book(dao, "1001").getDownLoadBook() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        // a slow line: the first quarter of the zip comes after ~1.5 s, the whole after ~6 s
        StubServer server = StubServer.start();
        // ZIP_RATE 500 slows the stub's zip responses, so the pause lands while only part of the
        // file is stored.
        server.state.put(ShelfEndpoints.ZIP_RATE, 500);
        shelf.onBookItemClick(ShelfTests.book(dao, "1001"));
        // The service does not run by itself here. The helper builds it from the started intent
        // and calls startCommand.
        ServiceController<BookDownloadService> first = startedService(app);
        // At least one byte must be stored so there is partial progress for the pause to keep.
        ShelfTests.await(() -> stored(app) > 0);

        // tapping the downloading book pauses it (cmd 4); the rest of the line may then go at once
        shelf.onBookItemClick(ShelfTests.book(dao, "1001"));
        // Idling the looper delivers the pause before the throttle is lifted.
        ShadowLooper.idleMainLooper();
        server.state.remove(ShelfEndpoints.ZIP_RATE);
        // The paused service stops itself. It is then destroyed by hand because the test's
        // controller owns it.
        ShelfTests.await(() -> Shadows.shadowOf(first.get()).isStoppedBySelf());
        first.destroy();
        // Load state 4 is the paused state checked after the second tap.
        assertEquals(4, ShelfTests.book(dao, "1001").getDownLoadBook().getLoadState());
        long stored = stored(app);
        assertTrue(stored > 0);
        // The count of ranges recorded so far is kept, so that only requests made after the resume
        // are summed.
        int before = ShelfEndpoints.zipRanges.size();

        // tapping the paused book resumes it: only the missing bytes are asked for
        shelf.onBookItemClick(ShelfTests.book(dao, "1001"));
        ServiceController<BookDownloadService> second = startedService(app);
        ShelfTests.await(() -> ShelfTests.book(dao, "1001").getDownLoadBook().getLoadState() == 1);
        long asked = 0, size = 0;
        for (String r : ShelfEndpoints.zipRanges.subList(before, ShelfEndpoints.zipRanges.size())) {
            // Each entry has the form "bytes a-b/size". Splitting on space, hyphen and slash gives
            // p[1]=a, p[2]=b and p[3]=size. For example, "bytes 300-999/1000" adds 999-300+1 =
            // 700.
            String[] p = r.split("[ /-]"); // bytes a-b/size
            // Every request made after the resume must start past byte 0, so no connection starts
            // over from the beginning.
            assertTrue(r, Long.parseLong(p[1]) > 0);
            asked += Long.parseLong(p[2]) - Long.parseLong(p[1]) + 1;
            size = Long.parseLong(p[3]);
        }
        assertTrue(stored < size);
        // The bytes asked for must exactly fill the gap. With a size of 1000 and 300 stored, the
        // ranges must add up to 700.
        assertEquals(size - stored, asked);
        // The finished zip has been unpacked into the book's htm folder.
        assertTrue(new File(ReadActivity.BUY_BOOK_PATH, "1001/htm").isDirectory());
        ShelfTests.await(() -> Shadows.shadowOf(second.get()).isStoppedBySelf());
        // Once the download finishes, no progress remains stored for the task, so the sum is 0.
        assertEquals(0, stored(app));
    }

    /** The bytes each of the task's connections has stored for the book (download_temp). */
    static long stored(Application app) {
        long sum = 0;
        // The task key joins "book_1001_" with DownLoadBook.TYPE_BOOK, and the per-connection byte
        // counts are added up. An empty map gives 0.
        for (long p : new DownloadTempDao(app).queryThreadProgress("book_1001_" + DownLoadBook.TYPE_BOOK).values()) sum += p;
        return sum;
    }

    static ServiceController<BookDownloadService> startedService(Application app) {
        Intent i;
        // Other started services are skipped until the download service's intent is found. If none
        // is queued, i becomes null and the loop condition throws a NullPointerException.
        do {
            i = Shadows.shadowOf(app).getNextStartedService();
        } while (!BookDownloadService.class.getName().equals(i.getComponent().getClassName()));
        // The command is delivered with flags 0 and start id 1.
        return Robolectric.buildService(BookDownloadService.class, i).create().startCommand(0, 1);
    }
}
