/*
 * Tests the errata flow on the shelf. errataDialog logs in and syncs the shelf, sets an earlier
 * book time for 1001, has the stub push errata for it and syncs again. It then taps the errata
 * mark on whichever side of the row shows it, leaving the errata dialog open with one entry. One
 * test updates from that dialog, waits for the corrected page and a pending update record, then
 * syncs so the server acknowledges and the record is cleared. The other breaks the network with a
 * bad proxy port and checks that the loading dialog closes.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.util.ReadUtils;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.stub.ShelfEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** 勘误: the server's push marks a book; its mark shows the errata; "立即更新" fetches the key and the corrected pages, then acks. */
@RunWith(RobolectricTestRunner.class)
public class ErratumTest {

    @Test
    public void updateErrataOfADownloadedBook() throws Exception {
        // Returns with the errata dialog as the latest dialog, which is fetched next.
        BookshelfActivity shelf = errataDialog();
        ShelfDao dao = new ShelfDao(RuntimeEnvironment.getApplication());
        Dialog erratum = ShadowDialog.getLatestDialog();
        erratum.findViewById(R.id.erratum_success_update).performClick();

        // the corrected page replaces the book's own page (catalog: htm/c01.html)
        File page = new File(ReadActivity.BUY_BOOK_PATH + "/1001/htm/c01.html");
        // Both the written page and the pending update record in the DAO are awaited before the
        // sync that reports them.
        ShelfTests.await(() -> page.length() > 0 && dao.getErratumUpdates(ShelfTests.UID).containsKey("1001"));
        // as the reader reads it: the whole page, but for the corrected sentence
        String html = ReadUtils.readHtml(page.getPath(), true);
        // One check finds text from the book's page, the other the corrected sentence.
        assertTrue(html.contains("细胞核里保存着遗传信息") && html.contains("细胞膜由磷脂双分子层构成，控制物质进出"));
        // the next shelf sync tells the server, which acknowledges the book
        shelf.syncBookshelf();
        // The pending list empties only once the stub has recorded the acknowledgement.
        ShelfTests.await(() -> ShelfEndpoints.acked.containsKey("1001") && dao.getErratumUpdates(ShelfTests.UID).isEmpty());
        Book updated = null;
        for (Book b : dao.getBooks(ShelfTests.UID)) if ("1001".equals(b.getBookId())) updated = b;
        assertEquals(0, updated.getIsErratum());
        // String comparison works because the times are written year first, then month, then day.
        assertTrue(updated.getErratumTime().compareTo("2024-03-01") > 0);
        assertNotNull(ShelfEndpoints.acked.get("1001"));
    }

    @Test
    public void errataKeyUnreachable() throws Exception {
        errataDialog();
        System.setProperty("http.proxyPort", "1"); // the network is gone when 立即更新 asks for the key
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.erratum_success_update).performClick();
            // The latest dialog is now the loading dialog opened by the click, not the errata
            // dialog.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            ShelfTests.await(() -> !loading.isShowing()); // the shelf is not left blocked
        } finally {
            // Runs whether or not the asserts pass, so later tests find the stub server started
            // again.
            StubServer.start();
        }
    }

    /** 1001 downloaded in January, its errata pushed: its mark opens the errata dialog. */
    static BookshelfActivity errataDialog() throws Exception {
        ShelfTests.login();
        MainActivity a = ShelfTests.main();
        BookshelfActivity shelf = ShelfTests.shelf(a);
        ShelfDao dao = new ShelfDao(RuntimeEnvironment.getApplication());
        // pullShelf returns the list; the DAO wait below makes sure both books were synced.
        ListView list = ShelfTests.pullShelf(shelf);
        ShelfTests.await(() -> dao.getBooks(ShelfTests.UID).size() == 2);
        // the book was downloaded in January; the server pushes its errata to the book's tag
        new File(ReadActivity.BUY_BOOK_PATH + "/1001/htm").mkdirs();
        dao.updateBookTime("1001", "2024-01-10");
        // The push must be accepted by the stub before the looper runs and the shelf syncs.
        assertTrue(ShelfEndpoints.pushErrata("1001"));
        // Runs the main looper's pending work before the sync starts.
        ShadowLooper.idleMainLooper();
        shelf.syncBookshelf();
        View[] mark = new View[1];
        // The mark may be on either book of row 1; the assignment inside the condition keeps
        // whichever one is shown.
        ShelfTests.await(() -> list.getChildCount() > 1
                && ((mark[0] = list.getChildAt(1).findViewById(R.id.book_erratum_1)).isShown()
                || (mark[0] = list.getChildAt(1).findViewById(R.id.book_erratum_2)).isShown()));
        mark[0].performClick();
        // Waits until the dialog exists, has its list, and that list holds one erratum.
        ShelfTests.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.erratum_list) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.erratum_list)).getCount() == 1);
        return shelf;
    }
}
