/*
 * Walks the exam tab of MainActivity from its book list to a book's chapters, then to its mistake
 * and favourite lists. It also covers a mistake's server history, deleting that mistake, and Back
 * one level at a time. Other tests cover practising favourites, the owned-book list, emptying on
 * logout, the shelf's mistake-cleanup tip, and QuestionDeleter with an empty book id. The helpers
 * seed one mistake, find the visible fragment of a type through nested fragment managers, and send
 * a Back key.
 */
package com.obdera.chinaacc.ebook.exam;

import static com.obdera.chinaacc.ebook.exam.ExamExerciseTest.UID;
import static com.obdera.chinaacc.ebook.exam.ExamExerciseTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.faq.ExamDbHelper;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.sync.QuestionDeleter;
import com.obdera.chinaacc.ebook.exam.ui.ExamAllBookFrag;
import com.obdera.chinaacc.ebook.exam.ui.ExamBookDetailFrag;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.ExamQuesDetailFrag;
import com.obdera.chinaacc.ebook.exam.ui.dialog.CleanDrawbackFrag;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shelf.ShelfTests;
import com.obdera.stub.ExamFaqEndpoints;
import com.obdera.stub.ShopEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * The exam tab of the main screen, opened from the side menu: the user's books with questions → one
 * book's chapters and sections → its mistakes (a mistake's wrong-answer history; deleting one on the
 * server and locally); Back returns a level at a time. The shelf's daily mistake-cleanup tip.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamTabTest {

    /**
     * Logs in and stores one mistake, question 5005 of book 1001, chapter c2, answered A.
     * examQuesMode is static on MainActivity, so it is reset here to keep an earlier test from
     * leaving its value behind.
     */
    static void mistake() throws Exception {
        ExamExerciseTest.login();
        MainActivity.examQuesMode = false;
        MemberQuestion q = new MemberQuestion();
        q.setQuestionID("5005");
        q.setEbookid("1001");
        q.setChapterid("c2");
        q.setContent("心脏的正常起搏点位于（ ）。");
        q.setUid(UID);
        q.setUserAnswer("A");
        new ExamDbHelper().insertQuestion("QZ_MEMBER_MIS_QUES", q, false, false);
    }

    /**
     * Searches the activity's top-level fragments.
     */
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        return shown(main.getSupportFragmentManager().getFragments(), type);
    }

    /**
     * Depth-first search. A fragment matches only if it is of the type, not hidden, and has a
     * view. Children are searched only in added fragments. It returns null when nothing matches,
     * which the await conditions rely on.
     */
    static <T extends Fragment> T shown(java.util.List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && !f.isHidden() && f.getView() != null) return type.cast(f);
            T child = f.isAdded() ? shown(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /**
     * Calls onKeyDown directly, then idles the looper so any fragment change it causes is applied
     * before the caller checks.
     */
    static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void booksChaptersMistakesHistoryDeleteBack() throws Exception {
        mistake();
        // Reads back the seeded mistake and stores the same record as a favourite, so the test can
        // show that deleting the mistake leaves the favourite.
        MemberQuestion fav = new ExamDbHelper().getQuestions("QZ_MEMBER_MIS_QUES", UID, "1001").get(0);
        new ExamDbHelper().insertQuestion("QZ_MEMBER_FAV_QUES", fav, false, false); // also a favourite
        // Server history for the mistake: one earlier answer, B, which the detail dialog must
        // show.
        ExamFaqEndpoints.errors.put(UID + "|5005", Collections.singletonList(new String[] { "B", "2024-03-01 10:20:30" }));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSlidingMenu().showMenu();
        main.findViewById(R.id.setting_my_exam).performClick();
        await(() -> shown(main, ExamAllBookFrag.class) != null);
        // Tab index 2 is the exam tab.
        assertEquals(2, main.getCurrentTab());
        final ListView books = main.findViewById(R.id.exam_book_list);
        // The adapter fills asynchronously, so the test waits for it before clicking the first
        // row.
        await(() -> books.getAdapter() != null && books.getAdapter().getCount() == 2);
        books.performItemClick(null, 0, 0);

        await(() -> shown(main, ExamBookDetailFrag.class) != null);
        final ListView chapters = main.findViewById(R.id.exam_chapter_list);
        await(() -> chapters.getAdapter() != null && chapters.getAdapter().getCount() == 4);
        Button mistakes = main.findViewById(R.id.exam_detail_mis);
        // The button's count comes from the one seeded mistake.
        assertEquals("我的错题（1）", mistakes.getText().toString());
        mistakes.performClick();

        await(() -> shown(main, ExamQuesDetailFrag.class) != null);
        ListView list = main.findViewById(R.id.exam_ques_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("答案：B"));
        // The long click goes through the listener, because performItemClick only takes the
        // short-click path; it opens the dialog fragment tagged deleteQuestionDialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("deleteQuestionDialog")).getDialog()
                .findViewById(R.id.dialog_confirm).performClick();
        // The stub records the deletion under uid|book, and the local row is removed separately,
        // so both are awaited.
        await(() -> ExamFaqEndpoints.deleted.containsKey(UID + "|1001"));
        assertTrue(ExamFaqEndpoints.deleted.get(UID + "|1001").contains("5005"));
        await(() -> new ExamDbHelper().getMistakeCount("QZ_MEMBER_MIS_QUES", UID, null) == 0);
        assertTrue("the favourite stays", new ExamDbHelper().isFavorite(UID, "5005"));

        // The first Back leaves the question list and the button must show the new count 0; the
        // second returns to books; the third asks whether to exit.
        back(main);
        assertTrue(shown(main, ExamBookDetailFrag.class) != null && shown(main, ExamQuesDetailFrag.class) == null);
        assertEquals("我的错题（0）", mistakes.getText().toString());
        back(main);
        assertTrue(shown(main, ExamAllBookFrag.class) != null && shown(main, ExamBookDetailFrag.class) == null);
        back(main);
        assertEquals("您真的要退出吗?", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A favourite removed in practice leaves the favourites list on coming back. */
    @Test
    public void favouriteRemovedInPracticeLeavesTheList() throws Exception {
        mistake();
        MemberQuestion fav = new ExamDbHelper().getQuestions("QZ_MEMBER_MIS_QUES", UID, "1001").get(0);
        // Seeds the mistake as a favourite too, so the favourites list holds one row.
        new ExamDbHelper().insertQuestion("QZ_MEMBER_FAV_QUES", fav, false, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting_my_exam).performClick();
        await(() -> shown(main, ExamAllBookFrag.class) != null);
        final ListView books = main.findViewById(R.id.exam_book_list);
        await(() -> books.getAdapter() != null && books.getAdapter().getCount() == 2);
        books.performItemClick(null, 0, 0);
        await(() -> shown(main, ExamBookDetailFrag.class) != null);
        main.findViewById(R.id.exam_detail_fav).performClick();
        await(() -> shown(main, ExamQuesDetailFrag.class) != null);
        ListView list = main.findViewById(R.id.exam_ques_list);
        assertEquals(1, list.getAdapter().getCount());

        main.findViewById(R.id.exam_ques_practice).performClick();
        // The practice screen is started for a result and is built here from that intent.
        android.content.Intent practice = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        ExamExerciseAct act = Robolectric.buildActivity(ExamExerciseAct.class, practice).setup().get();
        await(() -> "1".equals(((TextView) act.findViewById(R.id.exam_title_pagesum)).getText().toString()));
        act.findViewById(R.id.collect).performClick();
        // Tapping collect on a favourite removes it; the removal is stored asynchronously.
        await(() -> !new ExamDbHelper().isFavorite(UID, "5005"));
        // Delivering the result back to the main screen must reload the list, which is now empty.
        Shadows.shadowOf(main).receiveResult(practice, 0, null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The exam tab lists the shop's books the user owns: none before buying, the bought book after. */
    @Test
    public void examBooksAreTheBooksTheUserOwns() throws Exception {
        ExamExerciseTest.login();
        // A different uid owning nothing in the shop, so the list starts empty.
        String uid = "1000077";
        PageExtra.setAccountId(uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting_my_exam).performClick();
        await(() -> shown(main, ExamAllBookFrag.class) != null);
        final ListView books = main.findViewById(R.id.exam_book_list);
        await(() -> books.getAdapter() != null);
        assertEquals(0, books.getAdapter().getCount());

        // The purchase is recorded directly in the shop stub; going to the shelf tab and back to
        // the exam tab reloads the list.
        ShopEndpoints.bought(uid).add("1002"); // 内科学精讲, bought in the shop
        main.findViewById(R.id.setting_my_bookshelf).performClick();
        main.findViewById(R.id.setting_my_exam).performClick();
        await(() -> books.getAdapter().getCount() == 1);
        // A row reads the book title with its question count.
        assertEquals("内科学精讲（共1题）", books.getAdapter().getItem(0));
    }

    /** 设置 → 退出登录 while on 我的考试: back on the main screen the tab no longer lists the account's books. */
    @Test
    public void examBooksLeaveOnLogout() throws Exception {
        ExamExerciseTest.login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.setting_my_exam).performClick();
        await(() -> shown(main, ExamAllBookFrag.class) != null);
        final ListView books = main.findViewById(R.id.exam_book_list);
        await(() -> books.getAdapter() != null && books.getAdapter().getCount() == 2);
        // Pause, log out, then resume mirrors leaving for settings and coming back; the list must
        // be emptied on resume.
        controller.pause();
        ShelfTests.logout();
        controller.resume();
        assertEquals(0, books.getAdapter().getCount());
    }

    @Test
    public void shelfTipsDailyMistakeCleanup() throws Exception {
        mistake();
        // Set before MainActivity is built, since the tip is expected on its start.
        PageExtra.setShelfChanged(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(main, CleanDrawbackFrag.class) != null);
        CleanDrawbackFrag tip = shown(main, CleanDrawbackFrag.class);
        // The message must count one mistake in all and one new since the last tip.
        assertEquals("您的错题本共有1道错题，上次提醒以来新增1道，及时清理已掌握的题目吧。",
                ((android.widget.TextView) tip.getView().findViewById(R.id.clean_message)).getText().toString());
        // The tip's button must lead to the exam tab at index 2.
        tip.getView().findViewById(R.id.clean_go).performClick();
        await(() -> shown(main, ExamAllBookFrag.class) != null);
        assertEquals(2, main.getCurrentTab());
    }

    /** A deleted question whose ebook id is empty (the first of its batch) is still sent to the server. */
    @Test
    public void questionWithoutEbookIdIsDeleted() throws Exception {
        ExamExerciseTest.login();
        MemberQuestion q = new MemberQuestion();
        q.setQuestionID("5006");
        q.setEbookid("");
        q.setUid(UID);
        q.setState(3);
        // done stays null until the callback runs, so await can tell no answer from a false one.
        Boolean[] done = new Boolean[1];
        new QuestionDeleter(Collections.singletonList(q), ok -> done[0] = ok).start();
        await(() -> done[0] != null);
        assertTrue(done[0]);
        // With an empty book id the stub's key is the uid followed by | alone.
        assertTrue(ExamFaqEndpoints.deleted.get(UID + "|").contains("5006"));
    }
}
