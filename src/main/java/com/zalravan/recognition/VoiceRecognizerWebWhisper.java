/*
 * Sends a recorded audio file to the Whisper transcription endpoint on a background thread and
 * scores the transcript against an expected sentence. A caller invokes one of the execute
 * overloads, which store their inputs in fields and start BackgroundRunnableSP or, when a
 * vanishing-word list is given, BackgroundRunnableVIP. The runnable posts the file as multipart
 * form data, parses the JSON reply, compares it with both sentence and textsentence, and hands the
 * better SentenceObj to endcallback. On failure it retries Whisper with the next key, then falls
 * back to VoiceRecognizerWebAzure, and otherwise reports error code "-6". Every outcome reaches
 * listener.onResult on the main looper, with this object acting as the listener for the Azure
 * fallback.
 */
package com.zalravan.recognition;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.data.SpObj;
import com.zalravan.recognition.util.AESUtil;
import com.zalravan.recognition.util.HttpPostMultipart;
import com.zalravan.recognition.util.NumberUtil;
import com.zalravan.recognition.util.ParsingUtil;
import com.zalravan.recognition.util.StringUtil;
import com.zalravan.hssb.student.standard.ServiceCommon;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class VoiceRecognizerWebWhisper extends VoiceRecognizerWebBase implements VoiceRecognizerWebBase.VoiceRecognizerWebBaseListener {
    /**
     * Points at the thread currently running a recognition runnable; endcallback clears it and
     * interrupts the thread it held.
     */
    private Thread        BackgroundThread;           // thread
    final    double PAIR = Math.random()*(MAX - MIN) + MIN + 1;
    /**
     * Created only by retryWithAzure, which sets this object as its listener so the Azure result
     * comes back through onResult.
     */
    private VoiceRecognizerWebAzure  recognizerWebAzure = null;
    private VoiceRecognizerWebGoogle recognizerWebGoogle = null;

    /**
     * Becomes true once the Azure fallback has started; if a later failure finds it true, the
     * runnables stop retrying and report "-6".
     */
    public  boolean isRetry = false;
    /**
     * Counts Whisper attempts already retried and selects the key in getWhisperAPIKey; values 0
     * and 1 allow another Whisper attempt, 2 sends the next failure to Azure or to "-6".
     */
    public  int WhisperRetryCnt=0;

    /**
     * Built from ServiceCommon.SERVER_URL, so the transcription request goes to that server's
     * path.
     */
    private String WhisperURL = ServiceCommon.SERVER_URL + "v1/audio/transcriptions";  //Whisper

    /**
     * Stored encoded and passed through AESUtil.decode in getWhisperAPIKey before use; the three
     * keys match retry counts 0, 1 and 2.
     */
    public  String WhisperAPIKey1 = "j4dTNOnN7j/RcqTFwtt0GRq9xhsufo+3Exi5dTCfo0+EwZ+viAD8Rgkwsglc4q6etWcCkDkSvECA6f6W/+eeul==";
    public  String WhisperAPIKey2 = "g5RPKJ7GXTe2JOfnp1NLOSgC9C/jkY7tSHs2V6nRzmCgi7r3tFoxHI5WdXKVvQJemtW/vn1JM2rLcl7uOyYaJS==";
    public  String WhisperAPIKey3 = "WhZyJX0RHNZ6GQRP+QfBY2V+WsvqMOhaG60/A4jDL3nOMzVZM59l1daba91AGe7Kiq3uXsxmlcroeTVHMqG6UR==";


    protected static int   yes = 1;
    protected static int   no  = 0;

    /**
     * Request inputs copied in by execute so the background runnables and the retry methods can
     * reuse them without parameters.
     */
    private String  filename ;
    private String  filepath ;
    private String  samplerate;
    private String  sentence;
    private String  textsentence;
    private String  mcode;
    /**
     * Non-null only after the vanishing-list execute overloads run; the retry methods use it to
     * choose which overload to call again.
     */
    private String[]  mVanishingList;
    private Integer teacherduration;
    private Integer realortestcode;

    private static final long MAX = 900000009999999L;
    private static final long MIN = 10000000L;

    private  String tag = getClass().getSimpleName(); // 클래스 이름
    /**
     * Static, so the most recently constructed instance's context is the one shared by all
     * instances and passed to the Azure fallback.
     */
    private static Context mContext;

    /**
     * Set on the worker thread around the HTTP call; ngoogletime receives the difference, e.g.
     * nStart 1000 and nEnd 2350 give 1350 ms.
     */
    long  nStart;
    long  nEnd;
    long  ngoogletime;
    /**
     * Set to "-8" for null inputs or "-6" when every retry path is used up; it is assigned before
     * endcallback runs.
     */
    String mErrorCode;

    long  nmslnetime;

    /**
     * Standard scoring path: one Whisper request, a comparison against both reference sentences,
     * and a retry chain on any exception.
     */
    private Runnable BackgroundRunnableSP = new Runnable() {  // 음성인식엔진을 위한 Runnable
        public void run() {
                Double score = 0.0;
                SentenceObj sentenceObj = null ;

                try {
                    Map<String, String> headerMap = new HashMap<>();
                    // The key depends on WhisperRetryCnt at this moment, so each retry
                    // authenticates with a different key.
                    headerMap.put("Authorization", "Bearer " + getWhisperAPIKey());

                    final HttpPostMultipart multipart = new HttpPostMultipart(WhisperURL, "utf-8", headerMap);
                    multipart.setWhisper(true);

                    multipart.addFormField("model", "whisper-1");
                    multipart.addFormField("language", "en");
                    multipart.addFormField("response_format", "verbose_json");

                    // For a single-word sentence the request adds temperature 0 and sends the
                    // expected word as the prompt; longer sentences get no prompt.
                    if (StringUtil.isSingleWord(sentence)) {
                        Log.i(tag, "prompt ="+sentence);

                        multipart.addFormField("temperature", "0");
                        multipart.addFormField("prompt", sentence);
                    }

                    // The path is plain concatenation, so filepath must end with its separator,
                    // e.g. "/data/rec/" plus "a.wav".
                    multipart.addFilePart("file", new File(filepath + filename));

                    nStart = System.currentTimeMillis();
                    Log.i(tag, "ASRThread : Whisper Server Connect");
                    // Blocks this worker thread until the server replies; network and HTTP
                    // failures surface as exceptions in the catch below.
                    String response = multipart.finish();

                    Log.i(tag, "ASRThread : Get Whisper Server Response Success");
                    Log.i(tag, "ASRThread : response " + response);
                    Log.i(tag, "ASRThread : Whisper Server disconnect");

                    nEnd = System.currentTimeMillis();
                    // ngoogletime holds the round-trip time of this Whisper request in
                    // milliseconds.
                    ngoogletime = nEnd - nStart;

                    List<SpObj> listSpObjs = ParsingUtil.JsonParsingWhisper(response);
                    // Each reference text goes through StringUtil.StringReplace before comparison,
                    // and the same parsed words are scored against both sentence and textsentence
                    // with the argument 5.
                    List<SentenceObj> listSentenceObjs = ParsingUtil.CompareSentence(StringUtil.StringReplace(sentence), listSpObjs, 5);
                    List<SentenceObj> listtextSentenceObjs = ParsingUtil.CompareSentence(StringUtil.StringReplace(textsentence), listSpObjs, 5);

                    Log.i(tag, "[listSentenceObjs]" + listSentenceObjs.toString());
                    SentenceObj boundSentence = ParsingUtil.bestScore(listSentenceObjs);
                    SentenceObj boundtextSentence = ParsingUtil.bestScore(listtextSentenceObjs);

                    // The comparison is >=, so on a tie the result for sentence wins over the one
                    // for textsentence, e.g. both 4.0 keeps boundSentence.
                    if (boundSentence.getScore() >= boundtextSentence.getScore()) {
                        sentenceObj = boundSentence;
                    } else {
                        sentenceObj = boundtextSentence;
                    }

                    // The recognized text always ends with a period: null becomes "." and "hello
                    // world" becomes "hello world.".
                    if (sentenceObj.getRec_sentence() == null) {
                        sentenceObj.setRec_sentence(".");
                    } else {
                        sentenceObj.setRec_sentence(sentenceObj.getRec_sentence() + "."); // NULL 문자일 경우 . 이 문장끝에 들어감.
                    }


                } catch (Exception e) { // 예외처리
                    e.printStackTrace();
                    // A socket timeout forces the counter to 2, so no further Whisper attempt is
                    // made and control goes straight to Azure, or to "-6" if Azure has already
                    // been tried.
                    if (e instanceof SocketTimeoutException) {
                        WhisperRetryCnt = 2;
                    }

                    // Order of fallbacks: Whisper with the next key while the count is below 2,
                    // then Azure once, then error "-6". Each branch returns so that endcallback is
                    // not called twice.
                    if(WhisperRetryCnt<2){
                        retryWithWhisper();
                        return;
                    }else if(!isRetry){
                        retryWithAzure();
                        return;
                    }else {
                        // An empty SentenceObj is sent with the error code so the listener
                        // receives a non-null object.
                        if (sentenceObj == null) sentenceObj = new SentenceObj();
                        mErrorCode = "-6";
                        Log.i(tag, "ASRThread : Whisper Server Time error! code '-6'");
                        endcallback(sentenceObj);
                        return;
                    }
                }
                // Reached only when the try block finishes, with sentenceObj already set and its
                // period already added.
                endcallback(sentenceObj);  // sentence 결과를 반환
        }  // ASRThread
    };

    /**
     * Same flow as BackgroundRunnableSP, but it sends no prompt and rescores with the
     * vanishing-word list. Every exception, including a timeout, goes through the retry counter.
     */
    private Runnable BackgroundRunnableVIP = new Runnable() {  // 음성인식엔진을 위한 Runnable
        public void run() {
            Double score = 0.0;
            SentenceObj sentenceObj = null ;

            try {
                // 1.Whisper
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("Authorization","Bearer "+   getWhisperAPIKey());

                final HttpPostMultipart multipart = new HttpPostMultipart(WhisperURL, "utf-8" , headerMap);
                multipart.setWhisper(true);

                multipart.addFormField("model", "whisper-1");
                multipart.addFormField("language","en");
                multipart.addFormField("response_format","verbose_json");
                multipart.addFilePart("file", new File(filepath+filename));

                nStart = System.currentTimeMillis();
                Log.i(tag, "ASRThread : Whisper Server Connect");
                String response = multipart.finish();

                Log.i(tag, "ASRThread : Get Whisper Server Response Success");
                Log.i(tag, "ASRThread : response " + response);
                Log.i(tag, "ASRThread : Whisper Server disconnect");

                nEnd = System.currentTimeMillis();
                ngoogletime = nEnd - nStart;

                List<SpObj> listSpObjs = ParsingUtil.JsonParsingWhisper(response);
                List<SentenceObj> listSentenceObjs = ParsingUtil.CompareSentence(StringUtil.StringReplace(sentence), listSpObjs, 5);
                List<SentenceObj> listtextSentenceObjs = ParsingUtil.CompareSentence(StringUtil.StringReplace(textsentence), listSpObjs, 5);

                Log.i(tag, "[listSentenceObjs]" + listSentenceObjs.toString());
                SentenceObj boundSentence = ParsingUtil.bestScore(listSentenceObjs);
                SentenceObj boundtextSentence = ParsingUtil.bestScore(listtextSentenceObjs);

                if ( boundSentence.getScore() >= boundtextSentence.getScore()){
                    sentenceObj = boundSentence;
                }else{
                    sentenceObj = boundtextSentence;
                }

                // vipScore with mVanishingList is applied only when NumberUtil.Half6 of the chosen
                // score is at least 3; below that the score is kept as is.
                if (NumberUtil.Half6(sentenceObj.getScore()) >= 3){
                    sentenceObj = ParsingUtil.vipScore(sentenceObj,mVanishingList);
                }

                if (sentenceObj.getRec_sentence() == null){
                    sentenceObj.setRec_sentence(".");
                } else {
                    sentenceObj.setRec_sentence(sentenceObj.getRec_sentence() + "."); // NULL 문자일 경우 . 이 문장끝에 들어감.
                }

            } catch(Exception e) { // 예외처리
                e.printStackTrace();

                // Without a timeout shortcut, three failed Whisper attempts (counts 0, 1, 2)
                // happen before Azure is tried.
                if(WhisperRetryCnt<2){
                    retryWithWhisper();
                    return;
                }else if(!isRetry){
                    retryWithAzure();
                    return;
                }else {
                    if (sentenceObj == null) sentenceObj = new SentenceObj();
                    mErrorCode = "-6";
                    Log.i(tag, "ASRThread : Whisper Server Time error! code '-6'");
                    endcallback(sentenceObj);
                    return;
                }
            }
            endcallback(sentenceObj);  // sentence 결과를 반환
        }  // ASRThread
    };

    /**
     * Watchdog that waits millis milliseconds and then
     * disconnects the connection. It disconnects even when the sleep is interrupted.
     */
    public class InterruptThread implements Runnable {
        Thread parent;
        int millis;
        HttpURLConnection con;

        public InterruptThread(Thread parent, int millis, HttpURLConnection con) {
            this.parent = parent;
            this.con = con;
            this.millis = millis;

        }

        @Override
        public void run() {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            con.disconnect();
        }

    }

    /**
     * The context is also stored in the static mContext, which retryWithAzure uses later.
     */
    public VoiceRecognizerWebWhisper(Context context) {
        super(context);
        mContext    = context;
    }

    /**
     * Uses the expected sentence as textsentence too, so both comparisons in the runnable score
     * against the same text.
     */
    @Override
    public void execute(String filename, String filepath,String samplerate, String sentence, String mcode, Integer teacherduration,Integer realortestcode)
    {
        execute( filename,  filepath,samplerate, sentence, sentence, mcode, teacherduration,realortestcode);
    }

    @Override
    public void execute(String filename, String filepath,String samplerate, String sentence, String textsentence, String mcode, Integer teacherduration, Integer realortestcode)
    {
        // textsentence is not checked here; only the listed inputs trigger error "-8" and an
        // immediate null result to the listener.
        if ( filename==null || filepath==null || samplerate==null
                || sentence==null  || mcode==null || teacherduration==null || realortestcode==null ) {
            mErrorCode = "-8";
            Log.i(tag, "Input Parameter : null ");

            endcallback(null);
            return;
        }

        // Fields are overwritten on each call, including retries, so starting a second request on
        // this instance before the first finishes replaces the inputs the running thread reads.
        this.filename       = filename;
        this.filepath       = filepath;
        this.samplerate     = samplerate;
        this.sentence       = sentence;
        this.textsentence   = textsentence;
        this.mcode          = mcode;
        this.teacherduration= teacherduration;
        this.realortestcode = realortestcode;

        Log.i(tag, "Input Parameter : "
                + "filename=" + filename
                + ", filepath=" + filepath
                + ", samplerate=" + samplerate
                + ", sentence=" + sentence
                + ", mcode=" + mcode
                + ", teacherduration=" + teacherduration
                + ", realortestcode=" + realortestcode);

        // A new thread is started for each call; when called from retryWithWhisper, the failing
        // worker returns right after and the new thread carries on.
        BackgroundThread = new Thread(BackgroundRunnableSP);
        BackgroundThread.start();  // 음성인식 Thread 실행
        Log.i(tag, "ASRThread : start");

    }

    /**
     * Vanishing-list variant that reuses the sentence as textsentence, like the first overload.
     */
    @Override
    public void execute(String filename, String filepath,String samplerate, String sentence, String mcode, Integer teacherduration,String[] mVanishingList, Integer realortestcode)
    {
        execute( filename,  filepath, samplerate, sentence , sentence, mcode, teacherduration,mVanishingList, realortestcode);
    }

    @Override
    public void execute(String filename, String filepath,String samplerate, String sentence,String textsentence, String mcode, Integer teacherduration,String[] mVanishingList, Integer realortestcode)
    {
        // Here mVanishingList is also required; null gives "-8" and a null result.
        if ( filename==null || filepath==null || samplerate==null
                || sentence==null  || mcode==null || teacherduration==null || mVanishingList==null|| realortestcode==null ) {
            mErrorCode = "-8";
            Log.i(tag, "Input Parameter : null ");

            endcallback(null);
            return;
        }

        this.filename       = filename;
        this.filepath       = filepath;
        this.samplerate     = samplerate;
        this.sentence       = sentence;
        this.textsentence   = textsentence;
        this.mcode          = mcode;
        this.teacherduration= teacherduration;
        this.realortestcode = realortestcode;
        this.mVanishingList = mVanishingList;

        Log.i(tag, "Input Parameter : "
                + "filename=" + filename
                + ", filepath=" + filepath
                + ", samplerate=" + samplerate
                + ", sentence=" + sentence
                + ", mcode=" + mcode
                + ", teacherduration=" + teacherduration
                + ", realortestcode=" + realortestcode
                + ",mVanishingList"  + mVanishingList.toString());

        // Runs the VIP runnable, which applies vipScore to results that pass the score threshold.
        BackgroundThread = new Thread(BackgroundRunnableVIP);
        BackgroundThread.start();  // 음성인식 Thread 실행

        Log.i(tag, "ASRThread : start");

    }

    /**
     * Single exit point for results; called from the worker thread, from execute on bad input, and
     * from onResult when Azure answers.
     */
    private void endcallback(final SentenceObj sentenceObj) {
        // The field is cleared before interrupting, so a later execute can store its own thread
        // without this call touching it.
        Thread _tmpThread = BackgroundThread;  // Thread 종료
        BackgroundThread = null;
        if (_tmpThread != null) {
            _tmpThread.interrupt();
        }
        Log.i(tag, "ASRThread : end");

        // Posting to the main looper means listener.onResult always runs on the UI thread,
        // whichever thread produced the result.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post( new Runnable() { public void run() {
            listener.onResult(sentenceObj);
        }});
    }

    /**
     * Setting isRetry first means a failure after this point ends in error "-6" instead of another
     * fallback.
     */
    private void retryWithAzure(){
        isRetry = true;
        Log.i(tag, "retryWithAzure");

        // The Azure recognizer is also marked as a retry and reports back to this object, whose
        // onResult forwards to endcallback.
        recognizerWebAzure = new VoiceRecognizerWebAzure(mContext);
        recognizerWebAzure.isRetry = true;
        recognizerWebAzure.listener = this;

        // The Azure overloads called here take no textsentence, so the fallback scores against
        // sentence only.
        if(mVanishingList != null) {
            recognizerWebAzure.execute( filename,  filepath,samplerate, sentence, mcode, teacherduration,mVanishingList,realortestcode );
        }else {
            recognizerWebAzure.execute( filename,  filepath,samplerate, sentence, mcode, teacherduration,realortestcode );
        }
    }

    private void retryWithGoogle(){
        isRetry = true;
        Log.i(tag, "retryWithGoogle");

        recognizerWebGoogle = new VoiceRecognizerWebGoogle(mContext);
        recognizerWebGoogle.listener = this;

        if(mVanishingList != null) {
            recognizerWebGoogle.execute( filename,  filepath,samplerate, sentence,textsentence, mcode, teacherduration,mVanishingList,realortestcode );
        }else {
            recognizerWebGoogle.execute( filename,  filepath,samplerate, sentence,textsentence, mcode, teacherduration,realortestcode );
        }
    }

    /**
     * Increments before re-executing, so the next request uses the next key; e.g. after the first
     * failure the count goes from 0 to 1 and key 2 is used.
     */
    private void retryWithWhisper(){
        WhisperRetryCnt++;
        Log.i(tag, "retryWithWhisper" +" : "+ WhisperRetryCnt);

        // mVanishingList being set selects the VIP overload, keeping the same runnable type across
        // retries.
        if(mVanishingList != null) {
            execute( filename,  filepath,samplerate, sentence,textsentence, mcode, teacherduration,mVanishingList,realortestcode );
        }else {
            execute( filename,  filepath,samplerate, sentence,textsentence, mcode, teacherduration,realortestcode );
        }
    }

    /**
     * Receives the fallback recognizer's result; a null result is replaced by an empty SentenceObj
     * before it is passed on.
     */
    @Override
    public void onResult(SentenceObj result) {
        if(result == null) {
            endcallback(new SentenceObj());
        }else{
            endcallback(result);
        }
    }

    /**
     * Maps the retry count to a stored key (0 to key 1, 1 to key 2, 2 to key 3, any other value to
     * key 1) and decodes it.
     */
    public String getWhisperAPIKey(){
        String key = "";
        switch (WhisperRetryCnt){
            case 0:
                key = WhisperAPIKey1;
                break;
            case 1:
                key = WhisperAPIKey2;
                break;
            case 2:
                key = WhisperAPIKey3;
                break;
            default:
                key = WhisperAPIKey1;
                break;
        }

        // If decoding throws, the exception is only printed and the still-encoded string is
        // returned and used in the header.
        try {
            key = AESUtil.decode(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    public int getKey1Idx() {
        long seed = System.currentTimeMillis();
        Random rand = new Random(seed);
        int idx = 0;
        idx = rand.nextInt(3);
        return idx;
    }
}
