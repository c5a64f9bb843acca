/*
 * Sends a recorded audio file to a Google full-duplex speech endpoint and scores the returned
 * transcripts against an expected sentence. Each result is handed to the listener as one
 * SentenceObj on the main thread. An execute overload checks its arguments, stores them in
 * instance fields and starts a worker thread. The worker uploads the file by chunked POST on the
 * up URL. It then reads the transcript from a GET on the down URL, which carries the same pair
 * value, and compares the parsed alternatives with both the sentence and the dictation text. The
 * VIP runnable adds a rescoring step with the vanishing list, and both success and caught failures
 * end in endcallback.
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class VoiceRecognizerWebGoogle
        extends VoiceRecognizerWebBase
{
    /**
     * Random pair value in [MIN + 1, MAX + 1), drawn once per instance and put into every URL
     * below, so the up and down requests carry the same value. It is a double, so concatenation
     * prints it through Double.toString, which uses exponent form from 10^7 upward; for example
     * 123456789.5 prints as 1.234567895E8. MIN and MAX are compile-time constants, so they can be
     * used here even though they are declared below.
     */
    final double PAIR = (Math.random() * (MAX - MIN) + MIN) + 1;

    private final static long MIN = 10000000L;
    private final static long MAX = 900000009999999L;

    /**
     * These fields are built during field initialisation after PAIR, so all four URLs of one
     * instance share one pair value.
     */
    private String GoogleMainURL_Up2 = ServiceCommon.SERVER_URL + "speech-api/full-duplex/v1/up?key=YOUR_GOOGLE_API_KEY&output=json&lang=en-US&pFilter=2&maxAlternatives=3&client=chromium&continuous&interim&pair=" + PAIR;
    /**
     * Both runnables post audio to this URL and read the transcript from GoogleMainURL_Down.
     */
    private String GoogleMainURL_Up = ServiceCommon.SERVER_URL + "speech-api/full-duplex/v1/up?key=YOUR_GOOGLE_API_KEY&pair=" + PAIR + "&output=json&lang=en-US&maxAlternatives=3&client=chromium&continuous";
    private String GoogleMainURL_Down2 = ServiceCommon.SERVER_URL + "speech-api/full-duplex/v1/down?key=YOUR_GOOGLE_API_KEY&output=json&pair=" + PAIR;
    private String GoogleMainURL_Down = ServiceCommon.SERVER_URL + "speech-api/full-duplex/v1/down?key=YOUR_GOOGLE_API_KEY&pair=" + PAIR + "&output=json";
    protected static int yes = 1;
    protected static int no = 0;
    /**
     * The samplerate argument is appended as given to form the upload Content-Type; for example
     * "16000" gives "audio/L16; rate=16000".
     */
    private String WavCode = "audio/L16; rate=";
    private String FlacCode = "audio/x-flac; rate=";
    /**
     * Static, so each constructor call overwrites it and all instances share the context passed in
     * last.
     */
    private static Context mContext = null;

    private String tag;

    private String filename = null;
    private String filepath = null;
    private String samplerate = null;
    private String sentence = null;
    private String mcode = null;
    private Integer teacherduration = null;
    private Integer realortestcode = null;
    private String[] mVanishingList;

    private String textsentence = null;

    /**
     * Status of the latest run. It starts at "-1", becomes "-8" when an execute overload gets a
     * null argument and "-6" when a runnable catches an exception; success paths leave it as it
     * is.
     */
    String statusCode = "-1";
    /**
     * Wall-clock bounds of the latest request in milliseconds; ngoogletime = nEnd - nStart covers
     * the upload and the whole download read, so 1200 and 3700 give 2500.
     */
    long nStart = 0;
    long nEnd = 0;
    long ngoogletime = 0;
    long nmslnetime = 0;
    /**
     * Worker of the current run; endcallback reads it, clears it and interrupts the thread it
     * held.
     */
    private Thread BackgroundThread;

    public VoiceRecognizerWebGoogle(Context context)
    {
        super(context);
        mContext = context;
        tag = this.getClass().getSimpleName();
    }

    @Override
    public void execute(String _filename, String _filepath, String _samplerate, String _sentence, String _mcode, Integer _teacherduration, Integer _realortestcode)
    {
        // Passes the sentence as the dictation text too, so both comparisons in the worker run
        // against the same string.
        execute(_filename, _filepath, _samplerate, _sentence, _sentence, _mcode, _teacherduration, _realortestcode);
    }

    @Override
    public void execute(String _filename, String _filepath, String _samplerate, String _sentence, String _textsentence, String _mcode, Integer _teacherduration, Integer _realortestcode)
    {
        // All seven arguments are required; if any is null, no worker starts and the listener
        // receives null on the main thread.
        if (_filename == null || _filepath == null || _samplerate == null || _sentence == null || _mcode == null || _teacherduration == null || _realortestcode == null)
        {
            statusCode = "-8";
            Log.i(tag, "Input Parameter : null ");
            endcallback(null);
            return;
        }

        // The worker reads these fields directly rather than copies, so calling execute again
        // before the callback changes what a running worker sees.
        filename = _filename;
        filepath = _filepath;
        samplerate = _samplerate;
        sentence = _sentence;
        // The dictation text is stored separately so the runnable can compare against both.
        textsentence = _textsentence;
        mcode = _mcode;
        teacherduration = _teacherduration;
        realortestcode = _realortestcode;

        Log.i(tag, "Input Parameter : " + "filename=" + filename + ", filepath=" + filepath + ", samplerate=" + samplerate + ", sentence=" + sentence + ", mcode=" + mcode + ", teacherduration=" + teacherduration + ", realortestcode=" + realortestcode);

        // Returns at once; the result arrives later through endcallback.
        BackgroundThread = new Thread(BackgroundRunnableSP);
        BackgroundThread.start();
        Log.i(tag, "ASRThread : start");
    }

    @Override
    public void execute(String _filename, String _filepath, String _samplerate, String _sentence, String _mcode, Integer _teacherduration, String[] _vanishingList, Integer _realortestcode)
    {
        // Passes the sentence as the dictation text as well.
        execute(_filename, _filepath, _samplerate, _sentence, _sentence, _mcode, _teacherduration, _vanishingList, _realortestcode);
    }

    @Override
    public void execute(String _filename, String _filepath, String _samplerate, String _sentence, String _textsentence, String _mcode, Integer _teacherduration, String[] _vanishingList, Integer _realortestcode)
    {
        // The same null check as the non-VIP path, except that the vanishing list is also
        // required.
        if (_filename == null || _filepath == null || _samplerate == null || _sentence == null || _mcode == null || _teacherduration == null || _vanishingList == null || _realortestcode == null)
        {
            statusCode = "-8";
            Log.i(tag, "Input Parameter : null ");
            endcallback(null);
            return;
        }

        filename = _filename;
        filepath = _filepath;
        samplerate = _samplerate;
        sentence = _sentence;
        textsentence = _textsentence;
        mcode = _mcode;
        teacherduration = _teacherduration;
        realortestcode = _realortestcode;
        mVanishingList = _vanishingList;

        Log.i(tag, "Input Parameter : " + "filename=" + filename + ", filepath=" + filepath + ", samplerate=" + samplerate + ", sentence=" + sentence + ", mcode=" + mcode + ", teacherduration=" + teacherduration + ", realortestcode=" + realortestcode + ",mVanishingList" + mVanishingList.toString());

        // Only the VIP runnable reads mVanishingList.
        BackgroundThread = new Thread(BackgroundRunnableVIP);
        BackgroundThread.start();
        Log.i(tag, "ASRThread : start");
    }

    /**
     * Reads the file, uploads it, collects the transcript, then keeps whichever of the two
     * comparisons scores higher. Only IOException is caught, so other exceptions leave run without
     * a callback.
     */
    private Runnable BackgroundRunnableSP = new Runnable()
    {
        @Override
        public void run()
        {
            RandomAccessFile f = null;
            Thread thisThread = Thread.currentThread();
            String strResult = "";
            List<SpObj> listSpObjs = null;
            Double Score = 0.0;
            SentenceObj best_obj = null;

            try
            {
                // filepath and filename are joined with no separator, so filepath must end with
                // one, as in "/data/rec/" + "a.wav".
                File fSrc = new File(filepath + filename);

                f = new RandomAccessFile(fSrc, "r");
                // The whole file is loaded into memory, in an array sized from its length cast to
                // int, and sent as one request body.
                byte[] bytefile = new byte[(int) f.length()];
                f.read(bytefile);
                f.close();
                Log.i(tag, "ASRThread : File Access Success");

                URL url = new URL(GoogleMainURL_Up);
                URL url_down = new URL(GoogleMainURL_Down);

                Log.i(tag, GoogleMainURL_Up);
                Log.i(tag, GoogleMainURL_Down);
                nStart = System.currentTimeMillis();
                HttpURLConnection MainCon = (HttpURLConnection) url.openConnection();

                MainCon.setAllowUserInteraction(false);
                MainCon.setInstanceFollowRedirects(true);
                MainCon.setRequestMethod("POST");
                MainCon.setDoOutput(true);
                // A chunk length of 0 makes HttpURLConnection use its default chunk size, so the
                // body streams without a Content-Length.
                MainCon.setChunkedStreamingMode(0);
                MainCon.setRequestProperty("Transfer-Encoding", "chunked");
                MainCon.setRequestProperty("Content-Type", WavCode + samplerate);
                MainCon.setRequestProperty("Connection", "close");
                // This system property applies to the whole process, so it turns off HTTP
                // keep-alive for every later URL connection, not just this one.
                java.lang.System.setProperty("http.keepAlive", "false");

                OutputStream MainOut = MainCon.getOutputStream();

                DataOutputStream localDataOutputStream = new DataOutputStream(MainOut);
                // The upload is written in full and closed before the down connection is opened.
                localDataOutputStream.write(bytefile);
                localDataOutputStream.flush();
                localDataOutputStream.close();

                Log.i(tag, "ASRThread : Google Server Connect");

                // The watchdog disconnects the up connection after 20000 ms, whether or not the
                // run has finished by then.
                InterruptThread interruptthread = new InterruptThread(thisThread, 20000, MainCon);
                new Thread(interruptthread).start();

                HttpURLConnection MainCon_Down = (HttpURLConnection) url_down
                        .openConnection();

                MainCon_Down.setInstanceFollowRedirects(true);
                MainCon_Down.setRequestMethod("GET");
                MainCon_Down.setAllowUserInteraction(false);

                Log.i(tag, "ASRThread : Google Server down Connect");

                // A second 20000 ms watchdog bounds the down connection; if it fires while
                // readLine is still blocked, the connection is closed under the read.
                InterruptThread interruptthread2 = new InterruptThread(thisThread, 20000, MainCon_Down);
                new Thread(interruptthread2).start();

                // The transcript comes on the down stream of the pair.
                InputStream MainStream_Down = MainCon_Down.getInputStream();

                // The response is decoded as UTF-8 and read line by line until the server closes
                // the stream.
                InputStreamReader MainStreamReader_Down = new InputStreamReader(MainStream_Down, "utf-8");

                BufferedReader MainReaderPart_Down = new BufferedReader(MainStreamReader_Down);

                String line = "";
                int i = 0;
                // the first response line is skipped
                while ((line = MainReaderPart_Down.readLine()) != null)
                {
                    // The kept lines are joined with no separator, so lines A, B and C give "BC".
                    if (i > 0)
                        strResult += line;
                    i++;
                }
                Log.i(tag, "ASRThread : Get Google Server Response Success");
                Log.i(tag, "ASRThread : Google Server Response=" + strResult);

                MainStreamReader_Down.close();
                MainReaderPart_Down.close();
                Log.i(tag, "ASRThread : Google Server disconnect");

                nEnd = System.currentTimeMillis();
                ngoogletime = nEnd - nStart;

                // The parsed alternatives are compared twice, once against each normalised text,
                // with the same 5 passed each time.
                listSpObjs = ParsingUtil.JsonParsing(strResult);

                String sentenceReplace = StringUtil.StringReplace(sentence);
                List<SentenceObj> listSentenceObjs1 = ParsingUtil.CompareSentence(sentenceReplace, listSpObjs, 5);
                String sentenceReplace2 = StringUtil.StringReplace(textsentence);
                List<SentenceObj> listSentenceObjs2 = ParsingUtil.CompareSentence(sentenceReplace2, listSpObjs, 5);
                Log.i(tag, "[listSentenceObjs]" + listSentenceObjs1.toString());
                SentenceObj best_obj1 = ParsingUtil.bestScore(listSentenceObjs1);
                SentenceObj best_obj2 = ParsingUtil.bestScore(listSentenceObjs2);


                // When the scores are equal, the result from the plain sentence is kept.
                if (best_obj1.getScore() >= best_obj2.getScore()) // 1: 일반 문장 비교 >= Dictation 문장 비교
                {
                    best_obj = best_obj1;
                }
                else
                {
                    best_obj = best_obj2;
                }
            }
            catch (IOException e)
            {
                // The listener gets a newly constructed SentenceObj rather than null, and the
                // status is set to -6.
                e.printStackTrace();
                statusCode = "-6";
                Log.i(tag, "ASRThread : Google Server Time error! code '-6'");
                endcallback(new SentenceObj());
                return;
            }

            endcallback(best_obj);
        }
    };

    /**
     * Does the same upload, download and two-way comparison as BackgroundRunnableSP, then adds a
     * rescoring step with mVanishingList. It catches any Exception, not only IOException.
     */
    private Runnable BackgroundRunnableVIP = new Runnable()
    {
        @Override
        public void run()
        {
            RandomAccessFile f = null;
            Thread thisThread = Thread.currentThread();
            String strResult = "";
            List<SpObj> listSpObjs = null;
            Double Score = 0.0;
            SentenceObj best_obj = null;
            try
            {
                File fSrc = new File(filepath + filename);

                f = new RandomAccessFile(fSrc, "r");
                byte[] bytefile = new byte[(int) f.length()];
                f.read(bytefile);
                f.close();
                Log.i(tag, "ASRThread : File Access Success");

                URL url = new URL(GoogleMainURL_Up);
                URL url_down = new URL(GoogleMainURL_Down);

                Log.i(tag, GoogleMainURL_Up);
                Log.i(tag, GoogleMainURL_Down);

                nStart = System.currentTimeMillis();
                HttpURLConnection MainCon = (HttpURLConnection) url.openConnection();

                MainCon.setAllowUserInteraction(false);
                MainCon.setInstanceFollowRedirects(true);
                MainCon.setRequestMethod("POST");
                MainCon.setDoOutput(true);
                MainCon.setChunkedStreamingMode(0);

                MainCon.setRequestProperty("Transfer-Encoding", "chunked");
                MainCon.setRequestProperty("Content-Type", WavCode + samplerate);
                MainCon.setRequestProperty("Connection", "close");
                java.lang.System.setProperty("http.keepAlive", "false");

                OutputStream MainOut = MainCon.getOutputStream();

                DataOutputStream localDataOutputStream = new DataOutputStream(MainOut);
                localDataOutputStream.write(bytefile);
                localDataOutputStream.flush();
                localDataOutputStream.close();

                Log.i(tag, "ASRThread : Google Server Connect");

                InterruptThread interruptthread = new InterruptThread(thisThread, 20000, MainCon);
                new Thread(interruptthread).start();

                HttpURLConnection MainCon_Down = (HttpURLConnection) url_down.openConnection();

                MainCon_Down.setInstanceFollowRedirects(true);
                MainCon_Down.setRequestMethod("GET");
                MainCon_Down.setAllowUserInteraction(false);

                Log.i(tag, "ASRThread : Google Server down Connect");

                InterruptThread interruptthread2 = new InterruptThread(thisThread, 20000, MainCon_Down);
                new Thread(interruptthread2).start();

                InputStream MainStream_Down = MainCon_Down.getInputStream();

                InputStreamReader MainStreamReader_Down = new InputStreamReader(MainStream_Down, "utf-8");

                BufferedReader MainReaderPart_Down = new BufferedReader(MainStreamReader_Down);

                String line = "";
                int i = 0;
                // the first response line is skipped
                while ((line = MainReaderPart_Down.readLine()) != null)
                {
                    if (i > 0)
                        strResult += line;
                    i++;
                }
                Log.i(tag, "ASRThread : Get Google Server Response Success");
                Log.i(tag, "ASRThread : Google Server Response=" + strResult);

                MainStreamReader_Down.close();
                MainReaderPart_Down.close();
                Log.i(tag, "ASRThread : Google Server disconnect");

                nEnd = System.currentTimeMillis();
                ngoogletime = nEnd - nStart;

                listSpObjs = ParsingUtil.JsonParsing(strResult);

                String sentenceReplace = StringUtil.StringReplace(sentence);
                List<SentenceObj> listSentenceObjs1 = ParsingUtil.CompareSentence(sentenceReplace, listSpObjs, 5);
                String sentenceReplace2 = StringUtil.StringReplace(textsentence);
                List<SentenceObj> listSentenceObjs2 = ParsingUtil.CompareSentence(sentenceReplace2, listSpObjs, 5);
                Log.i(tag, "[listSentenceObjs]" + listSentenceObjs1.toString());

                SentenceObj best_obj1 = ParsingUtil.bestScore(listSentenceObjs1);
                SentenceObj best_obj2 = ParsingUtil.bestScore(listSentenceObjs2);
                if (best_obj1.getScore() >= best_obj2.getScore()) // 1: 일반 문장 비교 >= Dictation 문장 비교
                {
                    best_obj = best_obj1;
                }
                else
                {
                    best_obj = best_obj2;
                }

                // vipScore is applied only when NumberUtil.Half6 of the best score is 3 or more;
                // below that, the compared result is returned unchanged.
                if (NumberUtil.Half6(best_obj.getScore()) >= 3)
                {
                    best_obj = ParsingUtil.vipScore(best_obj, mVanishingList);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A best_obj chosen before the failure, such as when vipScore throws, is still
                // delivered, only with status -6.
                if (best_obj == null)
                    best_obj = new SentenceObj();
                statusCode = "-6";
                Log.i(tag, "ASRThread : Google Server Time error! code '-6'");
                endcallback(best_obj);
                return;
            }

            endcallback(best_obj);
        }
    };

    /**
     * Watchdog that disconnects a connection after a delay of millis milliseconds. parent is
     * stored but never used.
     */
    public class InterruptThread implements Runnable
    {
        Thread parent;
        int millis;
        HttpURLConnection con;

        public InterruptThread(Thread parent, int millis, HttpURLConnection con)
        {
            this.parent = parent;
            this.con = con;
            this.millis = millis;
        }

        @Override
        public void run()
        {
            try
            {
                // An interrupt cuts the wait short, and the disconnect below then runs early.
                Thread.sleep(millis);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // Runs unconditionally after the wait, so a connection that has already finished is
            // disconnected as well.
            con.disconnect();
        }
    }

    /**
     * Called from the worker when it finishes, or from an execute overload on null input. It
     * interrupts whatever thread BackgroundThread holds: from the worker that is the worker
     * itself, which only sets its interrupt flag, and from execute it may be an earlier run's
     * worker.
     */
    private void endcallback(final SentenceObj senObj)
    {
        Thread backgroundThread = BackgroundThread;
        // Cleared before the interrupt, so a later endcallback does not interrupt the same thread
        // again.
        BackgroundThread = null;
        if (backgroundThread != null)
            backgroundThread.interrupt();
        Log.i(tag, "ASRThread : end");
        // The listener always runs on the main looper, whatever thread called endcallback;
        // listener comes from VoiceRecognizerWebBase and is called without a null check.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onResult(senObj);
            }
        });
    }
}
