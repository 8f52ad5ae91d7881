/*
 * Covers questions asked from the reader: a selected passage is sent through CommonFaqAskActivity,
 * stored in FaqDao, and recorded by ExamFaqEndpoints, and the returned result puts a question mark
 * on the page. Other tests open a passage from the book's question list, from the user's own
 * question list, and from the list opened above a running reader, each through viewPassage, which
 * clicks a row and the dialog's negative button and returns the intent started. A trial reader is
 * sent to ReadBuyActivity instead of the list.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.store.FaqStore;
import com.obdera.chinaacc.ebook.faq.ui.MyAllFaqsAct;
import com.obdera.chinaacc.ebook.faq.ui.OneBookFaqsAct;
import com.obdera.chinaacc.ebook.read.data.ReadConfig;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.stub.ExamFaqEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** 对划选的一段提问，书中出现提问标记，点开是问题的内容；书的提问列表（未购买先要购买），菜单上的新回复数。 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFaqTest {

    @Test
    public void askAboutPassageThenSeeTheBooksQuestions() throws Exception {
        ReadTests.loginOwner();
        ReadTests.download();
        // Saving "120" as the book's reply count makes the menu badge show "99+", since counts
        // above 99 are capped in the label.
        FaqStore.save(RuntimeEnvironment.getApplication(), ReadTests.BOOK, "120");
        ReadActivity a = ReadTests.open(true);
        assertEquals("99+", ((TextView) a.findViewById(R.id.read_faq_count)).getText().toString());
        ReadView view = (ReadView) a.findViewById(R.id.read);

        PageInfo.Line line = NoteTest.select(view);
        float d = ReadConfig.density, size = ReadConfig.getTextPaint().getTextSize();
        // Tapping 128 dp along the same row below the selection starts the question screen instead
        // of the note screen.
        NoteTest.touch(view, line.x + 128 * d, line.y + size * 0.6f + 18 * d, false);
        Intent i = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        CommonFaqAskActivity ask = Robolectric.buildActivity(CommonFaqAskActivity.class, i).setup().get();
        ((EditText) ask.findViewById(R.id.et_ask_content)).setText("细胞膜由什么组成？");
        ask.findViewById(R.id.btn_ask_submit).performClick();
        // Submitting is asynchronous, so the test waits until the question screen finishes.
        ReadTests.await(ask::isFinishing);
        Faq sent = (Faq) Shadows.shadowOf(ask).getResultIntent().getSerializableExtra("faq");
        // The stored question is looked up by the id that came back in the result intent.
        Faq stored = new FaqDao().getFaq(sent.getFaqId());
        assertEquals("0", stored.getIsDraft());
        assertEquals("s101", stored.getPieceId());
        assertEquals("第一节 细胞", stored.getPieceName());
        // The last row ExamFaqEndpoints recorded must carry the same faq id in column 1.
        String[] row = ExamFaqEndpoints.asked.get(ExamFaqEndpoints.asked.size() - 1);
        assertEquals(sent.getFaqId(), row[1]);
        assertEquals("2", row[9]);

        // back in the book the passage carries a question mark
        Shadows.shadowOf(a).receiveResult(i, Activity.RESULT_OK, Shadows.shadowOf(ask).getResultIntent());
        ListView popup = NoteTest.tapMark(a, view);
        // The popup's title shows that the mark lists questions rather than notes.
        assertEquals("提问", ((TextView) a.findViewById(R.id.faq_popup_title)).getText().toString());
        assertEquals(1, popup.getAdapter().getCount());
        assertTrue(popup.getAdapter().getItem(0).toString().endsWith("\n细胞膜由什么组成？"));

        // the book's questions
        a.findViewById(R.id.read_faq).performClick();
        Intent list = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ReadTests.BOOK, list.getStringExtra("bookId"));
        OneBookFaqsAct faqs = Robolectric.buildActivity(OneBookFaqsAct.class, list).setup().get();
        ListView rows = (ListView) faqs.findViewById(R.id.faq_list);
        // The new question joins two rows already in the test data, for three in all.
        ReadTests.await(() -> rows.getAdapter().getCount() == 3); // with 70001 and 70002 of stubs/data/faq/faqs.tsv
        // The question just asked comes first in the list.
        assertEquals("细胞膜由什么组成？", ((Faq) rows.getAdapter().getItem(0)).getFaqContent());
    }

    @Test
    public void questionFromTheServerListOpensItsPassage() throws Exception {
        ReadTests.loginOwner();
        ReadTests.download();
        // asked about 第二节 组织 on another device: known here only from the server's list
        ExamFaqEndpoints.asked.add(new String[] { ReadTests.UID, "90001", "90002", ReadTests.BOOK, "临床执业医师精讲",
                "c1", "第一章 人体的基本结构", "s102", "第二节 组织", "2", "组织分几类？", "组织", "-", "1", "0", "1", "2",
                "0", "", "", "2024-01-01 10:00:00", "" });
        OneBookFaqsAct faqs = Robolectric.buildActivity(OneBookFaqsAct.class,
                new Intent().putExtra("bookId", ReadTests.BOOK)).setup().get();
        ListView rows = (ListView) faqs.findViewById(R.id.faq_list);
        Intent i = viewPassage(faqs, rows, "90001");
        // The reader is built from the intent that viewPassage captured, not from the shelf.
        ReadActivity a = Robolectric.buildActivity(ReadActivity.class, i).setup().get();
        TextView name = (TextView) a.findViewById(R.id.chapter_name);
        ReadTests.await(() -> name.getText().toString().equals("第二节 组织"));
        assertEquals(1, ReadView.getHtmlIndex());
    }

    /** 我的问题: 查看原文 on the user's question 70001 (stubs/data/faq/faqs.tsv) opens its section. */
    @Test
    public void myQuestionOpensItsPassage() throws Exception {
        ReadTests.loginOwner();
        ReadTests.download();
        // MyAllFaqsAct is a fragment, so it is attached to a plain FragmentActivity and committed
        // at once with commitNow.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyAllFaqsAct()).commitNow();
        ListView rows = host.findViewById(R.id.faq_list);
        // Question 70001 lies in the third unit, so the reader must open at htmlIndex 2.
        ReadActivity a = Robolectric.buildActivity(ReadActivity.class, viewPassage(host, rows, "70001")).setup().get();
        TextView name = (TextView) a.findViewById(R.id.chapter_name);
        ReadTests.await(() -> name.getText().toString().equals("第一节 心脏的泵血"));
        assertEquals(2, ReadView.getHtmlIndex());
    }

    /** 查看原文 in the book's questions opened from the reader: the reader below goes to the passage. */
    @Test
    public void passageFromTheReadersQuestionListKeepsTheReader() throws Exception {
        ReadTests.loginOwner();
        ReadTests.download();
        ReadActivity a = ReadTests.open(true);
        a.findViewById(R.id.read_faq).performClick();
        Intent list = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        OneBookFaqsAct faqs = Robolectric.buildActivity(OneBookFaqsAct.class, list).setup().get();
        ListView rows = (ListView) faqs.findViewById(R.id.faq_list);
        Intent i = viewPassage(faqs, rows, "70001"); // on 第一节 心脏的泵血
        // as the system does: a reader below takes an intent that clears the top; otherwise a second one opens and is left
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) new android.app.Instrumentation().callActivityOnNewIntent(a, i);
        else Robolectric.buildActivity(ReadActivity.class, i).setup().pause().stop().destroy();
        // The list screen closes with RESULT_CANCELED, as happens when the user leaves it.
        Shadows.shadowOf(a).receiveResult(list, Activity.RESULT_CANCELED, null);
        TextView name = (TextView) a.findViewById(R.id.chapter_name);
        // The reader must show the new section's name and have a page ready.
        ReadTests.await(() -> name.getText().toString().equals("第一节 心脏的泵血")
                && com.obdera.chinaacc.ebook.read.data.ReadPageCache.getInstance(2).getPage(a) != null);
    }

    @Test
    public void notBoughtIsAskedToBuy() throws Exception {
        StubServer.start();
        ReadActivity a = ReadTests.open(false);
        a.findViewById(R.id.read_faq).performClick();
        // Without the book bought, read_faq starts ReadBuyActivity, which receives the book id
        // under the extra "bookid".
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ReadBuyActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(ReadTests.BOOK, i.getStringExtra("bookid"));
    }

    /** 查看原文 on the question faqId of a question list: the intent it starts. */
    static Intent viewPassage(Activity screen, ListView rows, String faqId) throws Exception {
        // A one-element array lets the lambda record the row index it finds.
        int[] at = { -1 };
        ReadTests.await(() -> {
            // The adapter is scanned on each poll until a row with the wanted id has loaded; the
            // last match wins.
            for (int k = 0; k < rows.getAdapter().getCount(); k++)
                if (faqId.equals(((Faq) rows.getAdapter().getItem(k)).getFaqId())) at[0] = k;
            return at[0] >= 0;
        });
        rows.performItemClick(null, at[0], at[0]);
        // Clicking the row opens a dialog whose negative button is the one that opens the passage.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The intent started by that button is popped from the screen's queue and returned.
        return Shadows.shadowOf(screen).getNextStartedActivity();
    }
}
