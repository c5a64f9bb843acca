/*
 * Facade over one recognition back end chosen at construction. init creates the matching
 * VoiceRecognizerWebBase subclass and registers itself as its listener. Each execute overload
 * forwards unchanged to that recognizer. Results return through onResult, which copies the Whisper
 * retry flag and then passes them to mstt. setAPIKeys lets the caller change the keys, but only a
 * Whisper recognizer uses them.
 */
package com.zalravan.recognition;

import android.content.Context;
import android.util.Log;

import com.zalravan.recognition.data.SentenceObj;

public class VoiceRecognizerWeb implements VoiceRecoginzerWebConst, VoiceRecognizerWebBase.VoiceRecognizerWebBaseListener {
    private static final String TAG = "VoiceRecognizerWeb";

    public boolean isRetry = false;

    VoiceRecognizerWebBase recognizer;
    public OnMSTT mstt;

    public VoiceRecognizerWeb(Context context) {
        init(context, ASRType.HYBRID);
    }

    public VoiceRecognizerWeb(Context context, ASRType asrType) {
        init(context, asrType);
    }

    private void init(Context context, ASRType asrType) {
        Log.i(TAG, "------------------------------------------------------------------------------");
        Log.i(TAG, "ASRType : " + asrType.name());
        // Each of the five enum values selects its own recognizer class; the single-argument
        // constructor uses HYBRID.
        switch (asrType) {
            case GOOGLE:
                recognizer = new VoiceRecognizerWebGoogle(context);
                break;
            case WHISPER:
                recognizer = new VoiceRecognizerWebWhisper(context);
                break;
            case WIT_AI:
                recognizer = new VoiceRecognizerWebWitAI(context);
                break;
            case AZURE:
                recognizer = new VoiceRecognizerWebAzure(context);
                break;
            case HYBRID:
                recognizer = new VoiceRecognizerWebHybrid(context);
                break;
            default:
                break;
        }
        if (recognizer != null) {
            // Without this registration the recognizer's results would never reach onResult and
            // mstt.
            recognizer.listener = this;
        }
    }

    /**
     * The execute overloads differ only in the optional witSentence and exceptSentences arguments
     * and forward them in the same order.
     */
    public void execute(String filePath, String language, String wit, String sentence, String soundID, Integer timeout, Integer score) {
        recognizer.execute(filePath, language, wit, sentence, soundID, timeout, score);
    }

    public void execute(String filePath, String language, String wit, String sentence, String witSentence, String soundID, Integer timeout,
                        Integer score) {
        recognizer.execute(filePath, language, wit, sentence, witSentence, soundID, timeout, score);
    }

    public void execute(String filePath, String language, String wit, String sentence, String soundID, Integer timeout, String[] exceptSentences,
                        Integer score) {
        recognizer.execute(filePath, language, wit, sentence, soundID, timeout, exceptSentences, score);
    }

    public void execute(String filePath, String language, String wit, String sentence, String witSentence, String soundID, Integer timeout,
                        String[] exceptSentences, Integer score) {
        recognizer.execute(filePath, language, wit, sentence, witSentence, soundID, timeout, exceptSentences, score);
    }

    @Override
    public void onResult(SentenceObj sentenceObj) {
        if (mstt != null) {
            // isRetry is copied before the callback so a listener reading it inside getSentenceObj
            // sees the value for this result; for other recognizers it keeps its last value.
            if (recognizer instanceof VoiceRecognizerWebWhisper) {
                isRetry = ((VoiceRecognizerWebWhisper) recognizer).isRetry;
            }

            // Results are dropped when no mstt is set.
            mstt.getSentenceObj(sentenceObj);   // 등록된 콜백을 호출
        }
    }

    /**
     * @category setAPIKeys() : API KEY를 바꿔줘야 할 일이 있을 경우 변경하기 위한 메쏘드
     */
    public void setAPIKeys(String[] apiKeys) {
        setAPIKeys(apiKeys, 0);
    }

    /**
     * @param retryCnt :
     * 0 (기본값) = [Key1Idx], [3], [4] 순서
     * 1 = [3], [4], [Key1Idx] 순서
     * 2 = [4], [3], [Key1Idx] 순서
     * Whisper 인식기에 설정되는 API Key의 순서를 조정하기 위한 값
     */
    public void setAPIKeys(String[] apiKeys, int retryCnt) {
        // Arrays with fewer than five entries are ignored, since indexes 3 and 4 are read below;
        // the index from getKey1Idx must also fall within the array.
        if (apiKeys != null && apiKeys.length >= 5 && recognizer != null) {
            if (recognizer instanceof VoiceRecognizerWebWhisper) {
                VoiceRecognizerWebWhisper recognizerWhisper = (VoiceRecognizerWebWhisper) recognizer;
                // Example with retryCnt 1: key 1 gets apiKeys[3], key 2 gets apiKeys[4], and key 3
                // gets the entry at getKey1Idx. Any value other than 1 or 2 uses the order for 0.
                switch (retryCnt) {
                    case 2:
                        recognizerWhisper.WhisperAPIKey1 = apiKeys[4];
                        recognizerWhisper.WhisperAPIKey2 = apiKeys[3];
                        recognizerWhisper.WhisperAPIKey3 = apiKeys[recognizerWhisper.getKey1Idx()];

                        break;
                    case 1:
                        recognizerWhisper.WhisperAPIKey1 = apiKeys[3];
                        recognizerWhisper.WhisperAPIKey2 = apiKeys[4];
                        recognizerWhisper.WhisperAPIKey3 = apiKeys[recognizerWhisper.getKey1Idx()];

                        break;
                    case 0:
                    default:
                        recognizerWhisper.WhisperAPIKey1 = apiKeys[recognizerWhisper.getKey1Idx()];
                        recognizerWhisper.WhisperAPIKey2 = apiKeys[3];
                        recognizerWhisper.WhisperAPIKey3 = apiKeys[4];

                        break;
                }
            }
        }
    }

}
