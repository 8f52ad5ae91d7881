/*
 * Shared setup for the reader tests: logs in the owner of book 1001, writes the book's zip from
 * StubServer to storage, and opens ReadActivity from a shelf-like intent, waiting until the first
 * page is ready. await is the common polling loop, and each open destroys the previous reader if
 * it has finished, since the controller is kept in a static field. Tests call loginOwner and
 * download before open(true); trial tests call only StubServer.start and open(false).
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.stub.ShopEndpoints;
import com.obdera.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** What the reader tests share: the sample book 1001 from the stub server, a user who owns it. */
final class ReadTests {

    static final String BOOK = "1001";

    static final String UID = "1000001";

    /**
     * The controller of the last opened reader, kept so the next open can destroy it.
     */
    private static ActivityController<ReadActivity> last;

    /**
     * Each round idles the main looper and sleeps 10 ms, up to 1000 rounds; a condition already
     * true returns at once without idling, and one still false after the last round fails with
     * "timed out".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A finger tap on the page at (x, y). */
    static void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Logs the user in (as LoginActivity does) and gives them the book, bought in the shop. */
    static void loginOwner() throws Exception {
        StubServer.start();
        // The account fields are set directly, as LoginActivity does, so the app treats the user
        // as logged in.
        PageExtra.setAccountId(UID);
        PageExtra.setAccountName("sid-" + UID);
        PageExtra.setLoggedIn(true);
        // The book is recorded as bought for the user on the shop side and also saved to the local
        // shelf with a validity range.
        ShopEndpoints.bought(UID).add(BOOK);
        new ShelfDao(RuntimeEnvironment.getApplication()).saveShelfBook(1, UID, BOOK, "2024-01-01", "2099-01-01");
    }

    /** Unzips the book's download into the bought books' folder, as the download service does. */
    static void download() throws Exception {
        // The target is the bought-books folder under external storage; entry names from the zip
        // become paths under it.
        File root = new File(Environment.getExternalStorageDirectory(), AppUrls.getBuyBookDir());
        try (InputStream in = new URL("http://member.ebook.example/ebook/" + BOOK + ".zip").openStream();
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File f = new File(root, e.getName());
                // Parent folders are created for each entry before its bytes are copied in 8 KB
                // chunks.
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        }
    }

    /** The owner's book downloaded, its catalog moved into the folder's first subfolder (another follows); gives its old place. */
    static File downloadWithCatalogInASubfolder() throws Exception {
        loginOwner();
        download();
        File book = new File(Environment.getExternalStorageDirectory(), AppUrls.getBuyBookDir() + "/" + BOOK);
        File catalog = new File(book, "catalog.xml");
        File first = null;
        // The first directory in the listing order becomes the catalog's new folder.
        for (File f : book.listFiles()) {
            if (first == null && f.isDirectory()) first = f;
        }
        // The catalog's old file is returned so a test can check the reader when the file is
        // missing from that place.
        assertTrue(catalog.renameTo(new File(first, "catalog.xml")));
        return catalog;
    }

    /** Opens the book from the shelf and waits for the first page. */
    static ReadActivity open(boolean isBuy) throws Exception {
        // a reader left before is destroyed first, as the system does with a finished activity
        if (last != null && last.get().isFinishing()) {
            last.pause().stop().destroy();
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                .putExtra("bookId", BOOK).putExtra("isBuy", isBuy).putExtra("bookName", "临床执业医师精讲");
        ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, i).setup();
        last = c;
        final ReadActivity a = c.get();
        // The reader counts as ready when page cache instance 2 reports state 1 and the ReadView
        // is visible.
        await(() -> ReadPageCache.getInstance(2).state == 1
                && a.findViewById(com.obdera.chinaacc.ebook.R.id.read).getVisibility() == View.VISIBLE);
        // the storage permission request of onCreate
        while (Shadows.shadowOf(a).getNextStartedActivity() != null) ;
        return a;
    }
}
