package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.store.FaqStore;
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

/** 对划选的一段提问，书中出现提问标记，点开是问题的内容；书的提问列表（未购买先要购买），菜单上的新回复数。 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFaqTest {

    @Test
    public void askAboutPassageThenSeeTheBooksQuestions() throws Exception {
        ReadTests.loginOwner();
        ReadTests.download();
        FaqStore.save(RuntimeEnvironment.getApplication(), ReadTests.BOOK, "120");
        ReadActivity a = ReadTests.open(true);
        assertEquals("99+", ((TextView) a.findViewById(R.id.read_faq_count)).getText().toString());
        ReadView view = (ReadView) a.findViewById(R.id.read);

        PageInfo.Line line = NoteTest.select(view);
        float d = ReadConfig.density, size = ReadConfig.getTextPaint().getTextSize();
        NoteTest.touch(view, line.x + 128 * d, line.y + size * 0.6f + 18 * d, false);
        Intent i = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        CommonFaqAskActivity ask = Robolectric.buildActivity(CommonFaqAskActivity.class, i).setup().get();
        ((EditText) ask.findViewById(R.id.et_ask_content)).setText("细胞膜由什么组成？");
        ask.findViewById(R.id.btn_ask_submit).performClick();
        ReadTests.await(ask::isFinishing);
        Faq sent = (Faq) Shadows.shadowOf(ask).getResultIntent().getSerializableExtra("faq");
        Faq stored = new FaqDao().getFaq(sent.getFaqId());
        assertEquals("0", stored.getIsDraft());
        assertEquals("s101", stored.getPieceId());
        assertEquals("第一节 细胞", stored.getPieceName());
        String[] row = ExamFaqEndpoints.asked.get(ExamFaqEndpoints.asked.size() - 1);
        assertEquals(sent.getFaqId(), row[1]);
        assertEquals("2", row[9]);

        // back in the book the passage carries a question mark
        Shadows.shadowOf(a).receiveResult(i, Activity.RESULT_OK, Shadows.shadowOf(ask).getResultIntent());
        ListView popup = NoteTest.tapMark(a, view);
        assertEquals("提问", ((TextView) a.findViewById(R.id.faq_popup_title)).getText().toString());
        assertEquals(1, popup.getAdapter().getCount());
        assertTrue(popup.getAdapter().getItem(0).toString().endsWith("\n细胞膜由什么组成？"));

        // the book's questions
        a.findViewById(R.id.read_faq).performClick();
        Intent list = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ReadTests.BOOK, list.getStringExtra("bookId"));
        OneBookFaqsAct faqs = Robolectric.buildActivity(OneBookFaqsAct.class, list).setup().get();
        ListView rows = (ListView) faqs.findViewById(R.id.faq_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("细胞膜由什么组成？", ((Faq) rows.getAdapter().getItem(0)).getFaqContent());
    }

    @Test
    public void notBoughtIsAskedToBuy() throws Exception {
        StubServer.start();
        ReadActivity a = ReadTests.open(false);
        a.findViewById(R.id.read_faq).performClick();
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ReadBuyActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(ReadTests.BOOK, i.getStringExtra("bookid"));
    }
}
