/*
 * Wraps a SpeechSynthesizer for reading aloud. One listener is stored and passed with every
 * sentence, and the caller drives playback with speak, pause, resume and stop.
 */
package com.obdera.chinaacc.ebook.read.tts;

import android.content.Context;

import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

/**
 * 朗读播放器（API 26 及以上），一个监听器对应所有句子
 */
public class TtsPlayer {

    private SpeechSynthesizer synthesizer;

    /**
     * speak passes the current listener with each call. Changing it affects only sentences started
     * after the change.
     */
    private SynthesizerListener listener;

    public TtsPlayer(Context context) {
        synthesizer = SpeechSynthesizer.createSynthesizer(context.getApplicationContext());
        synthesizer.setParameter("voice_name", "xiaoyan");
    }

    public SynthesizerListener getListener() {
        return listener;
    }

    public void setListener(SynthesizerListener listener) {
        this.listener = listener;
    }

    public void speak(String text) {
        synthesizer.startSpeaking(text, listener);
    }

    public void pause() {
        synthesizer.pauseSpeaking();
    }

    public void resume() {
        synthesizer.resumeSpeaking();
    }

    public void stop() {
        synthesizer.stopSpeaking();
    }

    /**
     * release stops playback and drops the listener but keeps the synthesizer. A later speak call
     * would pass a null listener.
     */
    public void release() {
        synthesizer.stopSpeaking();
        listener = null;
    }
}
