/*
 * Wraps an Android TextToSpeech engine set to Korean, which speaks text only after the engine's
 * asynchronous init callback succeeds. The constructor registers this object as the listener, and
 * onInit enables speaking. speak interrupts whatever is still being spoken, and shutdown stops and
 * releases the engine.
 */
package com.zalravan.hssb.student.standard.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class TTSManager implements TextToSpeech.OnInitListener {
    private TextToSpeech tts;
    /**
     * Set true only in onInit, when init succeeded and setLanguage reported neither missing nor
     * unsupported Korean data; until then speak only logs an error.
     */
    private boolean isInitialized = false;

    public TTSManager(Context context) {
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.KOREAN);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TtsLog", "This Language is not supported");
            } else {
                isInitialized = true;
            }
        } else {
            Log.e("TtsLog", "Initialization Failed!");
        }
    }

    public void speak(String txt) {
        if (isInitialized) {
            tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            Log.e("TtsLog", "TTS Not Initialized to Speak");
        }
    }

    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }
}
