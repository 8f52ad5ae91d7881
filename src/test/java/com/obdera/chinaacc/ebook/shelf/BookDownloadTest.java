/*
 * Covers book download from the shelf and download progress on recycled shelf rows. The first test
 * reports a connected Wi-Fi network and free space on external storage. It then pulls the shelf
 * until both books have download addresses, taps one, starts the queued download service by hand
 * and waits on the book's load state in ShelfDao. The stub's recorded range replies give the size
 * the book record must hold. The second test builds a BookshelfAdapter over four books, two per
 * row, and checks that progress for books no longer bound to a reused row leaves that row's bars
 * untouched.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.shelf.adapter.BookshelfAdapter;
import com.obdera.chinaacc.ebook.shelf.download.BookDownloadService;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.stub.ShelfEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** 下载: tapping a bought book queues it, the service fetches the zip in ranges and unzips it for the reader; its record holds the size served. */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {

    @Test
    public void downloadFromShelfUnzipsForTheReader() throws Exception {
        ShelfTests.login();
        android.app.Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set as the active one before the shelf is opened.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Registers block counts for the external storage path, so free-space queries on it see
        // room.
        ShadowStatFs.registerStats(sd, 100000, 100000, 100000);

        MainActivity a = ShelfTests.main();
        BookshelfActivity shelf = ShelfTests.shelf(a);
        ShelfDao dao = new ShelfDao(app);
        android.widget.ListView list = shelf.getView().findViewById(com.obdera.chinaacc.ebook.R.id.bookshelf_list);
        // The pull-down starts the shelf sync that fills the DAO.
        ShelfTests.pullDown(list, 400);
        // the shelf shows both books once their download addresses are saved
        ShelfTests.await(() -> dao.getBooks(ShelfTests.UID).size() == 2
                && dao.getBooks(ShelfTests.UID).get(0).getDownLoadBook() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        Book book = null;
        // DAO order is not relied on; the book is found by its id.
        for (Book b : dao.getBooks(ShelfTests.UID)) if ("1001".equals(b.getBookId())) book = b;

        // tap: not downloaded → queued, the download service is started
        shelf.onBookItemClick(book);
        Intent service;
        // Other services may be started first, so started intents are drained until the download
        // service's intent turns up; a null means it never started.
        do {
            service = Shadows.shadowOf(app).getNextStartedService();
            assertNotNull(service);
        } while (!BookDownloadService.class.getName().equals(service.getComponent().getClassName()));
        // Robolectric does not run started services on its own, so the service is built with that
        // intent and its start command is run.
        Robolectric.buildService(BookDownloadService.class, service).create().startCommand(0, 1);

        File page = new File(sd + "/" + AppUrls.getBuyBookDir() + "/1001");
        // Each poll searches the list by id, falling back to the first book, until 1001 reaches
        // load state 1.
        ShelfTests.await(() -> {
            Book b = dao.getBooks(ShelfTests.UID).get(0);
            for (Book x : dao.getBooks(ShelfTests.UID)) if ("1001".equals(x.getBookId())) b = x;
            return b.getDownLoadBook().getLoadState() == 1;
        });
        assertTrue(page.isDirectory());
        // the record holds the size of the file served ("bytes a-b/size")
        String range = ShelfEndpoints.zipRanges.get(0);
        // Takes the part after the slash in the first recorded range value, e.g. "bytes 0-99/2048"
        // gives 2048.
        long served = Long.parseLong(range.substring(range.indexOf('/') + 1));
        assertEquals(served, ShelfTests.book(dao, "1001").getDownLoadBook().getFileSize());
        assertEquals(served, ShelfTests.book(dao, "1001").getDownLoadBook().getDownLoadSize());
        // Either the htm folder exists or the book folder is at least not empty.
        assertTrue(new File(page, "htm").isDirectory() || page.list().length > 0);
        // the zip itself is removed after unzipping
        assertTrue(!new File(sd + "/" + AppUrls.getDownloadFileName() + "/1001.zip").exists());
    }

    @Test
    public void recycledRowTakesNoOtherBooksProgress() throws Exception {
        ShelfTests.login();
        MainActivity a = ShelfTests.main();
        BookshelfActivity shelf = ShelfTests.shelf(a);
        java.util.List<Book> books = new java.util.ArrayList<>();
        for (String id : new String[]{"1001", "1002", "1003", "1004"}) {
            Book b = new Book();
            b.setBookId(id);
            b.setBookUrl("http://img.med66.example/book/" + id + ".jpg");
            books.add(b);
        }
        BookshelfAdapter adapter = new BookshelfAdapter(a, books, shelf);
        // Row 0 is first bound to books 1001 and 1002.
        View row = adapter.getView(0, null, null);
        // scrolled down: the row of 1001 and 1002 comes back for 1003 and 1004, then 1001 and 1002 progress
        adapter.getView(1, row, null);
        // Both updates name books no longer bound to this row, so both bars must stay at 0.
        adapter.updateProgress("1001", 50);
        adapter.updateProgress("1002", 50);
        assertEquals(0, ((ProgressBar) row.findViewById(R.id.book_pro_1)).getProgress());
        assertEquals(0, ((ProgressBar) row.findViewById(R.id.book_pro_2)).getProgress());
    }
}
