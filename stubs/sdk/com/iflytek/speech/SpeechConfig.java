package com.iflytek.speech;

/**
 * Stand-in for the iFlytek speech SDK's SpeechConfig: the sample rates a recognizer can be set to.
 */
public class SpeechConfig {
    public enum RATE {
        rate16k
    }
}
