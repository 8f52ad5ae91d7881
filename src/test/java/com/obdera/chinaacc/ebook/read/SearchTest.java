/*
 * Drives the in-book search end to end under Robolectric. An owner is logged in and the book
 * downloaded through ReadTests, then the reader opens the search screen for a result. The search
 * lists its hits, and a tapped hit is handed back to the same reader as a new intent. The reader
 * must then load page 2 into its page cache before the chapter title and page content are checked.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.ui.SearchActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** 书内搜索：列出命中处，点一处回到阅读页的那一页。 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchListsHitsAndJumpsToOne() throws Exception {
        ReadTests.loginOwner();
        ReadTests.download();
        ReadActivity a = ReadTests.open(true);
        a.findViewById(R.id.read_search).performClick();
        // The search screen is started for a result, so its intent is taken from the shadow's
        // started-for-result queue and the search screen is built with that exact intent.
        Intent i = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        ((EditText) s.findViewById(R.id.search_input)).setText("瓣膜");
        s.findViewById(R.id.search_btn).performClick();
        ListView list = (ListView) s.findViewById(R.id.search_list);
        // Hits arrive asynchronously, so the list is polled until it holds exactly two rows before
        // item 1 is read.
        ReadTests.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("第一节 心脏的泵血"));

        // Position and id 1 pick the second hit, the one whose text starts with the section title
        // checked above.
        list.performItemClick(null, 1, 1);
        Intent back = Shadows.shadowOf(s).getNextStartedActivity();
        assertEquals("search", back.getStringExtra("from"));
        // The returned intent goes to the existing reader through onNewIntent, so no second reader
        // is created.
        new Instrumentation().callActivityOnNewIntent(a, back);
        // State 1 on the page cache for index 2 is the signal waited on before the chapter name
        // and page content are read.
        ReadTests.await(() -> ReadPageCache.getInstance(2).state == 1);
        assertEquals(2, ReadView.getHtmlIndex());
        assertEquals("第一节 心脏的泵血", ((TextView) a.findViewById(R.id.chapter_name)).getText().toString());
        assertTrue(ReadPageCache.getInstance(2).getContent().contains("瓣膜只朝一个方向开放"));
    }
}
