/*
 * Drives read-aloud through the read_sound button and checks the synthesizer's isSpeaking flag.
 * Taps at the page centre pause and resume, pages advance on their own while looper time passes,
 * and Back or the last readable trial page ends playback. Page position is folded into a single
 * number, pageIndex + 100 × htmlIndex, so moving into a new unit also counts as progress.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.stub.StubServer;
import com.iflytek.cloud.SpeechSynthesizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** 朗读：逐句朗读并自动翻页，点页面暂停和继续（SDK 35 的引擎），返回键停止，读到能读的最后一页自己停止。 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

    @Test
    public void readsPausesResumesAndStops() throws Exception {
        StubServer.start();
        ReadActivity a = ReadTests.open(false);
        ReadView view = (ReadView) a.findViewById(R.id.read);
        a.findViewById(R.id.read_sound).performClick();
        assertTrue(a.isSoundPlaying);
        // The synthesizer is read through its static getSynthesizer, the instance the reader
        // drives.
        assertTrue(SpeechSynthesizer.getSynthesizer().isSpeaking());

        // a tap on the page pauses the engine in use and shows the panel; another resumes
        tap(view);
        assertFalse(SpeechSynthesizer.getSynthesizer().isSpeaking());
        tap(view);
        assertTrue(SpeechSynthesizer.getSynthesizer().isSpeaking());

        // sentences are spoken one by one, pages turn by themselves
        int page = ReadView.getPageIndex() + 100 * ReadView.getHtmlIndex();
        for (int i = 0; i < 200 && ReadView.getPageIndex() + 100 * ReadView.getHtmlIndex() == page; i++) {
            // Each round advances the main looper 10 s and sleeps 5 ms so background work can post
            // back; 200 rounds bound the wait.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(5);
        }
        assertTrue(ReadView.getPageIndex() + 100 * ReadView.getHtmlIndex() > page);

        // onKeyDown is called directly with a Back down event, which must stop playback.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isSoundPlaying);
        assertFalse(SpeechSynthesizer.getSynthesizer().isSpeaking());
    }

    @Test
    public void stopsAtTheEndOfTheTrialWithoutThePanel() throws Exception {
        StubServer.start();
        ReadActivity a = ReadTests.open(false);
        ReadView view = (ReadView) a.findViewById(R.id.read);
        // the last page a trial reader may read
        for (int i = 0; i < 50 && (ReadView.getHtmlIndex() < 1 || ReadPageCache.getInstance(3).state != 3); i++) {
            view.turnNextPage();
            // After each turn the test waits for instance 2's state 1 and a visible view, the
            // ready condition ReadTests.open also uses.
            ReadTests.await(() -> ReadPageCache.getInstance(2).state == 1 && view.getVisibility() == View.VISIBLE);
        }
        a.findViewById(R.id.read_sound).performClick();
        assertTrue(a.isSoundPlaying);
        // Looper time is advanced until playback clears isSoundPlaying by itself, with at most 200
        // rounds of 10 s.
        for (int i = 0; i < 200 && a.isSoundPlaying; i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertFalse(a.isSoundPlaying);
        assertFalse(SpeechSynthesizer.getSynthesizer().isSpeaking());
    }

    /**
     * A tap at the view's centre, 50 ms from down to up, followed by one idle so the handlers run.
     */
    private static void tap(ReadView view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
