/*
 * Checks that ReadActivity started without extras reports the failure and finishes, and that a
 * trial reader (isBuy false) opens at the first unit, turns into the second, and starts
 * ReadBuyActivity on turning past the free part. Every page-turn loop is capped, so a condition
 * that is never reached ends in a failed assertion instead of a hang.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 没有图书时提示并关闭。试读：目录和章节从服务器取来，翻页到试读部分结尾时要求购买。 */
@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

    @Test
    public void openTrialAndTurnToTheBuyPrompt() throws Exception {
        // The trial catalog and chapters come from StubServer, so it must be running before any
        // reader opens.
        StubServer.start();
        // started without a book: it says so and closes
        ActivityController<ReadActivity> none = Robolectric.buildActivity(ReadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)).setup();
        assertEquals("打开图书失败", ShadowToast.getTextOfLatestToast());
        assertTrue(none.get().isFinishing());
        // The finished activity is taken through pause, stop and destroy, as ReadTests.open does
        // with a reader that was left.
        none.pause().stop().destroy();

        ReadActivity a = ReadTests.open(false);
        ReadView view = (ReadView) a.findViewById(R.id.read);
        // getHtmlIndex is static and gives the unit being shown; 0 is the first.
        assertEquals(0, ReadView.getHtmlIndex());
        assertEquals("第一节 细胞", ((TextView) a.findViewById(R.id.chapter_name)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.page_index)).getText().toString().endsWith("%"));

        // through the first free chapter into the second
        for (int i = 0; i < 50 && ReadView.getHtmlIndex() == 0; i++) {
            view.turnNextPage();
        }
        ReadTests.await(() -> ReadView.getHtmlIndex() == 1
                && ((TextView) a.findViewById(R.id.chapter_name)).getText().toString().equals("第二节 组织"));
        // the third chapter is not free: turning past the second asks to buy
        for (int i = 0; i < 50 && Shadows.shadowOf(a).peekNextStartedActivity() == null; i++) {
            view.turnNextPage();
            ReadTests.await(() -> true);
        }
        assertEquals(ReadBuyActivity.class.getName(),
                Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Asking to buy does not move the reader past the second unit.
        assertEquals(1, ReadView.getHtmlIndex());
    }

}
