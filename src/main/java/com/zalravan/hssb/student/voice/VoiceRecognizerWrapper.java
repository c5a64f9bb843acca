/*
 * Wraps VoiceRecognizerWeb so each screen runs speech recognition and scoring the same way.
 * setSTTInfo loads server settings into static fields that every instance shares. The constructor
 * builds the recognizer and gives it the current API keys. setListener installs a callback that
 * may overwrite the total score before the result reaches the caller. execute either sends audio
 * to the recognizer or, when STT is off, posts a made-up result with a fixed score. Call
 * setSTTInfo before constructing, and setListener before execute, or the settings and results are
 * not applied.
 */
package com.zalravan.hssb.student.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.recognition.OnMSTT;
import com.zalravan.recognition.VoiceRecoginzerWebConst;
import com.zalravan.recognition.VoiceRecognizerWeb;
import com.zalravan.recognition.data.SentenceObj;

// 음성 인식 관련 처리가 편재되어 있기 때문에 이 클래스를 공통으로 음성 인식 처리를 할 수 있도록 한다.
public class VoiceRecognizerWrapper {
    public static final String TAG = VoiceRecognizerWrapper.class.getSimpleName();

    public static final boolean IS_DEBUG = false;

    /**
     * These static settings start from VoiceRecognizerConst and are shared by all instances, so a
     * later setSTTInfo call also changes scoring for objects already created.
     */
    private static boolean sIsUseSTT = VoiceRecognizerConst.IS_USE_STT; // Speech To Text(음성 처리 인식 사용 여부)
    private static boolean sIsScoreFix = VoiceRecognizerConst.IS_SCORE_FIX; // 문장 길이에 따른 점수조정 기능을 활용할 지
    private static boolean sIsRecCheck = VoiceRecognizerConst.IS_REC_CHECK; // 점수 조정 시 음성 변환된 문장 길이를 체크할 지
    private static int sMaxLength = VoiceRecognizerConst.DEFAULT_MAX_LENGTH; // 인식시킬 문장의 길이가 [x]글자 이상일 경우에만 점수 조정 처리
    private static int sRecLength = VoiceRecognizerConst.DEFAULT_REC_LENGTH; // 음성 변환된 문장 길이가 [y]글자 이상일 경우에만 점수 조정 처리
    private static int sFixedScore = VoiceRecognizerConst.DEFAULT_FIXED_SCORE; // 조정할 점수 (실제 점수는 값 * 16.6)
    public static VoiceRecoginzerWebConst.ASRType sASRType = VoiceRecoginzerWebConst.ASRType.HYBRID;
    /**
     * Stays null until setSTTInfo runs; VoiceRecognizerWeb.setAPIKeys ignores a null array, so a
     * wrapper built earlier keeps the recognizer's own keys.
     */
    private static String[] sAPIKeys;

    /**
     * The expected sentence from the latest execute call; skipSTT and the score fix read it later,
     * when the result arrives.
     */
    private String mSentence = null;

    private VoiceRecognizerWeb mVru = null;
    public MSTTListener mListener = null;

    // 서버에서 받은 STT 설정 및 API 키를 적용한다.
    public static void setSTTInfo(STTInfo sttInfo) {
        if (sttInfo != null) {
            sIsUseSTT = sttInfo.is_use_stt;
            sIsScoreFix = sttInfo.is_score_fix;
            sIsRecCheck = sttInfo.is_rec_check;
            sMaxLength = sttInfo.max_length;
            sRecLength = sttInfo.rec_length;
            sFixedScore = sttInfo.fixed_score;
            // Always five entries in key order, which meets the length of at least 5 that
            // setAPIKeys requires; missing keys stay null here.
            sAPIKeys = new String[]{sttInfo.api_key1, sttInfo.api_key2, sttInfo.api_key3, sttInfo.api_key4, sttInfo.api_key5};
            Log.i(TAG, "sIsUseSTT = " + sIsUseSTT + ", sIsScoreFix = " + sIsScoreFix + ", sIsRecCheck = " + sIsRecCheck
                    + ", sMaxLength = " + sMaxLength + ", sRecLength = " + sRecLength + ", sFixedScore = " + sFixedScore);
        }
    }

    public VoiceRecognizerWrapper(Context context) {
        // sASRType is read once here to pick the recognizer; changing it later only affects the
        // GOOGLE check in getFixedResult.
        mVru = new VoiceRecognizerWeb(context, sASRType);
        // 설정된 API 키를 적용한다.
        mVru.setAPIKeys(sAPIKeys, 0);
    }

    /** 음성 인식 API를 호출한다. */
    public void execute(String filepath, String language, String accessToken, String sentence, String soundID, Integer totalScore, Integer timeout) {
        this.execute(filepath, language, accessToken, sentence, sentence, soundID, totalScore, timeout);
    }

    /** 음성 인식 API를 호출한다. */
    public void execute(String filepath, String language, String accessToken, String sentence, String witSentence, String soundID, Integer totalScore,
                        Integer timeout) {
        if (mVru != null) {
            // Stored before branching because both the skip path and the score fix read it
            // asynchronously.
            mSentence = sentence;
            if (sIsUseSTT) {
                mVru.execute(filepath, language, accessToken, sentence, witSentence, soundID, totalScore, timeout);
            } else {
                skipSTT();
            }
        }
    }

    public void execute(String filepath, String language, String accessToken, String sentence, String soundID, Integer totalScore, String[] exceptSentences,
                        Integer timeout) {
        this.execute(filepath, language, accessToken, sentence, sentence, soundID, totalScore, exceptSentences, timeout);
    }

    public void execute(String filepath, String language, String accessToken, String sentence, String witSentence, String soundID, Integer totalScore,
                        String[] exceptSentences, Integer timeout) {
        if (mVru != null) {
            mSentence = sentence;
            if (sIsUseSTT) {
                mVru.execute(filepath, language, accessToken, sentence, witSentence, soundID, totalScore, exceptSentences, timeout);
            } else {
                skipSTT();
            }
        }
    }

    /**
     * Builds a result without recognition: both sentences are the expected text and both scores
     * are sFixedScore * 16.6, e.g. 6 gives 99.6. It bypasses getFixedResult and does nothing when
     * no listener is set.
     */
    public void skipSTT() {
        if (mListener != null) {
            // Posting to the main looper delivers the result later on the UI thread, like an
            // asynchronous recognizer would.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    SentenceObj sentence = new SentenceObj();
                    double score = sFixedScore * 16.6;
                    sentence.setRec_sentence(mSentence);
                    sentence.setNative_sentence(mSentence);
                    sentence.setScore(score);
                    sentence.setTotal_score(score);

                    Log.e(TAG, "skipSTT - fixedScore = " + score);
                    mListener.onResult(sentence);
                }
            });
        }
    }

    public interface MSTTListener {
        void onResult(SentenceObj result);
    }

    /**
     * Replaces any earlier mstt callback on the recognizer; only results arriving after this call
     * are passed through the score fix.
     */
    public void setListener(MSTTListener listener) {
        if (mVru != null) {
            this.mListener = listener;
            mVru.mstt = new OnMSTT() {
                public void getSentenceObj(SentenceObj result) {
                    if (mListener != null) {
                        result = getFixedResult(result);
                        mListener.onResult(result);
                    }
                }

                private SentenceObj getFixedResult(SentenceObj result) {
                    Log.i(TAG, "mVru.isRetry = " + mVru.isRetry);
                    // With the default HYBRID type this returns early, so scores are adjusted only
                    // when sASRType is GOOGLE.
                    if (sASRType != VoiceRecoginzerWebConst.ASRType.GOOGLE) {
                        // GOOGLE 이외의 인식기는 점수를 조정하지 않는다.
                        return result;
                    }

                    if (sIsScoreFix) {
                        try {
                            String sentence = mSentence;
                            String recSentence = result.getRec_sentence();
                            double score = result.getTotal_score();
                            int sentenceLength = sentence.length();
                            int recLength = recSentence.length();
                            Log.i(TAG, "sentence = " + sentence + ", recSentence = " + recSentence + ", score = " + score
                                    + ", sentenceLength = " + sentenceLength + ", recLength = " + recLength);

                            if (sentenceLength >= sMaxLength) {
                                // Equivalent to "not checking, or recognized length at least
                                // sRecLength". Example: a 35-character sentence, 12 recognized
                                // characters, limits 30 and 10, fixed value 6 sets total score to
                                // 99.6, even if the real score was higher.
                                if (!sIsRecCheck || sIsRecCheck && recLength >= sRecLength) {
                                    double fixedScore = sFixedScore * 16.6;
                                    Log.e(TAG, "score = " + score + ", fixedScore = " + fixedScore);
                                    result.setTotal_score(fixedScore);
                                }
                            }
                        } catch (Exception ex) {
                            // A null sentence or recognized text throws before setTotal_score, so
                            // the result is returned unchanged.
                            ex.printStackTrace();
                        }
                    }

                    return result;
                }
            };
        }
    }
}
