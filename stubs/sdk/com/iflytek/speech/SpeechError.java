package com.iflytek.speech;

/**
 * Stand-in for the iFlytek speech SDK's SpeechError: why a recognition session ended badly.
 */
public class SpeechError extends Exception {
    public SpeechError(String message) {
        super(message);
    }
}
