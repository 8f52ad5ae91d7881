/*
 * Tests the catalog screen the reader starts for a result. openCatalog taps the bottom edge of the
 * reader to bring up its menu and presses the catalog button. catalog builds CatalogActivity2 from
 * the captured intent and waits until its five rows show. The reader's result handling is driven
 * by hand with receiveResult, once cancelled and once with the chosen section's pageIndex. A
 * locked section starts ReadBuyActivity and the exam tab starts ExamExerciseAct.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.read.ui.CatalogActivity2;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** 目录：从阅读页的菜单打开，点一节跳到那里，未购买的一节要求购买。 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @Test
    public void entryJumpsTheReaderAndALockedOneAsksToBuy() throws Exception {
        StubServer.start();
        // large type: a section has several pages
        AppPreferences.getInstance().setReadTextSize(40);
        AppPreferences.getInstance().setLineSpacing(120);
        ReadActivity a = ReadTests.open(false);
        ReadView view = (ReadView) a.findViewById(R.id.read);
        // left without choosing: the reader keeps its page
        ShadowActivity.IntentForResult toCatalog = openCatalog(a, view);
        catalog(toCatalog).onBackPressed();
        // A cancelled result with no data must leave the reader's current page in place.
        shadowOf(a).receiveResult(toCatalog.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ReadPageCache.getInstance(2).getPage(a) != null);

        toCatalog = openCatalog(a, view);
        assertEquals(CatalogActivity2.class.getName(), toCatalog.intent.getComponent().getClassName());
        CatalogActivity2 c = catalog(toCatalog);
        ExpandableListView list = (ExpandableListView) c.findViewById(R.id.catalog_list);
        // groups: 第一章, 第一节 细胞, 第二节 组织 (free), 第二章, 第一节 心脏的泵血 (bought only)
        list.performItemClick(null, 4, 4);
        Intent buy = shadowOf(c).getNextStartedActivity();
        assertEquals(ReadBuyActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(ReadTests.BOOK, buy.getStringExtra("bookid"));
        // back from the buy prompt without buying, the same entry asks again
        list.performItemClick(null, 4, 4);
        assertEquals(ReadBuyActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());

        // the exam tab: a section's questions open the exercise screen
        c.findViewById(R.id.tv_exam).performClick();
        ((ListView) c.findViewById(R.id.catalog_exam_list)).performItemClick(null, 0, 0);
        Intent exam = shadowOf(c).getNextStartedActivity();
        assertEquals(ExamExerciseAct.class.getName(), exam.getComponent().getClassName());
        assertEquals("c1", exam.getStringExtra("chapterID"));
        // Switching back to the catalog tab makes the list positions below refer to catalog rows
        // again.
        c.findViewById(R.id.tv_catalog).performClick();

        // Position 2 is 第二节 组织, a free section: choosing it finishes with RESULT_OK and pageIndex
        // 1, which the reader later turns into html index 1, page 0.
        list.performItemClick(null, 2, 2);
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(1, shadowOf(c).getResultIntent().getIntExtra("pageIndex", -1));

        // back in the reader: the first page of that section
        shadowOf(a).receiveResult(toCatalog.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        TextView name = (TextView) a.findViewById(R.id.chapter_name);
        // The reader reloads after the result, so it waits for both the new chapter title and the
        // reader view being visible again.
        ReadTests.await(() -> name.getText().toString().equals("第二节 组织") && view.getVisibility() == View.VISIBLE);
        assertEquals(1, ReadView.getHtmlIndex());
        assertEquals(0, ReadView.getPageIndex());
        // The section really has more than one page at this text size, so page 0 means its first
        // page and not its only one.
        assertTrue(BookCatalogLoader.getInstance().getChapters().get(1).getPages(a).size() > 1);
    }

    @Test
    public void catalogInASubfolderOfTheBookIsReadFromThere() throws Exception {
        // The helper returns the catalog's location; building the catalog screen must not leave a
        // fetched copy there.
        File catalog = ReadTests.downloadWithCatalogInASubfolder();
        ReadActivity a = ReadTests.open(true);
        catalog(openCatalog(a, (ReadView) a.findViewById(R.id.read)));
        // the catalog screen lists it from where it lies, it does not fetch it from the server again
        assertFalse(catalog.exists());
    }

    private static ShadowActivity.IntentForResult openCatalog(ReadActivity a, ReadView view) {
        // A tap two pixels above the reader's bottom edge shows its menu, where read_catalog
        // starts the catalog for a result. The captured intent is returned so the test can build
        // the catalog and later deliver its result.
        ReadTests.tap(view, view.getWidth() / 2f, view.getHeight() - 2);
        a.findViewById(R.id.read_catalog).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The catalog screen the reader started, once its list is shown. */
    private static CatalogActivity2 catalog(ShadowActivity.IntentForResult i) throws InterruptedException {
        CatalogActivity2 c = Robolectric.buildActivity(CatalogActivity2.class, i.intent).setup().get();
        ExpandableListView list = (ExpandableListView) c.findViewById(R.id.catalog_list);
        // Five rows are the two chapters and their three sections, so waiting for them means the
        // catalog has finished loading.
        ReadTests.await(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 5);
        return c;
    }
}
