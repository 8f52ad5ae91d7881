/*
 * Exercises the question-asking screen from its two entry points, waiting on each asynchronous
 * load through Await.await. One test reaches it from the point screen through
 * SearchPointActivityTest.openPoint and logs in through PageExtra's static account fields. It then
 * submits a question and checks that the question reappears both in a second instance built from
 * the same intent and in the user's own list, hosted in a bare FragmentActivity. The other test
 * builds the reader's Faq and Bundle by hand, starts the stub server itself, and checks the draft
 * flag of the stored record.
 */
package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.ui.MyAllFaqsAct;
import com.obdera.chinaacc.ebook.scan.bean.ScanFaq;
import com.obdera.chinaacc.ebook.scan.ui.CommonFaqAskActivity;
import com.obdera.chinaacc.ebook.scan.ui.SearchPointActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Ask about a point from the point screen (the board takes questions, its essential questions, submit) and about a passage from the reader. */
@RunWith(RobolectricTestRunner.class)
public class CommonFaqAskActivityTest {

    @Test
    public void askAboutPoint() throws Exception {
        SearchPointActivity point = SearchPointActivityTest.openPoint();
        point.findViewById(R.id.btn_point_ask).performClick();
        // The ask screen is not launched here; its intent is captured and reused below to build
        // two separate instances.
        Intent ask = Shadows.shadowOf(point).getNextStartedActivity();
        // Login is set after the point screen is open but before the ask screen is created.
        PageExtra.setAccountId("1001");
        PageExtra.setAccountPsw("student01");
        PageExtra.setLoggedIn(true);

        CommonFaqAskActivity a = Robolectric.buildActivity(CommonFaqAskActivity.class, ask).setup().get();
        ListView faqs = a.findViewById(R.id.lv_ask_faqs);
        // Submit is clicked only after the button reports enabled and the point's two existing
        // questions are listed.
        await(() -> faqs.getAdapter().getCount() == 2 && a.findViewById(R.id.btn_ask_submit).isEnabled());
        ((EditText) a.findViewById(R.id.et_ask_content)).setText("负债的确认条件是什么？");
        a.findViewById(R.id.btn_ask_submit).performClick();
        // Finishing marks the end of the submit round trip, so result code and result intent are
        // read only after it.
        await(a::isFinishing);
        ShadowActivity shadow = Shadows.shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // A non-null id on the returned ScanFaq shows the question was stored under an id.
        assertNotNull(((ScanFaq) shadow.getResultIntent().getSerializableExtra("faq")).getFaqId());

        // the question is listed with the point's questions afterwards
        CommonFaqAskActivity again = Robolectric.buildActivity(CommonFaqAskActivity.class, ask).setup().get();
        ListView list = again.findViewById(R.id.lv_ask_faqs);
        // Three rows: the point's two questions plus the one just asked.
        await(() -> list.getAdapter().getCount() == 3);

        // and in the user's own questions (我的问答), as a question on a point (蜂博士知识点)
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its list view can be looked up right
        // away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyAllFaqsAct()).commitNow();
        ListView mine = host.findViewById(R.id.faq_list);
        // One row, the question asked above.
        await(() -> mine.getAdapter().getCount() == 1);
        Faq asked = (Faq) mine.getAdapter().getItem(0);
        assertEquals("负债的确认条件是什么？", asked.getFaqContent());
        assertEquals("6", asked.getFaqType());
    }

    @Test
    public void askAboutPassage() throws Exception {
        // This test does not go through openPoint, so it starts the stub server itself.
        com.obdera.stub.StubServer.start();
        PageExtra.setAccountId("1001");
        PageExtra.setAccountPsw("student01");
        PageExtra.setLoggedIn(true);
        // the question as the reader builds it from the selected passage
        Faq faq = new Faq();
        faq.setOid("a1");
        faq.setQuoteContent("资产是指企业过去的交易或者事项形成的资源");
        faq.setIsAnswer("0");
        faq.setBookId("9001");
        faq.setBookName("初级会计实务应试指南");
        faq.setChapterId("3");
        faq.setChapterName("第一章 总论");
        faq.setSectionId("31");
        faq.setSectionName("会计要素");
        faq.setStartPosition("2");
        faq.setEndPosition("20");
        faq.setStartPtag("12");
        faq.setEndPtag("12");
        faq.setFaqType("2");
        // the reading unit the passage was selected in
        faq.setPieceId("31");
        faq.setPieceName("会计要素");
        // The screen takes its input from one Bundle under the "value" extra: the ask mode, the
        // type and the Faq itself.
        Bundle value = new Bundle();
        value.putString("askOrAgainAsk", "0");
        value.putString("faqType", "2");
        value.putSerializable("faq", faq);
        Intent ask = new Intent(RuntimeEnvironment.getApplication(), CommonFaqAskActivity.class).putExtra("value", value);

        CommonFaqAskActivity a = Robolectric.buildActivity(CommonFaqAskActivity.class, ask).setup().get();
        ((EditText) a.findViewById(R.id.et_ask_content)).setText("这里的资源包括哪些？");
        a.findViewById(R.id.btn_ask_submit).performClick();
        await(a::isFinishing);
        Faq saved = (Faq) Shadows.shadowOf(a).getResultIntent().getSerializableExtra("faq");
        // The local record for the returned id is looked up through FaqDao and must carry draft
        // flag "0".
        assertEquals("0", new FaqDao().getFaq(saved.getFaqId()).getIsDraft());
    }
}
