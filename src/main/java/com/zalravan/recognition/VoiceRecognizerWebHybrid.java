/*
 * Picks one of two recognizer engines for each request, by whether the expected sentence is a
 * single word, and passes the chosen engine's result on to its own listener. Both engines are
 * built once in init with this object as their listener, so their onResult calls arrive here and
 * are forwarded unchanged. Every execute overload passes its arguments through to the matching
 * overload on the chosen engine.
 */
package com.zalravan.recognition;

import android.content.Context;
import android.util.Log;

import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.util.StringUtil;

public class VoiceRecognizerWebHybrid
        extends VoiceRecognizerWebBase
        implements VoiceRecognizerWebBase.VoiceRecognizerWebBaseListener
{
    private String tag;
    private VoiceRecognizerWebWhisper mVRWhisper = null;
    private VoiceRecognizerWebAzure mVRAzure = null;

    public VoiceRecognizerWebHybrid(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        this.tag = this.getClass().getSimpleName();
        mVRWhisper = new VoiceRecognizerWebWhisper(context);
        // Registering this object as the listener routes both engines' results through onResult
        // below.
        mVRWhisper.listener = this;
        mVRAzure = new VoiceRecognizerWebAzure(context);
        mVRAzure.listener = this;
    }

    @Override
    public void onResult(SentenceObj senObj)
    {
        // Forwards the result object as it is; this.listener is called without a null check.
        this.listener.onResult(senObj);
    }

    @Override
    public void execute(String _filename, String _filepath, String _samplerate, String _sentence, String _mcode, Integer _teacherduration, Integer _realortestcode)
    {
        // Each overload calls the overload with the same arity on the chosen engine, so that
        // engine applies its own argument checks.
        getVoiceRecognizer(_sentence).execute(_filename, _filepath, _samplerate, _sentence, _mcode, _teacherduration, _realortestcode);
    }

    @Override
    public void execute(String _filename, String _filepath, String _samplerate, String _sentence, String _textsentence, String _mcode, Integer _teacherduration, Integer _realortestcode)
    {
        getVoiceRecognizer(_sentence).execute(_filename, _filepath, _samplerate, _sentence, _textsentence, _mcode, _teacherduration, _realortestcode);
    }

    @Override
    public void execute(String _filename, String _filepath, String _samplerate, String _sentence, String _mcode, Integer _teacherduration, String[] _vanishingList, Integer _realortestcode)
    {
        getVoiceRecognizer(_sentence).execute(_filename, _filepath, _samplerate, _sentence, _mcode, _teacherduration, _vanishingList, _realortestcode);
    }

    @Override
    public void execute(String _filename, String _filepath, String _samplerate, String _sentence, String _textsentence, String _mcode, Integer _teacherduration, String[] _vanishingList, Integer _realortestcode)
    {
        getVoiceRecognizer(_sentence).execute(_filename, _filepath, _samplerate, _sentence, _textsentence, _mcode, _teacherduration, _vanishingList, _realortestcode);
    }

    private VoiceRecognizerWebBase getVoiceRecognizer(String _sentence)
    {
        // A sentence that StringUtil.isSingleWord accepts goes to Azure, and anything else goes to
        // Whisper. Only the sentence decides this, never the dictation text.
        if (StringUtil.isSingleWord(_sentence))
        {
            Log.i(tag, "Engine : Azure");
            return mVRAzure;
        }
        else
        {
            Log.i(tag, "Engine : Whisper");
            return mVRWhisper;
        }
    }
}
