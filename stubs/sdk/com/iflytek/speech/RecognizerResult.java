// Stands in for the iFlytek speech SDK class com.iflytek.speech.RecognizerResult: one piece of recognized text.
package com.iflytek.speech;

public class RecognizerResult {
    public String text;

    public RecognizerResult(String text) {
        this.text = text;
    }
}
