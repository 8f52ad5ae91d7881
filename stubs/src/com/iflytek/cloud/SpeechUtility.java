package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for iFlytek's SpeechUtility (the speech SDK can't be had here). createUtility keeps the
 * parameters the app passes and returns the utility, as the real one does.
 */
public class SpeechUtility {

    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }

    public static SpeechUtility getUtility() {
        return utility;
    }
}
