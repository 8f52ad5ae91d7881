/*
 * Exercises ExamExerciseTest's subject, ExamExerciseAct, opened as from the reader's catalog for
 * one section whose three questions come from the stub server. It also covers the screen's
 * favourite, mistake and ask-a-question paths. The static helpers are shared with the other exam
 * tests. login starts the stub server and seeds the static PageExtra account, open builds the
 * screen and waits until all three questions are loaded, and handIn confirms the hand-in dialog.
 * await polls while idling the main looper between tries. Local results are read from the
 * ExamDbHelper tables and FaqDao, and server-side records from ExamFaqEndpoints.
 */
package com.obdera.chinaacc.ebook.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.faq.ExamDbHelper;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.ui.AnswerCardActivity;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.view.ExamListView;
import com.obdera.chinaacc.ebook.exam.view.ViewFlow;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.stub.ExamFaqEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

/**
 * The exercise screen as the reader's catalog opens it: the section's questions come from the server,
 * a wrong answer, hand-in: the answer card opens, the record reaches the server (which keeps the wrong
 * answer as the question's history) and the wrong answer is collected as a mistake.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamExerciseTest {

    /**
     * The user id shared by all exam tests; the stub's maps key records by it, usually joined to a
     * question or book id as uid|id.
     */
    public static final String UID = "1000001";
    /**
     * Passed as subjectName when opening the section, and expected back on stored mistakes and on
     * asked questions.
     */
    static final String CHAPTER = "第一章 人体的基本结构";

    /**
     * Polls up to 500 times with 10 ms sleeps (about 5 s). It idles the main looper before each
     * check so posted callbacks and task results are delivered. It fails with "timed out" if the
     * condition never holds.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The account name is built as "sid-" plus the uid; ExamRequestsTest later uses it as the key
     * of the server's deleted books.
     */
    public static void login() throws Exception {
        StubServer.start();
        PageExtra.setAccountId(UID);
        PageExtra.setAccountName("sid-" + UID);
        PageExtra.setAccountPsw("zhangsan");
        PageExtra.setLoggedIn(true);
    }

    /**
     * Extras for a catalog opening of book 1001, chapter c1, section s101; tests override
     * sectionID to reach a section without questions.
     */
    static Intent sectionIntent() {
        return new Intent().putExtra("ebookID", "1001").putExtra("chapterID", "c1").putExtra("subjectName", CHAPTER)
                .putExtra("sectionID", "s101").putExtra("sectionName", "第一节 细胞")
                .putExtra(ExamExerciseAct.SOURCE_TYPE, ExamExerciseAct.SOURCE_TYPE_CATALOG);
    }

    /**
     * The screen counts as ready only when the page-sum title reads 3, which means the section's
     * questions have arrived; the final idle lets the first page finish binding.
     */
    static ExamExerciseAct open() throws Exception {
        final ExamExerciseAct act = Robolectric.buildActivity(ExamExerciseAct.class,
                sectionIntent().setClassName("com.obdera.med.ebook", ExamExerciseAct.class.getName())).setup().get();
        final TextView sum = act.findViewById(R.id.exam_title_pagesum);
        await(() -> "3".equals(sum.getText().toString()));
        ShadowLooper.idleMainLooper();
        return act;
    }

    /**
     * The confirmation must be the latest dialog shown, so nothing may open another dialog between
     * the hand-in click and this one.
     */
    static void handIn(ExamExerciseAct act) {
        act.findViewById(R.id.commit_paper).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The page shown first, on opening and when the answer card starts the pages again, fills the title. */
    @Test
    public void firstQuestionShowsItsTypeAndFavourite() throws Exception {
        login();
        MemberQuestion fav = new MemberQuestion();
        fav.setQuestionID("5001");
        fav.setEbookid("1001");
        fav.setUid(UID);
        // The third argument is false, so this is a live favourite; tests that seed a deleted
        // record pass true.
        new ExamDbHelper().insertQuestion("QZ_MEMBER_FAV_QUES", fav, false, false);
        ExamExerciseAct act = open();
        TextView index = act.findViewById(R.id.exam_title_index), type = act.findViewById(R.id.exam_title_questype);
        assertEquals("1", index.getText().toString());
        assertEquals("一、单项选择题", type.getText().toString());
        assertEquals("已收藏", ((TextView) act.findViewById(R.id.collect_tv)).getText().toString());

        ((ViewFlow) act.findViewById(R.id.viewFlipper)).setCurrentItem(2, false);
        // Jumping to item 2 without animation must update the type title to the third question's
        // type.
        assertEquals("三、判断题", type.getText().toString());
        act.findViewById(R.id.answer_card).performClick();
        // The answer card is started for a result; feeding back RESULT_CODE_ANALYSIS restarts the
        // pages, and both titles must be refilled from the first question.
        Intent card = Shadows.shadowOf(act).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(act).receiveResult(card, ExamExerciseAct.RESULT_CODE_ANALYSIS, new Intent());
        assertEquals("1", index.getText().toString());
        assertEquals("一、单项选择题", type.getText().toString());
    }

    /** A section the server has no questions for: its tip, then the screen closes. */
    @Test
    public void sectionWithoutQuestionsClosesTheLoader() throws Exception {
        login();
        // s999 is a section the stub server returns no questions for.
        ExamExerciseAct act = Robolectric.buildActivity(ExamExerciseAct.class,
                sectionIntent().putExtra("sectionID", "s999")).setup().get();
        await(act::isFinishing);
        // The toast uses a custom view whose second child holds the text, so its text is read from
        // that child.
        assertEquals("本章节暂无题目", ((TextView) ((ViewGroup) Shadows.shadowOf(act.getApplication()).getShownToasts().get(0).getView()).getChildAt(1)).getText().toString());
    }

    /** 提问 tapped under the loader, in a section without questions: nothing happens, and the screen closes. */
    @Test
    public void askBeforeAnyQuestion() throws Exception {
        login();
        ExamExerciseAct act = Robolectric.buildActivity(ExamExerciseAct.class,
                sectionIntent().putExtra("sectionID", "s999")).setup().get();
        // Tapped right after setup, before loading can finish; the test requires only that nothing
        // breaks and the screen still closes.
        act.findViewById(R.id.ask).performClick();
        await(act::isFinishing);
    }

    /** A deleted favourite is favourited again (the task runs after the tap returns). */
    @Test
    public void deletedFavouriteCanBeCollectedAgain() throws Exception {
        login();
        MemberQuestion fav = new MemberQuestion();
        fav.setQuestionID("5001");
        fav.setUid(UID);
        // Third argument true seeds the favourite as deleted, so isFavorite stays false until the
        // tap adds it back.
        new ExamDbHelper().insertQuestion("QZ_MEMBER_FAV_QUES", fav, true, false);
        ExamExerciseAct act = open();
        // Posting AsyncTask work onto the main looper makes the favourite task run when await
        // idles the looper, after the click handler has returned.
        ShadowPausedAsyncTask.overrideExecutor(r -> new android.os.Handler(android.os.Looper.getMainLooper()).post(r));
        act.findViewById(R.id.collect).performClick();
        await(() -> new ExamDbHelper().isFavorite(UID, "5001"));
    }

    /** Not logged in (the screen's user "0"): a favourite taken back reads 收藏 when the section opens again. */
    @Test
    public void favouriteTakenBackWhileLoggedOut() throws Exception {
        StubServer.start();
        // Logged out, so the screen works under user "0".
        PageExtra.setLoggedIn(false);
        ExamExerciseAct act = open();
        ShadowPausedAsyncTask.overrideExecutor(r -> new android.os.Handler(android.os.Looper.getMainLooper()).post(r));
        // Add, then take back; the idle after each tap runs its queued task before the next tap,
        // which keeps the two operations in order.
        act.findViewById(R.id.collect).performClick();
        ShadowLooper.idleMainLooper();
        act.findViewById(R.id.collect).performClick();
        ShadowLooper.idleMainLooper();
        // A fresh open reads the favourite state from storage again, which shows the removal was
        // saved and not just displayed.
        assertEquals("收藏", ((TextView) open().findViewById(R.id.collect_tv)).getText().toString());
    }

    /** A question reached by a swipe and answered wrong is collected under its chapter and section. */
    @Test
    public void mistakeKeepsItsChapterAndSection() throws Exception {
        login();
        ExamExerciseAct act = open();
        ViewFlow flow = act.findViewById(R.id.viewFlipper);
        // Moves to page 1, the second question, as a swipe would; the idle lets that page bind
        // before it is looked up by tag 1.
        flow.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // question 5003 (answer C): the user picks A and the screen moves on
        ((ExamListView) flow.findViewWithTag(1).findViewById(R.id.exam_choices)).performItemClick(null, 0, 0);
        handIn(act);
        // Mistakes are stored asynchronously after hand-in, so the count is polled; no book id is
        // given to the count.
        await(() -> new ExamDbHelper().getMistakeCount("QZ_MEMBER_MIS_QUES", UID, null) == 1);
        // The stored mistake must carry the chapter and section names from the opening intent.
        MemberQuestion mistake = new ExamDbHelper().getQuestions("QZ_MEMBER_MIS_QUES", UID, "1001").get(0);
        assertEquals("5003", mistake.getQuestionID());
        assertEquals(CHAPTER, mistake.getChapterName());
        assertEquals("第一节 细胞", mistake.getSectionName());
    }

    @Test
    public void answerWrongHandInRecordsAndCollectsMistake() throws Exception {
        login();
        MemberQuestion mastered = new MemberQuestion(); // a mistake the user deleted before
        mastered.setQuestionID("5001");
        mastered.setUid(UID);
        // Seeded as a deleted mistake, so the count of 1 at the end shows a new wrong answer
        // brings it back.
        new ExamDbHelper().insertQuestion("QZ_MEMBER_MIS_QUES", mastered, true, false);
        ExamExerciseAct act = open();

        // question 5001 (answer D): the user picks A
        ViewFlow flow = act.findViewById(R.id.viewFlipper);
        // Pages are tagged by index: tag 0 is the first question, and position 0 of its choice
        // list is option A.
        ExamListView choices = flow.findViewWithTag(0).findViewById(R.id.exam_choices);
        choices.performItemClick(null, 0, 0);

        handIn(act);
        assertEquals(AnswerCardActivity.class.getName(),
                Shadows.shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // The record reaches the server asynchronously; errors maps uid|question to a list of
        // entries whose first field is the chosen answer.
        await(() -> ExamFaqEndpoints.errors.containsKey(UID + "|5001"));
        assertEquals("A", ExamFaqEndpoints.errors.get(UID + "|5001").get(0)[0]);
        await(() -> new ExamDbHelper().getMistakeCount("QZ_MEMBER_MIS_QUES", UID, null) == 1);
    }

    /** Practising favourites (titled 我的收藏), a question is asked under its own chapter. */
    @Test
    public void askWhilePractisingFavourites() throws Exception {
        login();
        // Makes 5001 a favourite from the section screen first, so the favourites list holds one
        // question.
        open().findViewById(R.id.collect).performClick();
        await(() -> new ExamDbHelper().isFavorite(UID, "5001"));
        // The favourites practice passes the questions themselves in the intent, with no chapter
        // or section extras, and uses the favourites title as subjectName.
        Intent practice = new Intent().putExtra("ebookID", "1001").putExtra("subjectName", "我的收藏")
                .putExtra("questions", new java.util.ArrayList<>(new ExamDbHelper().getQuestions("QZ_MEMBER_FAV_QUES", UID, "1001")))
                .putExtra(ExamExerciseAct.SOURCE_TYPE, ExamExerciseAct.SOURCE_TYPE_COLLECT);
        ExamExerciseAct act = Robolectric.buildActivity(ExamExerciseAct.class, practice).setup().get();
        // One page, since only one favourite exists.
        await(() -> "1".equals(((TextView) act.findViewById(R.id.exam_title_pagesum)).getText().toString()));
        act.findViewById(R.id.ask).performClick();
        ((EditText) act.findViewById(R.id.ask_content)).setText("为什么选D?");
        act.findViewById(R.id.ask_submit).performClick();
        await(() -> !ExamFaqEndpoints.asked.isEmpty());
        // Fields are read by position in the stub's record: 12 is the question id, 6 the chapter
        // and 8 the section, so the question must be filed under its own chapter and not under the
        // favourites title.
        String[] served = ExamFaqEndpoints.asked.get(0);
        assertEquals("5001", served[12]);
        assertEquals(CHAPTER, served[6]);
        assertEquals("第一节 细胞", served[8]);
    }

    @Test
    public void markFavouriteThenAskAboutIt() throws Exception {
        login();
        ExamExerciseAct act = open();

        // question 5001 becomes a favourite: FavSyncTask stores it
        act.findViewById(R.id.collect).performClick();
        await(() -> new ExamDbHelper().isFavorite(UID, "5001"));

        // ask about it: stored, submitted, and the server keeps it with the ids it returned
        act.findViewById(R.id.ask).performClick();
        ((EditText) act.findViewById(R.id.ask_content)).setText("为什么选D?");
        // The question is first kept locally as a draft; isDraft turning to "0" marks that the
        // server accepted it and its ids were stored.
        act.findViewById(R.id.ask_submit).performClick();
        await(() -> { Faq f = new FaqDao().getFaqByQuestionId("5001"); return f != null && "0".equals(f.getIsDraft()); });
        Faq faq = new FaqDao().getFaqByQuestionId("5001");
        String[] served = null;
        // Picks the server record whose field 1 equals the locally stored faq id, so the local and
        // server copies are the same question.
        for (String[] a : ExamFaqEndpoints.asked) if (a[1].equals(faq.getFaqId())) served = a;
        assertTrue("server lists the question", served != null);
        assertEquals(UID, served[0]);
        // Field 2 must match the locally stored topic id, field 3 the book, and field 10 the typed
        // text.
        assertEquals(faq.getTopicId(), served[2]);
        assertEquals("1001", served[3]);
        assertEquals("5001", served[12]);
        assertEquals("为什么选D?", served[10]);
    }
}
