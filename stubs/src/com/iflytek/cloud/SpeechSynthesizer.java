package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for iFlytek's SpeechSynthesizer (the speech SDK can't be had here). It speaks nothing:
 * each text is reported as spoken, begin and then completed, after a time that grows with its
 * length (PER_CHAR_MS per character); pause holds the completion back and resume lets it come.
 */
public class SpeechSynthesizer {

    private static final long PER_CHAR_MS = 100;

    private static SpeechSynthesizer synthesizer;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private SynthesizerListener listener;

    private Runnable completion;

    private long remaining;

    private long startedAt;

    private boolean paused;

    public static synchronized SpeechSynthesizer createSynthesizer(Context context) {
        if (synthesizer == null) {
            synthesizer = new SpeechSynthesizer();
        }
        return synthesizer;
    }

    public static SpeechSynthesizer getSynthesizer() {
        return synthesizer;
    }

    /**
     * Ignores key and value and always returns true, unlike iFlytek's, so no voice or engine
     * setting takes effect.
     */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking();
        this.listener = listener;
        paused = false;
        final SynthesizerListener l = listener;
        completion = new Runnable() {
            @Override
            public void run() {
                completion = null;
                l.onSpeakProgress(100, 0, 0);
                l.onCompleted(null);
            }
        };
        l.onSpeakBegin();
        // No audio is made: completion comes at 100 ms per character, at least 100 ms, so 12
        // characters give 1200 ms.
        remaining = Math.max(1, text.length()) * PER_CHAR_MS;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completion, remaining);
        return 0;
    }

    public void pauseSpeaking() {
        if (completion != null && !paused) {
            paused = true;
            handler.removeCallbacks(completion);
            remaining = Math.max(0, remaining - (SystemClock.uptimeMillis() - startedAt));
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (completion != null && paused) {
            paused = false;
            startedAt = SystemClock.uptimeMillis();
            listener.onSpeakResumed();
            handler.postDelayed(completion, remaining);
        }
    }

    public void stopSpeaking() {
        if (completion != null) {
            handler.removeCallbacks(completion);
            completion = null;
        }
        paused = false;
    }

    public boolean isSpeaking() {
        return completion != null && !paused;
    }

    public boolean destroy() {
        stopSpeaking();
        synchronized (SpeechSynthesizer.class) {
            if (synthesizer == this) {
                synthesizer = null;
            }
        }
        return true;
    }
}
