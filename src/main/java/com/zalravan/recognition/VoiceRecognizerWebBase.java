/*
 * Declares the shared contract for web speech recognizers: four execute overloads that take the
 * recording's location and the expected sentence, and optionally a separate display text and a
 * vanishing list. Scored SentenceObj results go to the public listener field.
 */
package com.zalravan.recognition;

import android.content.Context;

import com.zalravan.recognition.data.SentenceObj;

public abstract class VoiceRecognizerWebBase {

    /**
     * Read when a result is delivered; if it is null, the Azure implementation drops the result.
     */
    public VoiceRecognizerWebBaseListener listener;

    public VoiceRecognizerWebBase(Context context) {

    }

    abstract public void execute(String filename, String filepath, String samplerate, String sentence, String mcode, Integer teacherduration, Integer realortestcode);

    abstract public void execute(String filename, String filepath, String samplerate, String sentence, String mcode, Integer teacherduration, String[] mVanishingList, Integer realortestcode);

    abstract public void execute(String filename, String filepath, String samplerate, String senetnce, String textsentence, String mcode, Integer teacherduration, Integer realortestcode);

    abstract public void execute(String filename, String filepath, String samplerate, String sentence, String textSentence, String mcode, Integer teacherduration, String[] mVanishingList, Integer realortestcode);

    public interface VoiceRecognizerWebBaseListener {
        void onResult(SentenceObj senObj);
    }
}
