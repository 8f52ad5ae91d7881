/*
 * Robolectric tests that drive the question feature against stub endpoints. Answer counts from
 * FaqAnswerLoader land in FaqStore preferences, MyAllFaqsAct lists questions held in FaqDao, and
 * opening one reports it read through ExamFaqEndpoints. Tests that reach the server log in first
 * with ExamExerciseTest.login. Results are polled with the shared await helper because loading,
 * submitting and marking read finish only after the triggering call. The static ask helper is
 * shared by the side-menu test and the submission test, and returns only once the stored draft
 * carries the server's id.
 */
package com.obdera.chinaacc.ebook.faq;

import static com.obdera.chinaacc.ebook.exam.ExamExerciseTest.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.ExamExerciseTest;
import com.obdera.chinaacc.ebook.faq.adapter.FaqListAdapter;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.service.FaqAnswerLoader;
import com.obdera.chinaacc.ebook.faq.store.FaqStore;
import com.obdera.chinaacc.ebook.faq.ui.MyAllFaqsAct;
import com.obdera.chinaacc.ebook.faq.ui.OneBookFaqsAct;
import com.obdera.chinaacc.ebook.faq.util.FaqSubmitHelper;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shelf.ShelfTests;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.stub.ExamFaqEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * My questions (the tab fragment): the server's list is saved locally and listed, opening an answer
 * marks it read on the server; the new-answer counts per book; a book's questions; asking (stored,
 * submitted, then listed with the server's ids).
 */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    /**
     * The stub's answers yield a total new-answer count of 2 and a count of 1 stored under the key
     * of book 1002; that same book is then expected to list exactly one question.
     */
    @Test
    public void myQuestionsOpenMarksReadAndCounts() throws Exception {
        ExamExerciseTest.login();
        FaqAnswerLoader.getInstance(BaseApplication.appContext).requestAnswers();
        // The total is polled until it reads 2, and the per-book count is read only after that, so
        // both come from the same finished request.
        await(() -> "2".equals(FaqStore.getPreference(BaseApplication.appContext, "faq_all_answer_count")));
        assertEquals("1", FaqStore.getPreference(BaseApplication.appContext, "1002"));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its faq_list can be looked up on the very
        // next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyAllFaqsAct()).commitNow();
        final ListView list = host.findViewById(R.id.faq_list);
        await(() -> list.getAdapter().getCount() == 3);
        int answered = -1;
        // The row order isn't asserted, so the answered question 70001 is found by id among the
        // three rows; answered stays -1 if it is absent.
        for (int i = 0; i < 3; i++) if ("70001".equals(((Faq) list.getAdapter().getItem(i)).getFaqId())) answered = i;
        list.performItemClick(null, answered, answered);
        // The click is checked at both ends: first the stub records the read report for 70001,
        // then the local FaqDao row's read flag becomes "1".
        await(() -> ExamFaqEndpoints.read.contains("70001"));
        await(() -> "1".equals(new FaqDao().getFaq("70001").getIsRead()));

        // OneBookFaqsAct takes its book from the bookId extra, here the book 1002 whose count was
        // checked above.
        OneBookFaqsAct book = Robolectric.buildActivity(OneBookFaqsAct.class,
                new Intent(host, OneBookFaqsAct.class).putExtra("bookId", "1002")).setup().get();
        assertEquals(1, ((ListView) book.findViewById(R.id.faq_list)).getAdapter().getCount());
    }

    /** A row that last showed a scan question (book name only) shows the chapter of the next question drawn in it. */
    @Test
    public void recycledRowShowsTheChapterAgain() throws Exception {
        Faq scan = new Faq();
        scan.setFaqType("4");
        scan.setBookName("初级会计实务应试指南二维码扫描");
        Faq exam = new Faq();
        exam.setFaqType("1");
        exam.setChapterName("第一章 人体的基本结构");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FaqListAdapter adapter = new FaqListAdapter(host, java.util.Arrays.asList(scan, exam), "0");
        ListView parent = new ListView(host);
        // The row inflated for the scan question at position 0 is passed back as convertView for
        // position 1, so the adapter reuses it; the assertion proves the chapter line hidden for
        // the scan row is made visible again.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.faq_item_quote_chapter).getVisibility());
    }

    /** My questions, shown again from the side menu, lists a question asked in the meantime. */
    @Test
    public void myQuestionsShownAgainListNewQuestions() throws Exception {
        ExamExerciseTest.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The side menu entry swaps in the question list after the click, so the view is awaited
        // before it is fetched.
        main.findViewById(R.id.setting_my_faq_rl).performClick();
        await(() -> main.findViewById(R.id.faq_list) != null);
        final ListView list = main.findViewById(R.id.faq_list);
        await(() -> list.getAdapter().getCount() == 3);

        // Going to the shelf first makes the later click show my questions again. The same
        // ListView object captured earlier must then grow from 3 to 4 rows with the question ask()
        // submitted.
        main.findViewById(R.id.setting_my_bookshelf).performClick();
        ask();
        main.findViewById(R.id.setting_my_faq_rl).performClick();
        await(() -> list.getAdapter().getCount() == 4);
    }

    /** 设置 → 退出登录 while on 我的问题: back on the main screen the logged-out account's questions are gone. */
    @Test
    public void myQuestionsAfterLogout() throws Exception {
        ExamExerciseTest.login();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.setting_my_faq_rl).performClick();
        await(() -> c.get().findViewById(R.id.faq_list) != null);
        final ListView list = c.get().findViewById(R.id.faq_list);
        await(() -> list.getAdapter().getCount() == 3);

        // Pause and resume bracket the logout as leaving for settings and coming back. The list
        // must be refreshed on resume, and it is checked at once with no wait.
        c.pause();
        ShelfTests.logout();
        c.resume();
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Asks about question 5003 as the exam screen does; returns when the server's ids are stored. */
    static void ask() throws InterruptedException {
        Faq faq = new Faq();
        faq.setBookId("1001");
        faq.setBookName("临床执业医师精讲");
        faq.setChapterId("c1");
        faq.setChapterName("第一章 人体的基本结构");
        faq.setSectionName("第一节 细胞");
        faq.setQuoteContent("细胞膜的基本骨架是（ ）。");
        faq.setFaqType("1");
        faq.setQuestionId("5003");
        faq.setFaqContent("为什么是磷脂双分子层？");
        // The success callback copies the server's faqID into the question, clears the draft flag
        // and updates the stored row. The error callback does nothing, so after a failed upload
        // the draft flag never turns to "0".
        FaqSubmitHelper.uploadFaq(BaseApplication.appContext, faq, response -> {
            faq.setFaqId((String) response.get("faqID"));
            faq.setIsDraft("0");
            new FaqDao().updateFaq(faq);
        }, error -> { });
        // uploadFaq has already stored the question as a draft ("1") when it returns; the await
        // below then waits for the success callback's update.
        assertEquals("1", new FaqDao().getFaqByQuestionId("5003").getIsDraft());
        await(() -> "0".equals(new FaqDao().getFaqByQuestionId("5003").getIsDraft()));
    }

    @Test
    public void askIsStoredThenListedWithServerIds() throws Exception {
        ExamExerciseTest.login();
        ask();
        // The stub records each submitted question in asked; element [1] of the last entry must
        // equal the faq id stored locally for question 5003.
        assertEquals(ExamFaqEndpoints.asked.get(ExamFaqEndpoints.asked.size() - 1)[1],
                new FaqDao().getFaqByQuestionId("5003").getFaqId());
    }

    static long timerThreads() {
        // Counts live threads named with the "Timer-" prefix that java.util.Timer gives its
        // threads by default, so a newly started timer shows as an increase of one.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void answerCountsOnTheTimerShowInTheSideMenu() throws Exception {
        ExamExerciseTest.login();
        // The count before the main screen is built is the baseline, so only the timer that screen
        // starts is measured.
        long timers = timerThreads();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("the main screen starts the answer-count timer", timers + 1, timerThreads());
        TextView badge = c.get().findViewById(R.id.faq_answer_count);
        assertEquals(View.GONE, badge.getVisibility());

        // the timer's task, run on a thread of its own as the timer runs it
        Thread tick = new Thread(() -> FaqAnswerLoader.getInstance(c.get()).requestAnswers());
        tick.start();
        tick.join();
        // join lets the request finish first; the stored total is then polled until it is no
        // longer "0".
        await(() -> !"0".equals(FaqStore.getPreference(c.get(), "faq_all_answer_count")));
        // pause().resume() lets the screen reread the stored count on resume. The badge must then
        // be visible and show exactly the stored total.
        c.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(FaqStore.getPreference(c.get(), "faq_all_answer_count"), badge.getText().toString());
    }
}
