/*
 * Calls two exam requests directly, with no screen involved. DeleteBookRequester is run for a book
 * the server knows and for one it does not, and reports each outcome as a Message to its callback.
 * CheckQuesIdRequest is sent through the application's request queue, once for a section with
 * questions and once for one the server refuses. Results are gathered in copy-on-write lists
 * because the callbacks arrive off the test thread.
 */
package com.obdera.chinaacc.ebook.exam;

import static com.obdera.chinaacc.ebook.exam.ExamExerciseTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.exam.sync.CheckQuesIdRequest;
import com.obdera.chinaacc.ebook.exam.sync.DeleteBookRequester;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.stub.ExamFaqEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The requests no screen calls: removing a book from the shelf on the server; checking a paper's questions. */
@RunWith(RobolectricTestRunner.class)
public class ExamRequestsTest {

    @Test
    public void deleteBookAndCheckQuestions() throws Exception {
        ExamExerciseTest.login();
        List<Message> msgs = new CopyOnWriteArrayList<>();
        // Message.obtain(m) stores a copy of each message rather than the one passed in.
        new DeleteBookRequester("1001", m -> msgs.add(Message.obtain(m))).requestDelete();
        // Each delete is awaited before the next starts, so msgs holds the outcomes in request
        // order.
        await(() -> msgs.size() == 1);
        new DeleteBookRequester("no-such-book", m -> msgs.add(Message.obtain(m))).requestDelete();
        await(() -> msgs.size() == 2);
        // what 100 carries the deleted book id as obj; 101 is what the unknown book yields.
        assertEquals(100, msgs.get(0).what);
        assertEquals("1001", msgs.get(0).obj);
        assertEquals(101, msgs.get(1).what);
        // The server's deleted books are keyed by the account name that login set.
        assertTrue(ExamFaqEndpoints.deletedBooks.get(PageExtra.getAccountName()).contains("1001"));

        List<Map<String, Object>> results = new CopyOnWriteArrayList<>();
        List<Object> errors = new CopyOnWriteArrayList<>();
        // The section id is appended per request: s201 has questions, and 999 is refused by the
        // stub.
        String url = AppUrls.getBaseUrl() + ApiConstants.EXAM_QUESTIONS + "?ebookID=1001&sectionID=";
        BaseApplication.getInstance().getRequestQueue().add(new CheckQuesIdRequest(url + "s201", results::add, errors::add));
        BaseApplication.getInstance().getRequestQueue().add(new CheckQuesIdRequest(url + "999", results::add, errors::add));
        // the refused one reaches the error listener alone, with its error
        await(() -> results.size() + errors.size() == 2);
        // Only one request succeeds, so results.get(0) is that one; its result string must contain
        // question 5005.
        assertTrue(((String) results.get(0).get("result")).contains("\"questionID\":\"5005\""));
        assertEquals(1, errors.size());
        assertNotNull(errors.get(0));
    }
}
