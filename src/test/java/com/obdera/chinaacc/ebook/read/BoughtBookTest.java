/*
 * Tests a bought book read from its downloaded, encrypted chapters, using ReadTests to log in as
 * the owner, download the book and open the reader. The first test goes through the ad layer on
 * first open, paging into the third chapter and bookmarking a page. It then leaves with Back and
 * reopens to check that the position and bookmark were kept and the ad is not shown again. The
 * second test checks that a catalog stored in a subfolder of the book is read where it lies.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * 已购图书：下载的加密章节解密阅读，首次打开有广告层，书签和阅读位置在下次打开时还在。
 */
@RunWith(RobolectricTestRunner.class)
public class BoughtBookTest {

    @Test
    public void downloadedBookOpensWithAdKeepsBookmarkAndPosition() throws Exception {
        ReadTests.loginOwner();
        ReadTests.download();
        ReadActivity a = ReadTests.open(true);
        // first open: the catalog's ad page covers the reader, a tap removes it
        assertTrue(((android.view.ViewGroup) a.findViewById(R.id.root_view)).findViewById(R.id.redwebview) != null);
        ((android.view.ViewGroup) a.findViewById(R.id.redwebview).getParent()).performClick();
        // The first chapter's text in the page cache shows the encrypted chapter was decrypted and
        // laid out.
        assertTrue(ReadPageCache.getInstance(2).getContent().contains("细胞是构成人体的最小单位"));

        // the third chapter is bought: read into it, bookmark the page
        ReadView view = (ReadView) a.findViewById(R.id.read);
        // Pages are turned until the html index reaches 2, the third chapter, waiting after each
        // turn for the cache state to return to 1; the loop stops after 100 turns at most.
        for (int i = 0; i < 100 && ReadView.getHtmlIndex() < 2; i++) {
            view.turnNextPage();
            ReadTests.await(() -> ReadPageCache.getInstance(2).state == 1);
        }
        assertEquals("第一节 心脏的泵血", ((TextView) a.findViewById(R.id.chapter_name)).getText().toString());
        a.findViewById(R.id.read_mark).performClick();
        assertTrue(view.isBookmarked());
        // Back goes through onKeyDown as a real key press would, and the second open expects the
        // position and bookmark to have been kept by it.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // opened again: same chapter, still bookmarked, no ad
        ReadActivity again = ReadTests.open(true);
        assertEquals(2, ReadView.getHtmlIndex());
        assertTrue(((ReadView) again.findViewById(R.id.read)).isBookmarked());
        assertFalse(again.findViewById(R.id.redwebview) != null);
    }

    /**
     * The helper returns the catalog's location; reopening the reader must not leave a fetched
     * copy there.
     */
    @Test
    public void catalogInASubfolderOfTheBookIsReadFromThere() throws Exception {
        File catalog = ReadTests.downloadWithCatalogInASubfolder();
        ReadActivity a = ReadTests.open(true);
        assertEquals("第一节 细胞", ((TextView) a.findViewById(R.id.chapter_name)).getText().toString());
        // read where it lies, not fetched from the server again
        assertFalse(catalog.exists());
    }
}
