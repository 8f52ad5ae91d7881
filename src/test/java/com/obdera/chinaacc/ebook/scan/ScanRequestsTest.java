/*
 * Tests the scan requests against the stub server. Each request hands its result to a callback as
 * an Android Message. Because a Message may be recycled after delivery, each callback keeps a copy
 * made with Message.obtain, and the test polls until that copy is there. The first test chains two
 * requests, taking the question for the analysis request from the ScanBook in the scan reply.
 * Result code 0 is checked on the successful paths and -2 on the unparsable reply.
 */
package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.Await.await;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.scan.bean.ScanBook;
import com.obdera.chinaacc.ebook.scan.bean.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.request.CheckSupportAskRequest;
import com.obdera.chinaacc.ebook.scan.request.QuestionAnalysisRequest;
import com.obdera.chinaacc.ebook.scan.request.ScanResultRequest;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A scanned code page (the scanner hands its code and page over in PageExtra) and one of its questions' analysis; whether a board takes questions. */
@RunWith(RobolectricTestRunner.class)
public class ScanRequestsTest {

    @Test
    public void scanResultThenQuestionAnalysis() throws Exception {
        StubServer.start();
        PageExtra.setAccountPhone("c1001");
        PageExtra.setLoginType(12);
        // A one-slot array lets the lambda store the message, since a local captured by a lambda
        // must be effectively final.
        Message[] got = new Message[1];
        new ScanResultRequest(msg -> got[0] = Message.obtain(msg)).request();
        await(() -> got[0] != null);
        assertEquals(0, got[0].what);
        ScanBook book = (ScanBook) got[0].obj;
        assertEquals("初级会计实务应试指南", book.getBookName());
        assertEquals(2, book.getQuestionList().size());
        assertEquals(2, book.getPointList().size());

        // Cleared so the wait below passes only on the analysis reply, not on the scan reply still
        // in the slot.
        got[0] = null;
        QuestionAnalysisRequest analysis = new QuestionAnalysisRequest(msg -> got[0] = Message.obtain(msg));
        // The first question from the scan result is passed in, and the analysis is read back from
        // the message's obj.
        analysis.setQuestion(book.getQuestionList().get(0));
        analysis.send();
        await(() -> got[0] != null);
        assertEquals(0, got[0].what);
        ScanQuestion question = (ScanQuestion) got[0].obj;
        assertEquals("62%", question.getAccuracy());
        assertEquals(2, question.getRalatePoint().size());
    }

    /** A question the server gives no related points for: its analysis still comes (with none). */
    @Test
    public void analysisWithoutRelatedPoints() throws Exception {
        StubServer.start();
        Message[] got = new Message[1];
        ScanQuestion question = new ScanQuestion();
        // Only the id is set; accuracy and related points are asserted on this same object after
        // the reply.
        question.setQuestionID("5003");
        QuestionAnalysisRequest analysis = new QuestionAnalysisRequest(msg -> got[0] = Message.obtain(msg));
        analysis.setQuestion(question);
        analysis.send();
        await(() -> got[0] != null);
        assertEquals(0, got[0].what);
        // Read from the question passed in rather than from the message, so the reply is expected
        // to be written into that object.
        assertEquals("71%", question.getAccuracy());
        assertEquals(0, question.getRalatePoint().size());
    }

    /** A board check answered with a page that is not JSON reaches the caller once, as a failure. */
    @Test
    public void supportCheckWithABadReplyFailsOnce() throws Exception {
        // The route is overridden to answer with an HTML body, so the reply cannot be parsed as
        // JSON.
        StubServer.start().on("/newApi/scan/checkSupportAsk.shtm", req -> StubServer.Res.text("text/html", "<html>502</html>"));
        // A thread-safe list keeps every delivery, so a second callback would be counted instead
        // of overwriting the first.
        List<Message> got = new CopyOnWriteArrayList<>();
        new CheckSupportAskRequest(RuntimeEnvironment.getApplication(), "11", null, msg -> got.add(Message.obtain(msg))).send();
        await(() -> !got.isEmpty());
        // Exactly one message with code -2, so the failure is not reported twice.
        assertEquals(1, got.size());
        assertEquals(-2, got.get(0).what);
    }
}
