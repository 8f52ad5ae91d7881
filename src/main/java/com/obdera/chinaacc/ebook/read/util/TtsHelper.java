/*
 * Holds a process-wide SpeechSynthesizer singleton for reading aloud, created on the first
 * getInstance call. release stops playback and clears the instance, so the next getInstance
 * creates a new synthesizer.
 */
package com.obdera.chinaacc.ebook.read.util;

import android.content.Context;

import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

/**
 * 讯飞语音朗读（API 26 以下）
 */
public class TtsHelper {

    private static TtsHelper instance;

    private SpeechSynthesizer synthesizer;

    private TtsHelper(Context context) {
        synthesizer = SpeechSynthesizer.createSynthesizer(context.getApplicationContext());
        synthesizer.setParameter("voice_name", "xiaoyan");
        synthesizer.setParameter("speed", "50");
    }

    /**
     * The context is used only when the instance is first created. Later calls ignore it.
     */
    public static synchronized TtsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TtsHelper(context);
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.synthesizer.stopSpeaking();
            instance = null;
        }
    }

    /**
     * Each call passes its own listener, unlike TtsPlayer, which keeps one listener.
     */
    public void speak(String text, SynthesizerListener listener) {
        synthesizer.startSpeaking(text, listener);
    }

    public void stop() {
        synthesizer.stopSpeaking();
    }

    public void pause() {
        synthesizer.pauseSpeaking();
    }

    public void resume() {
        synthesizer.resumeSpeaking();
    }
}
