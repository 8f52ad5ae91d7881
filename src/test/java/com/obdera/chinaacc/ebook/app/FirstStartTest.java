/*
 * Three tests of the first start. The first walks through splash, privacy consent, guide, choice
 * of a major and recommended books in order, opening each screen from the intent the screen before
 * it started, and it checks the preferences and the shelf along the way. The second calls
 * LeadMajorRequest's parse on an error reply on its own thread and requires it to end within five
 * seconds. The third checks that a book arriving in a new list counts as selected.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.android.volley.NetworkResponse;
import com.obdera.chinaacc.ebook.app.adapter.HotRecommendBookAdapter;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.request.LeadMajorRequest;
import com.obdera.chinaacc.ebook.app.ui.AllowPrivacyPrivilegesActivity;
import com.obdera.chinaacc.ebook.app.ui.GuideActivity;
import com.obdera.chinaacc.ebook.app.ui.HotRecommendBookAct;
import com.obdera.chinaacc.ebook.app.ui.LeadMajorActivity;
import com.obdera.chinaacc.ebook.app.ui.SplashActivity;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * First start without an account: the majors are fetched and saved, privacy consent, the guide, the
 * choice of a major, its recommended books onto the shelf, then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartLeadsThroughGuideMajorAndRecommendedBooks() throws Exception {
        StubServer.start();
        // The user is logged out, so the splash goes the way of a start without an account.
        PageExtra.setLoggedIn(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // majors saved, then the privacy page (for a result)
        Intent privacy = AppTests.awaitNext(splash);
        assertEquals(AllowPrivacyPrivilegesActivity.class.getName(), privacy.getComponent().getClassName());
        AllowPrivacyPrivilegesActivity consent = AppTests.open(privacy);
        consent.findViewById(R.id.privacy_privileges_allow).performClick();
        assertTrue(AppPreferences.getInstance().isPrivacyAllowed());
        // The consent screen sets result code 2. Because it was built on its own, the test passes
        // that code back to the splash by hand before the splash can go on.
        assertEquals(2, Shadows.shadowOf(consent).getResultCode());
        Shadows.shadowOf(splash).receiveResult(privacy, 2, null);

        // first launch of this version: the guide; its last page leads to the choice of a major
        Intent guideIntent = AppTests.awaitNext(splash);
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        GuideActivity guide = AppTests.open(guideIntent);
        guide.findViewById(R.id.btn_guide_start).performClick();
        LeadMajorActivity lead = AppTests.open(AppTests.awaitNext(guide));

        // the majors from the local table, two to a row; pick the first (执业医师, id 11)
        ListView majors = (ListView) lead.findViewById(R.id.listview_select_coache);
        // The adapter is set asynchronously, so the test waits for it before building a row.
        AppTests.await(() -> majors.getAdapter() != null);
        // Row 0 is built from the adapter and its layout0 cell is clicked; the chosen major id is
        // then read back from the preferences.
        majors.getAdapter().getView(0, null, majors).findViewById(R.id.layout0).performClick();
        assertEquals("11", AppPreferences.getInstance().getLeadMajorId());

        // the recommended books of that major, all checked; they go onto the shelf
        HotRecommendBookAct hot = AppTests.open(AppTests.awaitNext(lead));
        ListView books = (ListView) hot.findViewById(R.id.lv_hot_recommend_book);
        // Waits until the list holds at least one book before confirming.
        AppTests.await(() -> books.getAdapter() != null && books.getAdapter().getCount() > 0);
        hot.findViewById(R.id.btn_hot_recommend_ok).performClick();
        Intent main = AppTests.awaitNext(hot);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // After the confirm, the shelf query must return at least one book.
        assertFalse(new ShelfDao(hot).getShelfBooks("").isEmpty());
    }

    @Test
    public void majorReplyWithoutResEnds() throws Exception {
        // an error reply of the majors server: the parse ends instead of spinning at the document's end
        Method parse = LeadMajorRequest.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
        parse.setAccessible(true);
        NetworkResponse reply = new NetworkResponse("<root><code>-1</code><msg>系统繁忙</msg></root>".getBytes("UTF-8"));
        // The parse runs on a daemon thread. If it never returns, it cannot block the test past
        // the five-second join or keep the JVM alive.
        Thread parsing = new Thread(() -> {
            try {
                parse.invoke(new LeadMajorRequest("http://x", null, null), reply);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        parsing.setDaemon(true);
        parsing.start();
        parsing.join(5000);
        assertFalse(parsing.isAlive());
    }

    @Test
    public void recommendedBooksSetLaterStartSelected() throws Exception {
        StubServer.start();
        HotRecommendBookAct hot = Robolectric.buildActivity(HotRecommendBookAct.class).setup().get();
        Book first = new Book();
        first.setBookId("b1");
        Book added = new Book();
        added.setBookId("b2");
        // The adapter starts with one book, and setBooks then replaces the list with two.
        HotRecommendBookAdapter adapter = new HotRecommendBookAdapter(hot, Arrays.asList(first));
        // a new list: the added book is shown checked, so it is among the selected books too
        adapter.setBooks(Arrays.asList(first, added));
        assertTrue(adapter.getSelectedBooks().contains(added));
    }
}
