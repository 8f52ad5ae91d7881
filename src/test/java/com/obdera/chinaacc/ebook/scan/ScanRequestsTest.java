package com.obdera.chinaacc.ebook.scan;

import static com.obdera.chinaacc.ebook.scan.Await.await;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.scan.bean.ScanBook;
import com.obdera.chinaacc.ebook.scan.bean.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.request.QuestionAnalysisRequest;
import com.obdera.chinaacc.ebook.scan.request.ScanResultRequest;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A scanned code page (the scanner hands its code and page over in PageExtra) and one of its questions' analysis. */
@RunWith(RobolectricTestRunner.class)
public class ScanRequestsTest {

    @Test
    public void scanResultThenQuestionAnalysis() throws Exception {
        StubServer.start();
        PageExtra.setAccountPhone("c1001");
        PageExtra.setLoginType(12);
        Message[] got = new Message[1];
        new ScanResultRequest(msg -> got[0] = Message.obtain(msg)).request();
        await(() -> got[0] != null);
        assertEquals(0, got[0].what);
        ScanBook book = (ScanBook) got[0].obj;
        assertEquals("初级会计实务应试指南", book.getBookName());
        assertEquals(2, book.getQuestionList().size());
        assertEquals(2, book.getPointList().size());

        got[0] = null;
        QuestionAnalysisRequest analysis = new QuestionAnalysisRequest(msg -> got[0] = Message.obtain(msg));
        analysis.setQuestion(book.getQuestionList().get(0));
        analysis.send();
        await(() -> got[0] != null);
        assertEquals(0, got[0].what);
        ScanQuestion question = (ScanQuestion) got[0].obj;
        assertEquals("62%", question.getAccuracy());
        assertEquals(2, question.getRalatePoint().size());
    }
}
