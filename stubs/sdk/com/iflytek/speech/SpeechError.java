// Stands in for the iFlytek speech SDK class com.iflytek.speech.SpeechError: why a recognition ended without a result.
package com.iflytek.speech;

public class SpeechError {
    private final String errorDesc;

    public SpeechError(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
