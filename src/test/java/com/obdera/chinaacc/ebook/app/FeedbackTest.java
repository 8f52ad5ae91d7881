/*
 * Fills the feedback screen's idea and phone fields, presses confirm and waits for the screen to
 * finish. It then checks that the last uploadFeedback request the stub server received carried the
 * text as content and the phone number under email.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.FeedbackActivity;
import com.obdera.stub.StatsEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Feedback from the settings: the text and the phone number reach the server, then the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void feedbackIsSentAndScreenCloses() throws Exception {
        StubServer server = StubServer.start();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.ideaEditText)).setText("目录翻页有时会卡住");
        ((EditText) feedback.findViewById(R.id.phoneEditText)).setText("13800138000");
        feedback.findViewById(R.id.confirm_btn).performClick();

        // Finishing marks the send as complete; if it never happens, await fails the test.
        AppTests.await(feedback::isFinishing);
        List<Map<String, String>> got = StatsEndpoints.received(server, "uploadFeedback");
        assertTrue(!got.isEmpty());
        // Only the last request is checked, so any earlier ones do not matter.
        Map<String, String> last = got.get(got.size() - 1);
        assertEquals("目录翻页有时会卡住", last.get("content"));
        assertEquals("13800138000", last.get("email"));
    }
}
