/*
 * Callback through which VoiceRecognizerWeb hands each recognition result to its client.
 */
package com.zalravan.recognition;

import com.zalravan.recognition.data.SentenceObj;

public interface OnMSTT {
    void getSentenceObj(SentenceObj sentenceObj);
}
