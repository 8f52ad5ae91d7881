package com.obdera.chinaacc.ebook.exam;

import static com.obdera.chinaacc.ebook.exam.ExamExerciseTest.UID;
import static com.obdera.chinaacc.ebook.exam.ExamExerciseTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.faq.ExamDbHelper;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.ui.ExamAllBookFrag;
import com.obdera.chinaacc.ebook.exam.ui.ExamBookDetailFrag;
import com.obdera.chinaacc.ebook.exam.ui.ExamQuesDetailFrag;
import com.obdera.stub.ExamFaqEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The exam tab: the user's books with questions → one book's chapters and sections → its mistakes;
 * a mistake is deleted (confirm dialog, then on the server and locally).
 */
@RunWith(RobolectricTestRunner.class)
public class ExamTabTest {

    @Test
    public void booksChaptersMistakesDelete() throws Exception {
        ExamExerciseTest.login();
        MemberQuestion q = new MemberQuestion();
        q.setQuestionID("5005");
        q.setEbookid("9001");
        q.setChapterid("4");
        q.setContent("会计科目是对（ ）的具体内容进行分类核算的项目。");
        q.setUid(UID);
        q.setUserAnswer("A");
        new ExamDbHelper().insertQuestion("QZ_MEMBER_MIS_QUES", q, false, false);

        // the tab's three levels, each as MainActivity shows it for the stored exam book id
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ExamAllBookFrag()).commitNow();
        final ListView books = main.findViewById(R.id.exam_book_list);
        await(() -> books.getAdapter() != null && books.getAdapter().getCount() == 2);
        AppPreferences.getInstance2().setExamEbookId("9001");
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ExamBookDetailFrag()).commitNow();
        final ListView chapters = main.findViewById(R.id.exam_chapter_list);
        await(() -> chapters.getAdapter() != null && chapters.getAdapter().getCount() == 5);
        Button mistakes = main.findViewById(R.id.exam_detail_mis);
        assertEquals("我的错题（1）", mistakes.getText().toString());

        ExamQuesDetailFrag.table = ExamQuesDetailFrag.MIS_TABLE;
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ExamQuesDetailFrag()).commitNow();
        ListView list = main.findViewById(R.id.exam_ques_list);
        assertEquals(1, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("deleteQuestionDialog")).getDialog()
                .findViewById(R.id.dialog_confirm).performClick();
        await(() -> ExamFaqEndpoints.deleted.containsKey(UID + "|9001"));
        assertTrue(ExamFaqEndpoints.deleted.get(UID + "|9001").contains("5005"));
        await(() -> new ExamDbHelper().getMistakeCount("QZ_MEMBER_MIS_QUES", UID, null) == 0);
    }
}
