/*
 * Builds query-string URLs for the study server and sends them on background threads, reporting
 * results to an Android Handler. Most requestXxx builders start from addPackageName, append
 * numbered in and out parameters, then pass the URL to request, which applies mode checks and a
 * repeated-URL guard before posting through HttpClientManager. Results arrive as a Message whose
 * what is 200 with the JSONObject or 201 with null, and arg1 carries the caller's request code.
 * Status requests are serialized through a static queue and flag, which a private Handler drains
 * as each response arrives. A few methods call dedicated HttpClientManager endpoints directly
 * instead of the URL builder.
 */
package com.zalravan.hssb.student.standard.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Log4jHelper;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Holds the Context used by HttpClientManager and Preferences, and one retry counter shared by
 * every request this instance sends.
 */
public class HttpJSONRequest {


    public static final String TAG = "[HttpJSONRequest]";

    private Context mContext = null;


    private static final String PKG_NAME = "p_nm";
    private static final String IN_PARAM = "in";
    private static final String OUT_PARAM = "out";

    private static final String OUT_TYPE_CURSOR = "cursor";
    private static final String OUT_TYPE_INT = "int";
    private static final String OUT_TYPE_STRING = "string";

    /**
     * A failing request that has a handler is resent while mRetryCount is below this limit, so the
     * first failing call from a fresh instance gets up to two extra attempts.
     */
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * Instance-wide rather than per call; request and requestContentsTest both read and increment
     * it from their worker threads.
     */
    private int mRetryCount = 0;

    /**
     * Used only for device-info failures and for recording the message of a failed error report.
     */
    private Logger mLogger;

    public HttpJSONRequest(Context context) {
        mLogger = Log4jHelper.getLogger(this.getClass().getSimpleName());
        mContext = context;
    }

    /**
     * Fills ServiceCommon.STUDY_SERVER_URL from the Context when it is still empty, so builders
     * can run before the URL is set up elsewhere; every caller shown passes "", giving for example
     * "<server>?p_nm=".
     */
    private String addPackageName(String pkgName) {
        if (ServiceCommon.STUDY_SERVER_URL.length() == 0) {
            ServiceCommon.setServerUrl(mContext);
        }

        String sValue = ServiceCommon.STUDY_SERVER_URL + "?" + PKG_NAME + "=" + pkgName;
        return sValue;
    }

    /**
     * Returns a new array of the same length holding the same references, so builders can pass
     * literal lists or a forwarded varargs array alike.
     */
    public String[] createParam(String... param) {
        int size = param.length;
        String[] paramArgs = new String[size];

        for (int i = 0; i < size; i++) {
            paramArgs[i] = param[i];
        }

        return paramArgs;
    }

    /**
     * Numbers parameters from 1 in array order, e.g. {"UNI_SB_STD","ANDROID"} appends
     * "&in1=UNI_SB_STD&in2=ANDROID"; values are not encoded here, so callers must encode anything
     * that may contain '&' or '='.
     */
    private String addInParam(String str, String[] param) {
        if (param.length == 0) {
            Log.e(TAG, "param size error");
            return str;
        }

        for (int i = 0; i < param.length; i++) {
            str += "&" + IN_PARAM + String.valueOf((i + 1)) + "=" + param[i];
        }

        return str;
    }

    /**
     * Same numbering for output declarations that tell the server each result's type, e.g.
     * {cursor,int} appends "&out1=cursor&out2=int"; an empty array only logs and leaves the URL
     * unchanged.
     */
    private String addOutParam(String str, String[] param) {
        if (param.length == 0) {
            Log.e(TAG, "param size error");
            return str;
        }

        for (int i = 0; i < param.length; i++) {
            str += "&" + OUT_PARAM + String.valueOf((i + 1)) + "=" + param[i];
        }

        return str;
    }

    /**
     * Null passes through as null, and the URL then gets the text "null" when concatenated;
     * otherwise UTF-8 form encoding turns "a b&c" into "a+b%26c" so a value cannot split into
     * extra parameters.
     */
    private static String encodeValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // Strips the in-parameters so that credentials are not written to the log.
    private static String urlForLog(String url) {
        if (url == null) {
            return null;
        }
        // Because in-parameters are appended before out-parameters, cutting at the first "&in"
        // also drops the outs: "<server>?p_nm=&in1=U&in2=x&out1=cursor" logs as "<server>?p_nm=".
        int index = url.indexOf("&" + IN_PARAM);
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * Fire-and-forget form: with no handler, a failure is neither retried nor reported, and
     * Preferences is not updated.
     */
    public final void request(final String serviceUrl, final JSONObject json) {
        request(null, serviceUrl, json);
    }

    /**
     * Uses request code 0, so handlers that share several calls cannot tell these replies apart by
     * arg1.
     */
    public final void request(final Handler handler, final String serviceUrl, final JSONObject json) {
        request(handler, serviceUrl, json, 0);
    }

    /**
     * Runs the mode checks and repeated-URL guard on the calling thread, then does the network
     * work on a new thread; a retry re-enters here and passes through the same checks again.
     */
    public final void request(final Handler handler, final String serviceUrl, final JSONObject json, final int requestCode) {

        // Returns without posting to the handler, so a caller waiting for 200 or 201 gets neither
        // in this mode.
        if (ServiceCommon.IS_CONTENTS_TEST) {
            Log.i(TAG, "IS_CONTENTS_TEST HttpRequest skip...");
            return;
        }

        // Answers at once with 201 and no network traffic, so callers take their failure path in
        // experience or review modes.
        if (ServiceCommon.IS_EXPERIENCES || ServiceCommon.IS_EXP
                || ServiceCommon.IS_REVIEW) { //체험일경우 Log Sending Back Up 하지 않는다.
            Log.i(TAG, "IS_EXPERIENCES HttpRequest skip...");

            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(201, requestCode, 0, null));
            }

            return;
        }

        /*
         *  이전에 전송한 url을 기억해 두어 비교하여, 동일한 url 이 5초 이내에 다시 요청되면 sameUrlCount 값을 증가 시키고
         *  그렇지 않으면 sameUrlCount 값을 초기화 한다.
         *  sameUrlCount 값이 5 이상일 시 isEndApp 값에 true 를 set 하고 요청을 보내지 않는다.
         */

        long currentTime	= System.currentTimeMillis();
        long elapsedTime	= 0;

        // While previousUrlTime is not positive, elapsedTime stays 0, so a URL equal to
        // previousUrl counts as inside the 5-second window.
        if(ServiceCommon.previousUrlTime > 0) {
            elapsedTime = (currentTime - ServiceCommon.previousUrlTime);
        }

        // Example: the same URL sent at 0 s, then again at 1, 2, 3 and 4 s raises sameUrlCount to
        // 1, 2, 3 and 4, and a sixth call at 4.5 s makes it 5 and is dropped; any different URL,
        // or a gap of 5 s or more since the last sent request, resets it to 0.
        if(ServiceCommon.previousUrl.equals(serviceUrl) && elapsedTime < 5000) {

            ServiceCommon.sameUrlCount++;
            android.util.Log.i(TAG, "sameUrlCount = " + ServiceCommon.sameUrlCount + ", elapsedTime = " + elapsedTime);

        } else {
            ServiceCommon.sameUrlCount = 0;
        }

        //	동일한 URL로 연속 5개 이상 발생했을 시.
        if(ServiceCommon.sameUrlCount >= 5) {

            // The dropped call posts nothing to the handler and leaves previousUrl and
            // previousUrlTime as they were, so the 5-second window keeps counting from the last
            // request that was actually sent.
            ServiceCommon.isEndApp = true;
            return;
        }

        //	연속 5개가 발생하지 않았다면 현재 URL을 저장하고 로그 전송 사동.
        ServiceCommon.previousUrl 		= serviceUrl;
        // Stored before the thread starts, so the next call compares against this URL even if the
        // HTTP response has not yet arrived.
        ServiceCommon.previousUrlTime	= currentTime;


        // Blocking HTTP work runs off the caller's thread; handler messages are posted from here
        // and delivered on the handler's own Looper.
        new Thread("jsonrequest") {

            @Override
            public void run() {

                Log.i(TAG, "HTTP REQUEST : " + urlForLog(serviceUrl));
                JSONObject object = new HttpClientManager(mContext).httpPostRequestJSON(serviceUrl, json);
                if (object == null) {
                    Log.i(TAG, "HTTP_REQUEST_FAIL : " + urlForLog(serviceUrl));
                    if (handler != null) {
                        // Retries happen only when a handler is present; without one the failure
                        // is just logged.
                        if (mRetryCount < MAX_RETRY_COUNT) {

                            mRetryCount++;
                            Log.i(TAG, "RETRY " + mRetryCount + " : " + urlForLog(serviceUrl));
                            // Each retry of the same URL within 5 s raises sameUrlCount, so
                            // retries count toward the repeated-URL limit.
                            request(handler, serviceUrl, json, requestCode);

                        } else {

                            // Sent only after retries are used up, with arg1 echoing requestCode
                            // and obj null.
                            handler.sendMessage(handler.obtainMessage(201, requestCode, 0, null));
                            // Records the last outcome globally, but only for calls that have a
                            // handler; fire-and-forget requests never change it.
                            Preferences.setServerRequestSuccess(mContext, false);
                        }
                    }
                } else {
                    Log.i(TAG, "HTTP_REQUEST_SUCCESS : " + urlForLog(serviceUrl));
                    // Large payloads such as sync cursors are kept out of the log; only responses
                    // under 100 characters are printed.
                    if (object.toString().length() < 100) {
                        Log.i(TAG, "response : " + object.toString());
                    }
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(200, requestCode, 0, object));
                        Preferences.setServerRequestSuccess(mContext, true);
                    }
                }

            }
        }.start();

    }

    /**
     * Produces "<server>?p_nm=&in1=UNI_SB_STD&in2=ANDROID&out1=cursor&out2=int".
     */
    public void requestAppVersion(Handler handler, int requestCode) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam("UNI_SB_STD", "ANDROID"));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_CURSOR, OUT_TYPE_INT));
        request(handler, strUrl, null, requestCode);
    }

    public void requestAppList(Handler handler, int workGrp, int requestCode) {
        String strUrl = addPackageName("");
        // The work group number is sent as text, followed by "W" and the device model name.
        strUrl = addInParam(strUrl, createParam(String.valueOf(workGrp), "W", ServiceCommon.MODEL_NAME));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_CURSOR, OUT_TYPE_INT));
        request(handler, strUrl, null, requestCode);
    }

    public void requestLogin(Handler handler, String studentCode, String pwd, int requestCode) {
        String strUrl = addPackageName("");
        // Only the student code and password are URL-encoded; the student code is trimmed first,
        // so a null studentCode throws NullPointerException on the caller's thread.
        strUrl = addInParam(strUrl, createParam("U", encodeValue(studentCode.trim()), encodeValue(pwd), "W", ServiceCommon.MODEL_NAME));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_CURSOR, OUT_TYPE_INT));
        request(handler, strUrl, null, requestCode);

    }

    public void requestContentsLogin(Handler handler, String studentCode, String pwd, String session, int requestCode) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam("A", encodeValue(studentCode.trim()), encodeValue(pwd), session));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_CURSOR, OUT_TYPE_INT));
        // Goes through requestContentsTest, so contents login is sent even in contents-test,
        // experience and review modes, and the repeated-URL counter is not touched.
        requestContentsTest(handler, strUrl, null, requestCode);
    }

    public void requestRegi(Handler handler, String[] args, int requestCode) {
        String strUrl = addPackageName("");
        // The caller's array supplies every in-parameter in order, as given; an empty array only
        // logs an error and sends no in-parameters.
        strUrl = addInParam(strUrl, args);
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_STRING, OUT_TYPE_INT));
        request(handler, strUrl, null, requestCode);
    }

    public void requestDeRegi(Handler handler, int studentCode, int requestCode) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl,
                createParam(String.valueOf(studentCode), "SBS"));
        // Expects a single integer result.
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT));
        request(handler, strUrl, null, requestCode);
    }

    public void requestDownloadSyncAll(Handler handler, String[] args) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, args);
        // Declares fifteen cursor outputs followed by one int, giving out1 to out16, so the server
        // must return them in that order.
        strUrl = addOutParam(strUrl,
                createParam(OUT_TYPE_CURSOR, OUT_TYPE_CURSOR, OUT_TYPE_CURSOR,
                        OUT_TYPE_CURSOR, OUT_TYPE_CURSOR, OUT_TYPE_CURSOR,
                        OUT_TYPE_CURSOR, OUT_TYPE_CURSOR, OUT_TYPE_CURSOR,
                        OUT_TYPE_CURSOR, OUT_TYPE_CURSOR,
                        OUT_TYPE_CURSOR, OUT_TYPE_CURSOR, OUT_TYPE_CURSOR,
                        OUT_TYPE_CURSOR, OUT_TYPE_INT));
        // Sent with request code 0.
        request(handler, strUrl, null);
    }

    public void requestStudyStatus(String... value) {
        //공부상태 요청
        String strUrl = addPackageName("");
        // Every vararg becomes in1, in2, and so on, in the order passed.
        strUrl = addInParam(strUrl, createParam(value));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_INT));
        // The queue is static, so status updates from every instance wait in one FIFO list.
        synchronized (mStatusQueue) {
            mStatusQueue.add(mStatusQueue.size(), strUrl);
        }
        // Sends at once only if no status request is currently in flight; otherwise the URL waits
        // until the handler drains it.
        requestStatus();
    }

    /**
     * Guarded by mStatusQueue's lock in requestStatus; cleared on the private handler's thread
     * when a reply arrives.
     */
    public static boolean mIsStatusRequest = false;
    public static ArrayList<String> mStatusQueue = new ArrayList<>();

    public void requestStatus() {
        synchronized (mStatusQueue) {
            // Keeps at most one status request outstanding, so the server receives status updates
            // in the order they were queued.
            if (mIsStatusRequest == false && mStatusQueue.size() != 0) {
                mIsStatusRequest = true;
                String url = mStatusQueue.get(0);
                mStatusQueue.remove(0);
                // The lock is held only while request runs its checks and starts the thread; the
                // reply comes back later through mHandler with request code 0.
                request(mHandler, url, null);
            }
        }
    }

    // Sends the next queued status request once the previous one has finished.
    private Handler mHandler = new Handler() {

        // The no-argument Handler constructor binds to the Looper of the thread that created this
        // instance, so dequeuing runs there; success and failure are treated the same so one bad
        // request does not stall the queue.
        @Override
        public void handleMessage(Message msg) {

            Log.e(TAG, "handleMessage what : " + msg.what);
            switch (msg.what) {

                case 200:
                    mIsStatusRequest = false;
                    requestStatus();

                    break;

                case 201:
                    mIsStatusRequest = false;
                    requestStatus();

                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * No handler, so there is no retry and no result reporting.
     */
    public void requestAppSystemLog(String... args) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(args));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_INT));
        request(strUrl, null);
    }

    /**
     * No request code is passed, so the handler sees arg1 as 0.
     */
    public void requestNetworkUsed(Handler handler, String[] args) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(args));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT));
        request(handler, strUrl, null);
    }

    public void requestStudyResultFinish(Handler handler, String[] args) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(args));
        // Expects an int, a string and an int, in that order.
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_STRING, OUT_TYPE_INT));
        request(handler, strUrl, null);
    }

    public void requestStudyReview(Handler handler, String[] args) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(args));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_INT));
        request(handler, strUrl, null);
    }

    /**
     * Fire-and-forget with a single int result.
     */
    public void requestStudyResultBookChk(String... value) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(value));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT));
        request(strUrl, null);
    }

    public void requestStudyBookWarning(Handler handler, String... value) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(value));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_STRING, OUT_TYPE_INT));
        request(handler, strUrl, null);
    }

    public void requestStudyRecordDetail(Handler handler, String... value) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(value));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_STRING, OUT_TYPE_INT));
        request(handler, strUrl, null);
    }

    public void requestStudyWordDetail(Handler handler, String[] args) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(args));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_STRING, OUT_TYPE_INT));
        request(handler, strUrl, null);
    }

    public void requestStudySentenceDetail(Handler handler, String[] args) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(args));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_STRING, OUT_TYPE_INT));
        request(handler, strUrl, null);
    }

    public void requestStudyVanishingDetail(Handler handler, String[] args) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(args));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_STRING, OUT_TYPE_INT));
        request(handler, strUrl, null);
    }

    public void requestStudyExamDetail(Handler handler, String[] args) {
        String strUrl = addPackageName("");
        strUrl = addInParam(strUrl, createParam(args));
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_STRING, OUT_TYPE_INT));
        request(handler, strUrl, null);
    }

    public void requestServerTimeSync(Handler handler, int requestCode) {
        String strUrl = addPackageName("");
        // No in-parameters are added, giving "<server>?p_nm=&out1=string".
        strUrl = addOutParam(strUrl, createParam("string"));
        request(handler, strUrl, null, requestCode);
    }

    public void requestUpgradeHistory(String[] args) {
        String strUrl = addPackageName("");
        // The caller's array is used unchanged, and with no handler a failure is only logged.
        strUrl = addInParam(strUrl, args);
        strUrl = addOutParam(strUrl, createParam(OUT_TYPE_INT, OUT_TYPE_INT));
        request(strUrl, null);
    }

    /*
     * Sends the request without the experience-mode and duplicate-URL checks.
     */
    public final void requestContentsTest(final Handler handler, final String serviceUrl, final JSONObject json, final int requestCode) {

        // Unlike request, this also ignores IS_CONTENTS_TEST, and a retry recurses into this
        // method, so retries stay outside the repeated-URL counter; it shares mRetryCount with
        // request.
        new Thread("jsonrequest") {

            @Override
            public void run() {

                Log.i(TAG, "HTTP REQUEST : " + urlForLog(serviceUrl));

                HttpClientManager httpClientManager = new HttpClientManager(mContext);
                JSONObject object = httpClientManager.httpPostRequestJSON(serviceUrl, json);
                if (object == null) {
                    Log.i(TAG, "HTTP_REQUEST_FAIL : " + urlForLog(serviceUrl));
                    if (handler != null) {
                        if (mRetryCount < MAX_RETRY_COUNT) {

                            mRetryCount++;

                            Log.i(TAG, "RETRY " + mRetryCount + " : " + urlForLog(serviceUrl));
                            requestContentsTest(handler, serviceUrl, json, requestCode);

                        } else {

                            handler.sendMessage(handler.obtainMessage(201, requestCode, 0, null));
                            Preferences.setServerRequestSuccess(mContext, false);
                        }
                    }
                } else {
                    Log.i(TAG, "HTTP_REQUEST_SUCCESS : " + urlForLog(serviceUrl));
                    if (object.toString().length() < 100) {
                        Log.i(TAG, "response : " + object.toString());
                    }
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(200, requestCode, 0, object));
                        Preferences.setServerRequestSuccess(mContext, true);
                    }
                }
            }
        }.start();
    }


    /**
     * Calls a dedicated HttpClientManager endpoint with named device fields instead of a built
     * query URL, on its own thread.
     */
    public final void requestCurrentDeviceInfo(final Handler handler,
                                               final String dev_serial, final String customer_no,
                                               final String firmware_ver, final String model_name, final String agree_flag, final int requestCode) {

        new Thread("jsonrequest") {

            @Override
            public void run() {

                HttpClientManager httpClientManager = new HttpClientManager(mContext);
                JSONObject object = httpClientManager.requestCurrentDeviceInfo(dev_serial, customer_no, firmware_ver, model_name, agree_flag);
                // There is no retry, and Preferences is not updated; the failure is written
                // through CommonUtil to the logger.
                if (object == null) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(201, requestCode, 0, null));
                    }

                    CommonUtil.writeLog(mContext, mLogger, "requestCurrentDeviceInfo FAIL");
                } else {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(200, requestCode, 0, object));
                    }
                }
            }
        }.start();
    }

    public final void requestError(final String msgParam) {
        new Thread("jsonrequest") {

            @Override
            public void run() {
                // Unlike the other calls, this targets PM_SERVER_URL with a GET and appends
                // msgParam as given, so the caller supplies an already-formed query string.
                String serviceUrl = ServiceCommon.PM_SERVER_URL + "sendCommonError" + "?";
                serviceUrl = serviceUrl + msgParam;


                // The outcome is only logged; on failure the original message goes to the log4j
                // logger so it is not lost.
                JSONObject object = new HttpClientManager(mContext).httpGetRequest(serviceUrl, null);
                if (object == null) {
                    mLogger.error(msgParam);
                    Log.e("ss99km01", "[ss99km01] " + "requestError FAIL");
                } else {
                    Log.e("ss99km01", "[ss99km01] " + "requestError SUCCESS");
                }
            }
        }.start();
    }

    /**
     * Posts 200 with the server response or 201 with null, with no retry and no Preferences
     * update.
     */
    public final void requestCheckExperience(final Handler handler, final String exp_coupon_no, final int requestCode) {
        new Thread("jsonrequest") {

            @Override
            public void run() {

                HttpClientManager httpClientManager = new HttpClientManager(mContext);

                JSONObject object = httpClientManager.requestCheckExperience(exp_coupon_no);
                Log.d("CouponCheck", "coupon : " + exp_coupon_no);
                Log.d("CouponCheck", "response : " + object);
                if (object == null) {

                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(201, requestCode, 0, null));
                    }
                } else {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(200, requestCode, 0, object));
                    }
                }
            }
        }.start();
    }

    public final void requestExperienceTime(final Handler handler, final boolean is_start,
                                            final String exp_coupon_no, final String param_time, final String product_no, final String product_name, final int requestCode) {
        new Thread("jsonrequest") {

            @Override
            public void run() {

                HttpClientManager httpClientManager = new HttpClientManager(mContext);

                JSONObject object = null;

                // is_start and the coupon, time and product values are passed straight to
                // HttpClientManager, which decides how the start or end report is encoded.
                object = httpClientManager.requestExperienceResult(is_start, exp_coupon_no, param_time, product_no, product_name);

                if (object == null) {

                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(201, requestCode, 0, null));
                    }
                } else {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(200, requestCode, 0, object));

                    }
                }

            }
        }.start();
    }
}
