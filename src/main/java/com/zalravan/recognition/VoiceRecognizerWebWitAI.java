/*
 * Sends a recorded audio file to a Wit.ai speech endpoint and scores the transcript against
 * expected sentences. An execute overload checks its arguments, copies them into instance fields,
 * then starts a background thread running one of two Runnables; the Runnables read those fields
 * when they run. Each Runnable reads the whole file, POSTs it with a bearer header, parses the
 * JSON reply into SpObj items and compares them with both sentence and textsentence, keeping the
 * higher best score. The VIP path may then rescore with the vanishing list. Every outcome,
 * including bad input and failures, ends in endcallback, which hands one SentenceObj to the
 * listener on the main thread.
 */
package com.zalravan.recognition;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.data.SpObj;
import com.zalravan.recognition.util.NumberUtil;
import com.zalravan.recognition.util.ParsingUtil;
import com.zalravan.recognition.util.StringUtil;
import com.zalravan.hssb.student.standard.ServiceCommon;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Each execute call overwrites the shared request fields and BackgroundThread, so each instance
 * handles one recognition at a time and reports each result through the inherited listener.
 */
public class VoiceRecognizerWebWitAI extends VoiceRecognizerWebBase {

    private final static long MIN = 10000000; // 8자리
    private final static long MAX = 900000009999999L; // 15자리
    /**
     * Math.random() is in [0, 1), so PAIR lies in [MIN + 1, MAX + 1); for example, 0.5 gives 0.5 *
     * 899999999999999 + 10000001 = 450000010000000.5.
     */
    private final double PAIR;

    /**
     * Static, so every construction replaces it and it holds the Context of the most recently
     * created instance.
     */
    private static Context mContext = null;

    private String filename; // 파일 이름
    private String filepath;
    private String samplerate;
    private String sentence;
    private String textsentence;
    private String mcode;

    private Thread BackgroundThread; // 백그라운드 인식 스레드
    /**
     * Built once per instance from ServiceCommon.SERVER_URL; the request later appends the v query
     * parameter.
     */
    private String WitAIURL = ServiceCommon.SERVER_URL + "speech";

    private String tag = getClass().getSimpleName();

    /**
     * Set to "-8" for rejected input and to "-6" for any request or processing failure; a success
     * does not reset it, so it keeps the last failure code.
     */
    String resultCode;

    protected static int yes = 1;
    protected static int no = 0;

    public String WitAIAPIKey = "YOUR_WIT_AI_API_KEY";
    /**
     * Sent as the v query parameter, which pins the API version used to interpret the request.
     */
    private String WitAIVersion = "20230215";

    private Integer teacherduration;

    private Integer realortestcode;

    /**
     * Set only by the VIP execute overloads and read only by BackgroundRunnableVIP.
     */
    private String[] mVanishingList;

    long nStart; // 서버 요청 시작 시각
    long nEnd; // 서버 응답 수신 시각
    long nmslnetime;
    /**
     * Set to nEnd - nStart, so it covers connecting, uploading the audio and reading the whole
     * reply.
     */
    long ngoogletime; // 서버 응답 소요시간

    public VoiceRecognizerWebWitAI(Context context){
        super(context);
        mContext = context;

        PAIR = Math.random() * (MAX - MIN) + MIN + 1;
    }

    @Override
    public void execute(String filename, String filepath, String samplerate, String sentence, String mcode, Integer teacherduration, Integer realortestcode){
        // Passes sentence as textsentence too, so both comparisons score against the same text and
        // the tie rule returns the first result.
        this.execute(filename,filepath,samplerate,sentence,sentence,mcode,teacherduration,realortestcode);
    }

    @Override
    public void execute(String filename, String filepath, String samplerate, String sentence, String textsentence, String mcode, Integer teacherduration, Integer realortestcode){

        // textsentence is not part of this check, so it reaches the comparison step as given.
        if (filename!=null&&filepath!=null&&samplerate!=null&&sentence!=null&&mcode!=null&&teacherduration!=null&&realortestcode!=null) {
            this.filename = filename;
            this.filepath = filepath;
            this.samplerate = samplerate;
            this.sentence = sentence;
            this.textsentence = textsentence;
            this.mcode = mcode;
            this.teacherduration = teacherduration;
            this.realortestcode = realortestcode;

            Log.i(tag,"Input Parameter : " + "filename=" + filename + ", filepath=" + filepath + ", samplerate=" + samplerate +
                    ", sentence=" + sentence + ", mcode=" + mcode + ", teacherduration=" + teacherduration + ", realortestcode=" + realortestcode);
            // The fields are assigned before start(), which makes them visible to the new thread
            // when the Runnable reads them.
            BackgroundThread = new Thread(BackgroundRunnableSP);
            BackgroundThread.start();
            Log.i(tag,"ASRThread : start");}
        else{
            // Rejected input reports synchronously: endcallback runs on the caller's thread, and
            // the listener later receives null on the main thread.
            resultCode = "-8";
            Log.i(tag,"Input Parameter : " + "null ");
            endcallback(null);
        }

    }

    @Override
    public void execute(String filename, String filepath, String samplerate, String sentence, String mcode, Integer teacherduration, String[] VanishingList, Integer realortestcode){
        // Same delegation as the four-string overload, keeping the vanishing list.
        this.execute(filename,filepath,samplerate,sentence,sentence,mcode,teacherduration,VanishingList,realortestcode);
    }

    @Override
    public void execute(String filename, String filepath, String samplerate, String sentence, String textsentence, String mcode, Integer teacherduration,String[] VanishingList, Integer realortestcode) {

        // Same rule as the SP path, except that VanishingList must also be non-null.
        if (filename!=null&&filepath!=null&&samplerate!=null&&sentence!=null&&mcode!=null&&teacherduration!=null&&VanishingList!=null&&realortestcode!=null) {
            this.filename = filename;
            this.filepath = filepath;
            this.samplerate = samplerate;
            this.sentence = sentence;
            this.textsentence = textsentence;
            this.mcode = mcode;
            this.teacherduration = teacherduration;
            this.realortestcode = realortestcode;
            this.mVanishingList = VanishingList;

            Log.i(tag,"Input Parameter : " + "filename=" + filename + ", filepath=" + filepath + ", samplerate=" + samplerate +
                    ", sentence=" + sentence + ", mcode=" + mcode + ", teacherduration=" + teacherduration + ", realortestcode=" + realortestcode+",mVanishingList"+VanishingList.toString());
            BackgroundThread = new Thread(BackgroundRunnableVIP);
            BackgroundThread.start();
            Log.i(tag,"ASRThread : start");}
        else{
            resultCode = "-8";
            Log.i(tag,"Input Parameter : " + "null ");
            endcallback(null);
        }

    }
    /**
     * Clears BackgroundThread before delivering the result. When called from a Runnable, the
     * interrupted thread is the running one itself, which only sets its flag just before run
     * returns.
     */
    private void endcallback(SentenceObj senObj) {
        Thread tempThread = BackgroundThread;
        BackgroundThread = null;
        if (tempThread != null) {
            tempThread.interrupt();
        }
        Log.i(tag,"ASRThread : end");

        final SentenceObj sen =  senObj;
        // Posts to the main Looper so listener.onResult always runs on the UI thread, whichever
        // thread produced the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {//핸들러를 사용함.
            @Override
            public void run() {
                listener.onResult(sen);
            }
        });
    }

    // 문장 검사기반으로 평가 진행
    private Runnable BackgroundRunnableSP = new Runnable() {
        @Override
        public void run() {

            Double mscore = 0.0;
            SentenceObj sentenceObj;

            try {
                // 파일접근 확인
                RandomAccessFile raf = new RandomAccessFile(new File(filepath + filename), "r");
                // The array is sized from the file length cast to int, and a single read fills it
                // with the audio bytes.
                byte[] b = new byte[(int)raf.length()];
                raf.read(b);
                raf.close();
                Log.i(tag, "ASRThread : File Access Success");

                // Wit.ai 서버 접근
                URL url = new URL(WitAIURL + "?" + "v=" + WitAIVersion);
                // Taken before the connection opens, so the measured time includes connection
                // setup.
                nStart = System.currentTimeMillis();
                Log.i(tag,"ASRThread : Wit.ai Server Connect");
                HttpURLConnection con  = (HttpURLConnection)url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                // 여기에 인증 헤더를 추가
                con.setRequestProperty("Authorization", "Bearer " + WitAIAPIKey); // Bearer 토큰 방식으로 API 키를 설정
                // The file bytes are sent unchanged as WAV; samplerate is only logged, never sent.
                con.setRequestProperty("Content-Type", "audio/wav");


                // Writing to the output stream together with setDoOutput(true) makes the request
                // carry the audio as its body.
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());

                wr.write(b);

                wr.flush();
                wr.close();
                // Blocks until the server answers; any status other than 200 is turned into an
                // IOException below, so it shares the failure path.
                int responseStatus = con.getResponseCode();
                if (responseStatus == HttpURLConnection.HTTP_OK) {
                    // 응답 본문 읽기
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // getInputStream() returns the same stream on each call, so the loop keeps
                    // reading 1024-byte chunks until end of stream returns -1.
                    while ((len = con.getInputStream().read(buffer)) != -1) {
                        result.write(buffer, 0, len);
                    }
                    String response = result.toString("utf-8");
                    con.disconnect();
                    Log.i(tag,"ASRThread : Get Wit.ai Server Response Success");
                    Log.i(tag,"ASRThread : response "+response);
                    Log.i(tag,"ASRThread : Wit.ai Server disconnect");
                    nEnd = System.currentTimeMillis();

                    ngoogletime = nEnd - nStart;

                    // From here on, a parsing or comparison exception also falls into the catch
                    // and becomes code "-6".
                    List<SpObj> listSpObjs = ParsingUtil.JsonParsingWitAI(response);

                    // Both the display sentence and the text sentence are scored against the same
                    // recognition candidates, with the same limit argument.
                    List<SentenceObj> listSentenceObjs = ParsingUtil.CompareSentence(StringUtil.StringReplace(sentence), listSpObjs, 5);
                    List<SentenceObj> listTextSentenceObjs = ParsingUtil.CompareSentence(StringUtil.StringReplace(textsentence), listSpObjs, 5);

                    Log.i(tag, "[listSentenceObjs]" + listSentenceObjs.toString());

                    // The ternary below uses >=, so on a tie the sentence result wins; for
                    // example, 4.2 against 3.8 keeps sentenceObj1.
                    SentenceObj sentenceObj1 = ParsingUtil.bestScore(listSentenceObjs);
                    SentenceObj sentenceObj2 = ParsingUtil.bestScore(listTextSentenceObjs);

                    // 두 문장 비교 결과 중 높은 점수 선택
                    sentenceObj = (sentenceObj1.getScore() >= sentenceObj2.getScore()) ? sentenceObj1 : sentenceObj2;
                }
                else{
                    // Thrown inside the try so that an HTTP error is reported exactly like a
                    // network or file error.
                    throw new IOException("Server returned non-OK status: " + responseStatus);
                }

            } catch (Exception e) {
                // Catches any Exception: a missing file, a connection failure, a bad status or an
                // error while parsing.
                e.printStackTrace();

                // 오류 코드 -6
                SentenceObj errorObj = new SentenceObj();

                // The listener gets an empty SentenceObj rather than null, so it can tell a
                // failure from rejected input.
                resultCode = "-6";
                Log.i(tag,"ASRThread : Wit.ai Server Time error! code \'"+resultCode+"\'");

                endcallback(errorObj);
                return;
            }

            // Reached only when the try completed, so sentenceObj is definitely assigned here.
            endcallback(sentenceObj);
        }
    };

    /** VIP 평가 (BackgroundRunnableVIP)
     *  - 문장 비교 점수가 3 이상이면 mVanishingList 기준으로 vipScore 적용
     **/

    private Runnable BackgroundRunnableVIP = new Runnable() {
        @Override
        public void run() {

            Double mscore = 0.0;
            // Initialised to null so the catch can tell whether the comparison finished before the
            // failure.
            SentenceObj sentenceObj4 = null;
            SentenceObj sentenceObj3;

            try {
                // 파일접근 확인
                RandomAccessFile raf = new RandomAccessFile(new File(filepath + filename), "r");
                byte[] b = new byte[(int)raf.length()];
                raf.read(b);
                raf.close();
                Log.i(tag, "ASRThread : File Access Success");

                // Wit.ai 서버 접근
                URL url = new URL(WitAIURL + "?" + "v=" + WitAIVersion);
                nStart = System.currentTimeMillis();
                Log.i(tag,"ASRThread : Wit.ai Server Connect");
                HttpURLConnection con  = (HttpURLConnection)url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                // 여기에 인증 헤더를 추가
                con.setRequestProperty("Authorization", "Bearer " + WitAIAPIKey); // Bearer 토큰 방식으로 API 키를 설정
                con.setRequestProperty("Content-Type", "audio/wav");


                DataOutputStream wr = new DataOutputStream(con.getOutputStream());

                wr.write(b);

                wr.flush();
                wr.close();
                int responseStatus = con.getResponseCode();
                if (responseStatus == HttpURLConnection.HTTP_OK) {
                    // 응답 본문 읽기
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = con.getInputStream().read(buffer)) != -1) {
                        result.write(buffer, 0, len);
                    }
                    String response = result.toString("utf-8");
                    con.disconnect();
                    Log.i(tag,"ASRThread : Get Wit.ai Server Response Success");
                    Log.i(tag,"ASRThread : response "+response);
                    Log.i(tag,"ASRThread : Wit.ai Server disconnect");
                    nEnd = System.currentTimeMillis();

                    ngoogletime = nEnd - nStart;

                    List<SpObj> listSpObjs = ParsingUtil.JsonParsingWitAI(response);

                    List<SentenceObj> listSentenceObjs = ParsingUtil.CompareSentence(StringUtil.StringReplace(sentence), listSpObjs, 5);
                    List<SentenceObj> listTextSentenceObjs = ParsingUtil.CompareSentence(StringUtil.StringReplace(textsentence), listSpObjs, 5);

                    Log.i(tag, "[listSentenceObjs]" + listSentenceObjs.toString());

                    SentenceObj sentenceObj1 = ParsingUtil.bestScore(listSentenceObjs);
                    SentenceObj sentenceObj2 = ParsingUtil.bestScore(listTextSentenceObjs);

                    // 두 문장 비교 결과 중 높은 점수 선택
                    sentenceObj4 = (sentenceObj1.getScore() >= sentenceObj2.getScore()) ? sentenceObj1 : sentenceObj2;

                    // 점수가 3 이상일 때만 VIP 점수 적용
                    if(NumberUtil.Half6(sentenceObj4.getScore())>=3){
                        // Reached only when NumberUtil.Half6 of the chosen score is at least 3;
                        // the rescoring uses the vanishing list stored by execute.
                        sentenceObj3 = ParsingUtil.vipScore(sentenceObj4, mVanishingList);
                    }else {
                        // Below the threshold, for example when Half6 yields 2.9, the comparison
                        // result is passed on unchanged.
                        sentenceObj3 = sentenceObj4;
                    }
                }
                else{
                    throw new IOException("Server returned non-OK status: " + responseStatus);
                }

            } catch (Exception e) {
                e.printStackTrace();

                // 오류 코드 -6, 비교 결과가 있으면 그대로 전달
                SentenceObj sentenceObj;
                // A failure after the comparison, for example inside Half6 or vipScore, still
                // forwards the unadjusted comparison result with code "-6"; earlier failures send
                // an empty object.
                if (sentenceObj4 == null)
                    sentenceObj = new SentenceObj();
                else
                    sentenceObj = sentenceObj4;

                resultCode = "-6";
                Log.i(tag,"ASRThread : Wit.ai Server Time error! code \'"+resultCode+"\'");

                endcallback(sentenceObj);
                return;
            }

            // sentenceObj3 is assigned in both branches of the threshold test, so this is the
            // rescored or the plain comparison result.
            endcallback(sentenceObj3);
        }
    };

    /**
     * Watchdog that sleeps, then disconnects the given connection to force a blocked request to
     * fail. It sleeps for millis milliseconds; parent is stored but never used.
     */
    public class InterruptThread implements Runnable {
        Thread parent;
        HttpURLConnection con;
        int millis;
        public InterruptThread(Thread parent, int millis, HttpURLConnection con) {
            this.parent = parent;
            this.con = con;
            this.millis = millis;
        }

        @Override
        public void run() {
            try {
                // The InterruptedException is only printed, so an early interrupt cuts the wait
                // short but still leads to the disconnect below.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Disconnecting from this thread makes a read or write blocked on con in another
            // thread fail with an exception.
            con.disconnect();
        }
    }

}
