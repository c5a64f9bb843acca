/*
 * Sends a recorded WAV file to a speech recognition REST endpoint on a background thread, scores
 * the recognized text against the expected sentence, and hands the result to the listener on the
 * main thread. Each execute overload stores its inputs in fields and then starts a worker running
 * handleRecognition, which writes a header-corrected copy of the WAV, posts it, parses the
 * response and compares words. endcallback then either delivers the result or, when nothing was
 * recognized and no retry has happened yet, re-runs the same inputs through
 * VoiceRecognizerWebWhisper with this object as its listener. Every execute call overwrites the
 * fields that the worker reads.
 */
package com.zalravan.recognition;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.data.SpObj;
import com.zalravan.recognition.util.NumberUtil;
import com.zalravan.recognition.util.ParsingUtil;
import com.zalravan.recognition.util.StringUtil;
import com.zalravan.hssb.student.standard.ServiceCommon;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

public class VoiceRecognizerWebAzure extends VoiceRecognizerWebBase implements VoiceRecognizerWebBase.VoiceRecognizerWebBaseListener {

    private String filename, filepath, samplerate, sentence, textsentence, mcode;
    /**
     * Name of the header-corrected copy written into the same directory as the input; each run
     * overwrites it.
     */
    private String fixedName = "fixed.wav";
    private Integer teacherduration, realortestcode;
    /**
     * Set once the Whisper fallback has started, so an empty result after that is delivered
     * instead of retried again; onResult clears it.
     */
    public boolean isRetry = false;
    private String tag = getClass().getSimpleName();
    protected static int no = 0, yes = 1;
    /**
     * Only set by the overloads that take a vanishing list; whether it is non-null decides which
     * Whisper overload the retry calls.
     */
    private String mVanishingList[];
    /**
     * Static, so every retry passes the context of the most recently constructed instance to the
     * Whisper recognizer.
     */
    private static Context mContext;
    private VoiceRecognizerWebWhisper recognizerWebWhisper;
    /**
     * Set to "-8" for null inputs and "-6" for any failure during the request or scoring.
     */
    String mErrorCode;

    private static final long MIN
            = 10000000L;
    private static final long MAX
            = 900000009999999L;

    final double PAIR = MIN
            + (Math.random() * (MAX - MIN))
            + 1;

    /**
     * Timestamps around the request; ngoogletime holds the elapsed milliseconds of a call that got
     * past the response check.
     */
    long nStart, nEnd, ngoogletime;

    private static String speechEndpoint = ServiceCommon.SERVER_URL + "speech/recognition/conversation/cognitiveservices/v1?language=en-US";
    private static String speechKey = "YOUR_SPEECH_KEY";
    private static String speechRegion = "koreacentral";

    public VoiceRecognizerWebAzure(Context context) {
        super(context);
        mContext = context;
    }

    private Thread backgroundThread;

    private Runnable backgroundRunnableSP = new Runnable() {
        public void run() {
            handleRecognition(false);
        }
    };

    private Runnable backgroundRunnableVIP = new Runnable() {
        public void run() {
            handleRecognition(true);
        }
    };

    /**
     * Runs on the worker thread. Any exception, including a non-200 status, is caught and turned
     * into an empty SentenceObj with error code "-6", so endcallback is reached in every case.
     */
    private void handleRecognition(boolean isVip) {
        SentenceObj tmp = null;
        AtomicReference<String> resultText = new AtomicReference<>("");
        float ratingScore = 0.0f;

        try {
            nStart = System.currentTimeMillis();
            URL url = new URL(speechEndpoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Ocp-Apim-Subscription-Key", speechKey);
            conn.setRequestProperty("Content-Type", "audio/wav; codecs=audio/pcm; samplerate=16000");
            // Pronunciation assessment is requested only for single-word sentences, whose
            // recognized text is later decided by the accuracy score instead.
            if (StringUtil.isSingleWord(sentence)) {
                Log.i(tag, "ReferenceText = " + sentence);
                String paConfig = "{\"ReferenceText\":\"" + sentence + "\"," +
                        "\"GradingSystem\":\"HundredMark\"," +
                        "\"Granularity\":\"Word\"," +
                        "\"Dimension\":\"Comprehensive\"}";
                // The assessment settings travel Base64-encoded without line breaks in a request
                // header, alongside the audio body.
                String pronunciationAssessment = Base64.encodeToString(paConfig.getBytes("UTF-8"), Base64.NO_WRAP);
                conn.setRequestProperty("Pronunciation-Assessment", pronunciationAssessment);
            }

            conn.setDoOutput(true);
            // Chunked mode streams the body without a known length, in 4096-byte chunks that match
            // the copy buffer below.
            conn.setChunkedStreamingMode(4096);

            String filepath1 = filepath + filename;
            String newPath = filepath + fixedName;
            // filepath is concatenated directly with the names, so it must end with a separator;
            // the upload reads the corrected copy, not the original.
            Util.fixWavHeader(filepath1, newPath);
            try (FileInputStream fis = new FileInputStream(newPath);
                 OutputStream os = conn.getOutputStream()) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                os.flush();
            }

            // The body comes from the input stream on 200 and from the error stream otherwise.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The \A delimiter makes next() return the whole body as one token.
                try (Scanner s = new Scanner(conn.getInputStream()).useDelimiter("\\A")) {
                    if (s.hasNext()) {
                        String response = s.next();
                        Log.i(tag, "REST API Response: " + response);
                        resultText.set(ParsingUtil.getAzureRestResult(response));
                        ratingScore = ParsingUtil.getAzureAccuracyScore(response);
                    } else {
                        Log.e(tag, "REST API Response OK, but no content.");
                        ratingScore = 0.0f;
                    }
                }
            } else {
                try (Scanner s = new Scanner(conn.getErrorStream()).useDelimiter("\\A")) {
                    String errorResponse = s.hasNext() ? s.next() : "No error content";
                    Log.e(tag, "REST API Error: " + responseCode + ", " + errorResponse);
                }
                // Throwing routes every non-200 response into the catch block, so it ends with
                // error code "-6".
                throw new IOException("HTTP Error: " + responseCode);
            }

            conn.disconnect();
            nEnd = System.currentTimeMillis();
            ngoogletime = nEnd - nStart;
            if (StringUtil.isSingleWord(sentence)) {
                Log.i(tag, "accuracyScore = " + ratingScore);
                // Single-word pass/fail: a score of 72.5 sets the result to the expected word
                // itself, while 39.9 sets it to an empty string.
                if (ratingScore >= 40) {
                    resultText.set(sentence);
                } else {
                    resultText.set("");
                }
            }

            String result = resultText.get();
            List<SpObj> swordList = ParsingUtil.getAzureResult(result);

            // The result is compared with both the spoken sentence and the display text, which are
            // the same string when the shorter overloads are used; the higher score wins, and
            // sobj1 wins ties.
            List<SentenceObj> senList1 = ParsingUtil.CompareSentence(StringUtil.StringReplace(sentence), swordList, 5);
            List<SentenceObj> senList2 = ParsingUtil.CompareSentence(StringUtil.StringReplace(textsentence), swordList, 5);

            SentenceObj sobj1 = ParsingUtil.bestScore(senList1);
            SentenceObj sobj2 = ParsingUtil.bestScore(senList2);
            SentenceObj obj = sobj1.getScore() >= sobj2.getScore() ? sobj1 : sobj2;

            if (isVip) {
                // Vanishing-list scoring applies only when the Half6-rounded score is at least 3.
                if (NumberUtil.Half6(obj.getScore()) >= 3)
                    obj = ParsingUtil.vipScore(obj, mVanishingList);
            }
            tmp = obj;

        } catch (Exception ex) {
            ex.printStackTrace();
            if (tmp == null)
                tmp = new SentenceObj();
            mErrorCode = "-6";
            Log.e(tag, "ASRThread : Azure Server Time error! code '-6'", ex);
        }
        endcallback(tmp);
    }

    /**
     * Reports null inputs with error code "-8" and a null result, which endcallback handles like
     * any empty result.
     */
    private void onError() {
        mErrorCode = "-8";
        Log.i(tag, "Input Parameter : null ");
        endcallback(null);
    }

    @Override
    public void execute(String filename, String filepath, String samplerate, String sentence, String mcode, Integer teacherduration, Integer realortestcode) {
        // Uses the sentence as the display text as well.
        execute(filename, filepath, samplerate, sentence, sentence, mcode, teacherduration, realortestcode);
    }

    @Override
    public void execute(String filename, String filepath, String samplerate, String sentence, String textsentence, String mcode, Integer teacherduration, Integer realortestcode) {
        if (filename == null || filepath == null || samplerate == null || sentence == null || mcode == null || teacherduration == null || realortestcode == null) {
            onError();
        } else {
            this.filename = filename;
            this.filepath = filepath;
            this.samplerate = samplerate;
            this.sentence = sentence;
            this.textsentence = textsentence;
            this.mcode = mcode;
            this.teacherduration = teacherduration;
            this.realortestcode = realortestcode;

            Log.i(tag, "Input Parameter : filename=" + filename + ", filepath=" + filepath + ", samplerate=" + samplerate + ", sentence=" + sentence +
                    ", mcode=" + mcode + ", teacherduration=" + teacherduration + ", realortestcode=" + realortestcode);
            // Replaces backgroundThread with a new worker; the SP runnable skips vanishing-list
            // scoring.
            backgroundThread = new Thread(backgroundRunnableSP);
            backgroundThread.start();
            Log.i(tag, "ASRThread : start");
        }
    }

    @Override
    public void execute(String filename, String filepath, String samplerate, String sentence, String mcode, Integer teacherduration, String[] mVanishingList, Integer realortestcode) {
        execute(filename, filepath, samplerate, sentence, sentence, mcode, teacherduration, mVanishingList, realortestcode);
    }

    @Override
    public void execute(String filename, String filepath, String samplerate, String sentence, String textsentence, String mcode, Integer teacherduration, String[] mVanishingList, Integer realortestcode) {
        if (filename == null || filepath == null || samplerate == null || sentence == null || mcode == null || teacherduration == null || mVanishingList == null || realortestcode == null) {
            onError();
        } else {
            this.filename = filename;
            this.filepath = filepath;
            this.samplerate = samplerate;
            this.sentence = sentence;
            this.textsentence = textsentence;
            this.mcode = mcode;
            this.teacherduration = teacherduration;
            this.realortestcode = realortestcode;
            this.mVanishingList = mVanishingList;
            Log.i(tag, "Input Parameter : filename=" + filename + ", filepath=" + filepath + ", samplerate=" + samplerate + ", sentence=" + sentence +
                    ", mcode=" + mcode + ", teacherduration=" + teacherduration + ", realortestcode=" + realortestcode + ",mVanishingList" + Arrays.toString(mVanishingList));
            // The VIP runnable applies vanishing-list scoring to good enough matches.
            backgroundThread = new Thread(backgroundRunnableVIP);
            backgroundThread.start();
            Log.i(tag, "ASRThread : start");
        }

    }


    /**
     * Chooses between a single Whisper retry and final delivery. Delivery clears backgroundThread,
     * interrupts the finished worker, and posts onResult to the main looper so that the listener
     * runs on the main thread; a null result becomes a new SentenceObj.
     */
    private void endcallback(SentenceObj senObj) {

        if (!isRetry && (senObj == null || senObj.getRec_sentence() == null || senObj.getRec_sentence().isEmpty())) {
            retryWithWhisper();
        } else {
            Thread removePointer = backgroundThread;
            backgroundThread = null;
            if (removePointer != null) {
                removePointer.interrupt();
            }
            Log.i(tag, "ASRThread : end");
            Log.i(tag, "senObj : " + senObj);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (listener != null) listener.onResult(senObj != null ? senObj : new SentenceObj());
            });
        }
    }

    /**
     * The Whisper result returns through onResult while isRetry is still true, so it is delivered
     * rather than retried.
     */
    private void retryWithWhisper() {
        isRetry = true;
        Log.i(tag, "retryWithWhisper");
        recognizerWebWhisper = new VoiceRecognizerWebWhisper(mContext);
        recognizerWebWhisper.isRetry = true;
        recognizerWebWhisper.listener = this;

        if (mVanishingList != null) {
            recognizerWebWhisper.execute(filename, filepath, samplerate, sentence, mcode, teacherduration, mVanishingList, realortestcode);
        } else {
            recognizerWebWhisper.execute(filename, filepath, samplerate, sentence, mcode, teacherduration, realortestcode);
        }
    }

    /**
     * Callback from the Whisper fallback; a null result becomes an empty SentenceObj, and isRetry
     * is reset afterwards so the next execute may retry again.
     */
    @Override
    public void onResult(SentenceObj senObj) {
        if (senObj != null) {
            endcallback(senObj);
        } else {
            endcallback(new SentenceObj());
        }
        isRetry = false;
    }
}
