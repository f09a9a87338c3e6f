package com.iflytek.speech;

/**
 * Stand-in for the iFlytek speech SDK's RecognizerResult: one recognized text.
 */
public class RecognizerResult {
    public String text;
}
