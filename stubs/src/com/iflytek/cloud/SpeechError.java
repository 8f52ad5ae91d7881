package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's SpeechError (the speech SDK can't be had here): an error code and its
 * description.
 */
public class SpeechError extends Exception {

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
