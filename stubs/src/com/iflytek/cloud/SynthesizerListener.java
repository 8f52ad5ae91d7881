package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Stand-in for iFlytek's SynthesizerListener (the speech SDK can't be had here): the callbacks the
 * synthesizer reports while it speaks a text.
 */
public interface SynthesizerListener {

    void onSpeakBegin();

    void onSpeakPaused();

    void onSpeakResumed();

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
