/*
 * Runs the app's startup sequence: a splash animation, a device-model check, runtime permissions,
 * optional notice pages, and a server version and clock check before handing off to the login
 * screen. Control moves as messages on mHandler. SPLASH_END leads to checkPermissions, then
 * checkNotification, whose failure or closing posts SPLASH_MOVE_LOGIN, which ends in initSetting;
 * its delayed version request answers with codes 200 or 201. The update path runs UploadActivity,
 * a database upload sync and an APK download, reporting back through mSyncHandler and mHandler.
 * Every message box carries a distinct MSGBOX_ID value so onDialogDismiss can route the user's
 * choice, and the two worker threads report only through handler messages or runOnUiThread.
 */
package com.zalravan.hssb.student.standard.ui;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseSync;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.standard.vanishing.VanishingTitlePaperActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import kr.pe.burt.android.lib.faimageview.FAImageView;

import org.json.JSONObject;

/**
 * Open Activity by Running Application :<br>
 * start smart beflies application<br>
 * check date value of device<br>
 * 
 */
public class IntroActivity extends BaseActivity implements BaseDialog.OnDialogDismissListener
{
    /** Sent when the splash animation ends, starts the permission check */
    private static final int SPLASH_END = 100;

    /**
     * Request code for UploadActivity; onActivityResult reacts only to results that carry this
     * code.
     */
    private static final int REQUESTCODE_UPLOAD = 128;

    private String TAG = "[IntroActivity]";

    /**
     * Download address of the newer APK, filled from app_url by versionAndTimeCheck; while it is
     * empty, confirming the update dialog goes straight to login instead of uploading and
     * downloading.
     */
    private String mUpdateUrl = "";

    private String mUpdatePath = ServiceCommon.CONTENTS_PATH + "update/";

    /**
     * Fixed once when the activity is constructed, so every download during this activity's life
     * writes the same timestamped name ending in _hssb.apk; appUpdate deletes files with that
     * suffix before writing a new one.
     */
    private String mUpdateFileName = CommonUtil.getCurrentYYYYMMDDHHMMSS() + "_hssb.apk";

    /**
     * Joined once at construction from the two fields above; later changes to either of them are
     * not reflected here.
     */
    private String mUpdateFullPath = mUpdatePath + mUpdateFileName;

    /**
     * Dialog ids passed to MessageBox.setId and compared in onDialogDismiss; each value must stay
     * unique or two dialogs would fall into the same dismissal branch.
     */
    private int MSGBOX_ID_UPDATE_NOTI = 0;
    private int MSGBOX_ID_UNMOUNTED_STORAGE = 1;
    private int MSGBOX_ID_INCORRECT_TIME = 2;
    private int MSGBOX_ID_NOT_SUPPORT_DEVICE = 3;
    private int MSGBOX_ID_NOT_SUPPORT_ONLY_DEVICE = 4;
    private int MSGBOX_ID_UPDATE_FILE_UPLOAD_FAILED = 5;
    private int MSGBOX_ID_UPDATE_UPLOAD_SYNC_FAILED = 6;
    private int MSGBOX_ID_UPDATE_UPLOAD_SYNC_RETRY_FAILED = 7;
    private int MSGBOX_ID_LOGIN_FAILED = 8;
    private int MSGBOX_ID_STOPPED_STUDY_FAILED = 9;
    private int MSGBOX_ID_PERMISSION_FAILED = 10;
    private int MSGBOX_ID_GOOGLE_PLAY_ERROR = 11;

    private String mAlarmPackageName = "HSSBAlarmService.apk";

    private String mAlarmPackagePath = ServiceCommon.CONTENTS_PATH + "update/";

    /**
     * Joined at construction into the alarm package's full path, inside the same update folder
     * used for APK downloads.
     */
    private String mAlarmPackageFileName = mAlarmPackagePath + mAlarmPackageName;

    /**
     * Loading dialog shown while an update uploads, syncs or downloads; hideLoading sets it back
     * to null, so a repeated hide does nothing.
     */
    private LoadingDialog mProgressDialog = null;

    /**
     * Splash animation view; onPause stops it when the activity finishes mid-animation.
     */
    private FAImageView mFAImageView;

    /**
     * Database handle opened in initSetting; startLogin skips the sync-age check while it is still
     * null, and mSyncHandler case 223 uses it without a check.
     */
    private DatabaseUtil mDatabaseUtil = null;

    /**
     * Counts retries confirmed in the two update-failure dialogs; showUpdateRetryDialog switches
     * to the final dialog once it reaches 2.
     */
    private int mUpdateRetryCnt = 0;

    /**
     * Customer number found by getLoginInfo and sent in the upgrade history; it stays 0 if that
     * method never finds a customer.
     */
    private int mCustomerNo = 0;

    private String mCurrentVersion = ""; // 업데이트 히스토리에 사용합니다.

    /**
     * Server's app_version, saved beside mCurrentVersion so the history record names both the
     * installed and the target version.
     */
    private String mInstallVersion = "";

    /**
     * Fixed notification id, so each new sync warning replaces the previous one instead of
     * stacking.
     */
    private static final int SYNC_WARNING_NOTIFICATION_ID = 65294; // notifiction

    private final int REQUEST_PERMISSIONS_CODE = 1000;

    /**
     * Asks only for the permissions not yet granted. On Android 13 and above the set drops the two
     * storage permissions and adds notification posting; below that it uses storage, phone state
     * and audio. If nothing is missing, or the device is below Android 6 where permissions are
     * granted at install, startup goes straight to the urgent notice check; otherwise the answer
     * arrives in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.TIRAMISU){
            permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO
            };
        }

        List<String> perList = new ArrayList<>();
        for(String p : permissions) {
            if(!(ActivityCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED))
                perList.add(p);
        }
        if(perList.size() > 0){
            String[] arrPrem = perList.toArray(new String[0]);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                ActivityCompat.requestPermissions(this, arrPrem,
                        REQUEST_PERMISSIONS_CODE);
            }else {
                checkNotification(ServiceCommon.URGENT_NOTIFICATION_URL);
            }
        }else{
            checkNotification(ServiceCommon.URGENT_NOTIFICATION_URL);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode){
            case REQUEST_PERMISSIONS_CODE:
                for(int grant : grantResults) {
                    if(grant != PackageManager.PERMISSION_GRANTED){
                        mMsgBox = new MessageBox(this, 0, "권한 동의 후 사용가능합니다.");
                        mMsgBox.setConfirmText(R.string.string_common_confirm);
                        mMsgBox.setId(MSGBOX_ID_PERMISSION_FAILED);
                        mMsgBox.setOnDialogDismissListener(this);
                        mMsgBox.show();
                        return;
                    }
                }
                checkNotification(ServiceCommon.URGENT_NOTIFICATION_URL);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        ServiceCommon.IS_EXP = false;

        // Drops any database instance left from an earlier run; initSetting obtains a new one
        // later.
        DatabaseUtil.closeInstance();

        initGMSProvider();

        // 버전 리스트가 없을 경우 모든 디바이스 지원, 리스트가 있을경우는 해당 리스트만 지원한다.
        if (!deviceModelValidation(this)) {
            // Both branches show the same unsupported-device message with
            // MSGBOX_ID_NOT_SUPPORT_DEVICE, whose dismissal finishes the activity.
            if (CommonUtil.isQ7Device()) {
                mMsgBox = new MessageBox(this,0,R.string.string_msg_not_support_device);
                mMsgBox.setOnDialogDismissListener(this);
                mMsgBox.setId(MSGBOX_ID_NOT_SUPPORT_DEVICE);
                mMsgBox.show();
            } else {
                mMsgBox = new MessageBox(this,0,R.string.string_msg_not_support_device);
                mMsgBox.setOnDialogDismissListener(this);
                mMsgBox.setId(MSGBOX_ID_NOT_SUPPORT_DEVICE);
                mMsgBox.show();
            }
            return;
        }

        setContentView(R.layout.intro);
        // Because it is enabled, this callback consumes every back press; it only acts while the
        // notice layout is visible, and a press at any other time does nothing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(findViewById(R.id.intro_notification_layout).getVisibility()!=View.GONE) {
                    // chk_noti is true while the regular notice is on screen: back walks the web
                    // history and, once there is none, closes the notice exactly as the close
                    // button does.
                    if (chk_noti) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            setConfig();
                            findViewById(R.id.intro_notification_layout).setVisibility(View.GONE);
                        }
                    } else {
                        // For the urgent notice, back needs two presses within 2000 ms: the first
                        // only records the time and shows a toast, the second closes every
                        // activity of the task and ends the process.
                        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                            backKeyPressedTime = System.currentTimeMillis();
                            Toast.makeText(IntroActivity.this, "뒤로가기 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                            ActivityCompat.finishAffinity(IntroActivity.this);
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                            finish();
                        }
                    }
                }
            }
        });

        // Server URLs are set before the splash starts, because the steps that follow fetch
        // notices and the app version.
        ServiceCommon.setServerUrl(this);

        startAni();
        FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_IntroActivity));
    }

    /**
     * Plays the 33 splash frames once at 50 ms each. When the listener reports frame 32 it stops
     * the view and posts SPLASH_END with a 10 ms delay, which starts the permission check; at this
     * interval that handoff comes roughly 1.6 seconds after the start.
     */
    private void startAni() {

        mFAImageView = (FAImageView) findViewById(R.id.splash);
        mFAImageView.setInterval(50);
        mFAImageView.setLoop(false);

        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_01);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_02);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_03);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_04);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_05);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_06);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_07);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_08);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_09);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_10);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_11);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_12);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_13);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_14);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_15);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_16);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_17);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_18);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_19);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_20);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_21);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_22);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_23);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_24);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_25);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_26);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_27);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_28);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_29);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_30);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_31);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_32);
        mFAImageView.addImageFrame(R.drawable.seq_splash_logo_33);

        mFAImageView.startAnimation();
        mFAImageView.setOnFrameChangedListener(new FAImageView.OnFrameChangedListener() {
            @Override
            public void onFrameChanged(int frame) {
                // Frame 32 is treated as the end of the sequence; adding or removing frames means
                // changing this number as well.
                if (frame == 32) {
                    mFAImageView.stopAnimation();
                    mHandler.sendEmptyMessageDelayed(SPLASH_END, 10);
                }
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Only a finishing activity stops the animation; a pause that is not finishing leaves it
        // running.
        if (isFinishing()){
            if (mFAImageView != null && mFAImageView.isAnimating()) {
                mFAImageView.stopAnimation();
            }
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Notice web view; set only after a notice URL answers 200, and read by the back callback.
     */
    private WebView webView = null;

    /**
     * Set once the regular notice is requested, so the next SPLASH_MOVE_LOGIN goes on to
     * initSetting instead of fetching it again; it also tells the back callback which notice is
     * showing.
     */
    private boolean chk_noti = false;

    /**
     * Probes a notice URL on a worker thread and looks only at the status code; the page itself is
     * loaded later by the web view. On 200 it sets up the web view on the UI thread and shows the
     * notice layout. Any other code or any exception posts SPLASH_MOVE_LOGIN, so startup carries
     * on without a notice. The same method serves both the urgent and the regular notice URL.
     */
    private void checkNotification(final String url) {
        new Thread(new Runnable() {
            public void run() {
                HttpsURLConnection conn = null;
                try {
                    URL u = new URL(url);
                    // The cast requires an HTTPS URL; any other scheme throws here and lands in
                    // the catch, which also moves on to SPLASH_MOVE_LOGIN.
                    conn = (HttpsURLConnection) u.openConnection();

                    int responsecode = conn.getResponseCode();
                    Log.e("ResponseCode", "" + responsecode);
                    if (responsecode == HttpURLConnection.HTTP_OK) {
                        // View work has to run on the UI thread, hence runOnUiThread; mHandler
                        // messages posted from this thread are delivered on the main looper
                        // anyway.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView = findViewById(R.id.intro_notification_webview);
                                webView.setWebViewClient(new WebViewClient());
                                WebSettings webSettings = webView.getSettings();
                                webSettings.setJavaScriptEnabled(true);
                                WebView.setWebContentsDebuggingEnabled(true);
                                webView.getSettings().setUseWideViewPort(true);
                                webView.getSettings().setLoadWithOverviewMode(true);
                                webView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        // 웹 캐쉬 삭제
                                        view.clearHistory();
                                        view.clearCache(true);
                                        super.onPageFinished(view, url);

                                        // The close button over the web view appears only when the
                                        // finished page's address contains the urgent notice URL.
                                        if (url.contains(ServiceCommon.URGENT_NOTIFICATION_URL)) {
                                            findViewById(R.id.intro_notification_webView_close).setVisibility(View.VISIBLE);
                                        }
                                    }

                                });

                                // Mode 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, which lets an
                                // HTTPS page load HTTP resources.
                                webSettings.setMixedContentMode(0);
                                webView.loadUrl(url);
                                findViewById(R.id.intro_notification_layout).setVisibility(View.VISIBLE);
                                // Click handlers are attached only after a notice is shown, so
                                // these buttons do nothing before a successful probe.
                                findViewById(R.id.intro_notification_btn_chkbox).setOnClickListener(onClickListener);
                                findViewById(R.id.intro_notification_btn_close).setOnClickListener(onClickListener);
                                findViewById(R.id.intro_notification_webView_close).setOnClickListener(onClickListener);
                            }
                        });
                    } else {
                        mHandler.sendEmptyMessage(SPLASH_MOVE_LOGIN);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    mHandler.sendEmptyMessage(SPLASH_MOVE_LOGIN);
                } finally {
                    if(conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Checkbox state for hiding the regular notice; setConfig reads it when the notice is closed.
     */
    private boolean is_noti = false;

    /**
     * The checkbox only flips is_noti and swaps its image; the close button saves that choice
     * through setConfig and hides the layout; the close button over the web view hands over to
     * sendLogOutEvent3.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.intro_notification_btn_chkbox:
                    ImageView imageView = (ImageView)findViewById(R.id.intro_notification_btn_chkbox);
                    is_noti = !is_noti;
                    if (is_noti) imageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_checkbox_select_n));
                    else imageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_checkbox_unselect_n));
                    break;

                case R.id.intro_notification_btn_close:
                    setConfig();
                    findViewById(R.id.intro_notification_layout).setVisibility(View.GONE);
                    break;

                case R.id.intro_notification_webView_close:
                    sendLogOutEvent3();
                    break;

            }

        }
    };

    /**
     * With the box checked it stores the date three days ahead in the getCurrentYYYYMMDD2 format,
     * otherwise an empty value. It then posts SPLASH_MOVE_LOGIN, where CommonUtil.isDiffOfDate
     * reads this stored value to decide whether the regular notice is fetched.
     */
    private void setConfig() {
        Calendar today = Calendar.getInstance();
        if (is_noti) {
            today.add(Calendar.DAY_OF_MONTH, 3);
            Preferences.setShowNoti(mContext, CommonUtil.getCurrentYYYYMMDD2(today));
        } else {
            Preferences.setShowNoti(mContext, "");
        }
        mHandler.sendEmptyMessage(SPLASH_MOVE_LOGIN);
    }


    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always fall outside the 2000 ms window.
     */
    private long backKeyPressedTime = 0;

    /**
     * Must stay distinct from SPLASH_END and the other codes mHandler handles: 200, 201, 9998 and
     * 9999.
     */
    private static final int SPLASH_MOVE_LOGIN = 100002;


    /**
     * Created while the activity is constructed on the main thread, so every message, including
     * those posted by worker threads, runs on the main looper. It routes the end of the splash,
     * the notice step, the version check reply and the result of the update download.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Log.e(TAG, "handleMessage what : " + msg.what);
            switch (msg.what){
                case SPLASH_END:
                    checkPermissions();
                    break;
                case SPLASH_MOVE_LOGIN:
                    // The regular notice is tried at most once: the first pass sets chk_noti and
                    // fetches it, and the pass posted after it is closed or fails goes on to
                    // initSetting.
                    if(CommonUtil.isDiffOfDate(Preferences.getIsShowNoti(mContext),3)){
                        if(!chk_noti){
                            chk_noti = true;
                            findViewById(R.id.intro_notification_btn_layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.intro_notification_webView_close).setVisibility(View.GONE);
                            checkNotification(ServiceCommon.NOTIFICATION_URL);
                        } else{
                            initSetting();
                        }
                    } else{
                        initSetting();
                    }
                    break;
                
                case 200: // sucess http requestAppVersion
                	// msg.obj must be the JSONObject reply; versionAndTimeCheck reads the out1
                	// array from it.
                	versionAndTimeCheck((JSONObject)msg.obj);
                	break;

                case 201: // fail http requestAppVersion
                	startLogin();
                	break;
                case 9998: // 업데이트 파일을 받지 못했으므로 로그인으로 이동한다.
                    hideLoading();
                	startLogin();
                	break;
                	
                case 9999: // 업데이트 파일을 받았으므로 업그레이드 히스토리를 남기고 마켓으로 이동한다.
                	// History is sent before the store page opens, because installUpdatedApp
                	// finishes this activity.
                	sendUdateHistory();
                	installUpdatedApp();
                	break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Second phase of startup, reached once the notices are done. It reopens the database,
     * configures logging and shared flags, and on devices other than Q7 broadcasts the set-alarm
     * action. It then checks external storage: an unmounted state ends in a message box whose
     * dismissal exits the process. Otherwise, after 1.5 seconds, it requests the app version when
     * the network is available or goes straight to login when it is not.
     */
    private void initSetting()
    { 

        ServiceCommon.IS_EXP = false;

        DatabaseUtil.closeInstance();

        // Configure log4j
        CommonUtil.configureLog4j();

        mDatabaseUtil = DatabaseUtil.getInstance(this);

        if (!CommonUtil.isQ7Device())
        {
            Intent alarmIntent = new Intent("com.zalravan.hssb.student.standard.ACTION_SET_ALARM");
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach packages in the stopped
            // state; from API 34 the intent is also limited to this app's package.
            alarmIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                alarmIntent.setPackage("com.zalravan.hssb.student.standard");
            }
            IntroActivity.this.sendBroadcast(alarmIntent);
        }

        String status = StudyData.getInstance().mCurrentStatus;

        Log.e(TAG, "status => " + status);

        // Built from StudyData and device properties and stored in ErrorData for later error
        // reports.
        ErrorData.mLogForm = createLogForm(this);
        
        // 소프트키의 존재유무를 체크합니다.
        ServiceCommon.IS_SOFTKEY = CommonUtil.checkSoftkey(this);
        
        ServiceCommon.IS_GUIDE_SHOWN = false;

        // check noMedia File.
        CommonUtil.makeNomedia(ServiceCommon.CONTENTS_PATH);

        initLayout();

        Preferences.setStudying(this, false);

        // check storage mount
        if(!"mounted".equals(Environment.getExternalStorageState()))
        {
    		mMsgBox = new MessageBox(this, 0, R.string.string_msg_not_exist_storage_or_using_usb_disk);
    		mMsgBox.setOnDialogDismissListener(this);
    		mMsgBox.setId(MSGBOX_ID_UNMOUNTED_STORAGE);
    		mMsgBox.show();
        }
        else
    	{
        	// 1.5초 delay
            new Handler()
            {
                // The anonymous handler is created on the main thread, so this runs there once the
                // 1500 ms delay ends; the null check guards against mContext being null at that
                // point.
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);

                    if (null == mContext)
                    {
                        return;
                    }
                    if(CommonUtil.isAvailableNetwork(mContext))
                    {
                    	// http request - version check : 버전 및 서버와 시간체크를 위한 용도입니다.
                        HttpJSONRequest mHttpJSONRequest = new HttpJSONRequest(mContext);
                        // The reply comes back to mHandler as code 200 with the JSON or code 201.
                        mHttpJSONRequest.requestAppVersion(mHandler, 0);
                    }
                    else
                    {
                        startLogin();
                    }

                }
            }.sendEmptyMessageDelayed(0, 1500);
    	}
    }

    protected void onStart()
    {
        super.onStart();
        
    }

    /**
     * When the base activity's home-key flag is set and the activity is only being stopped, it
     * finishes instead of staying in the back stack.
     */
    protected void onStop()
    {
        super.onStop();
        
        if ((!this.isFinishing()) && (this.mIsHomeKey) ){
            finish();
        }
    }

    /**
     * Reopens the study screen that matches StudyData.mCurrentStatus, then finishes this activity
     * after every branch. Within a status the checks move from the earliest remaining part to the
     * last: word or sentence questions, then dictation, then the movie, then the outcome screen.
     * An unknown status only shows a failure message box, and S71 with no vanishing questions
     * starts nothing.
     */
    private void startStoppedStudy(){

        StudyData inst = StudyData.getInstance();
        String status = inst.mCurrentStatus;
        int iTargetIndex = 0;

        // Tested first and with contains, so any status holding the letter R takes this branch
        // before the exact matches below.
        if (status.contains("R"))
        {
            // 데이터 초기화

            StudyDataUtil.clearReviewResult();

            // Target 0 is kept when a body text or body video exists; otherwise 1 when review word
            // questions remain, 2 when only review sentence questions remain, and still 0 when
            // both lists are empty.
            if (!inst.mReviewIsBodyExist && !inst.mReviewISBodyVideoExist)
            {

                if (inst.mReviewWordQuestion.size() > 0)
                {
                    iTargetIndex = 1;
                }
                else if (inst.mReviewSentenceQuestion.size() > 0)
                {
                    iTargetIndex = 2;
                }
            }

            Intent reStudyIntent = new Intent(IntroActivity.this, ReStudyTitlePaperActivity.class);
            reStudyIntent.putExtra("targetActivity", iTargetIndex);
            startActivity(reStudyIntent);

        }
        else if (status.equals("S01") || status.equals("S11")
                || status.equals("RFN"))
        {

            // 스마트 스터디
            Intent smartStudyIntent = new Intent(IntroActivity.this,SmartStudyTitlePaperActivity.class);
            startActivity(smartStudyIntent);

        }
        else if (status.equals("S12") || status.equals("S21"))
        {

            if (inst.mWordQuestion.size() > 0 || inst.mSentenceQuestion.size() > 0)
            {

                // 모의고사
                Intent examIntent = new Intent(IntroActivity.this,ExamPreparingTitlePaperActivity.class);
                startActivity(examIntent);
            }
            else
            {

                // Dictation needs both the flag and a non-empty list; the flag alone does not open
                // it.
                if(inst.mIsDictation && inst.mDictation.size() > 0)
                {

                    Intent dictationIntent = new Intent(IntroActivity.this,DictationTitlePaperActivity.class);
                    startActivity(dictationIntent);

                }
                else if(inst.mIsMovieExist)
                {

                    Intent movieIntent = new Intent(IntroActivity.this,MovieReviewTitlePaperActivity.class);
                    startActivity(movieIntent);

                }
                else
                {

                    Intent outIntent = new Intent(IntroActivity.this,StudyOutcomeActivity.class);
                    startActivity(outIntent);

                }
            }

        }
        else if (status.equals("S22"))
        {

            // 단어시험
            if (inst.mWordQuestion.size() > 0)
            {
                // 데이터 초기화

                StudyDataUtil.clearWordResult();

                Intent wordIntent = new Intent(IntroActivity.this,WordTitlePaperActivity.class);
                startActivity(wordIntent);
            }
            // 유형별 문장시험
            else if (inst.mSentenceQuestion.size() > 0)
            {
                // 데이터 초기화

                StudyDataUtil.clearSentenceResult();

                Intent sentenceIntent = new Intent(IntroActivity.this,SentenceTitlePaperActivity.class);
                startActivity(sentenceIntent);
            }
            // 소재별 문장시험
            else
            {
                // 데이터 초기화

                StudyDataUtil.clearSentenceResult();

                Intent sentenceIntent = new Intent(IntroActivity.this,VanishingTitlePaperActivity.class);
                startActivity(sentenceIntent);
            }

        }
        else if (status.equals("S31"))
        {
            // 지문 안 단어 시험
            // 데이터 초기화

            StudyDataUtil.clearWordResult();

            Intent textWordIntent = new Intent(IntroActivity.this, WordTitlePaperActivity.class);
            startActivity(textWordIntent);
        }
        else if (status.equals("S32") || status.equals("S41"))
        {
            // 지문 안 단어 및 문장시험
            // 유형별 문장시험
            if (inst.mSentenceQuestion.size() > 0)
            {
                // 데이터 초기화

                StudyDataUtil.clearSentenceResult();

                Intent sentenceIntent = new Intent(IntroActivity.this,SentenceTitlePaperActivity.class);
                startActivity(sentenceIntent);
            }
            else if (inst.mIsDictation && inst.mDictation.size() > 0)
            {
                // 딕테이션
                Intent dictationIntent = new Intent(IntroActivity.this,DictationTitlePaperActivity.class);
                startActivity(dictationIntent);
            }
            else if (inst.mIsMovieExist)
            {
                // 몰입동영상

                Intent movieIntent = new Intent(IntroActivity.this,MovieReviewTitlePaperActivity.class);
                startActivity(movieIntent);
            }
            else
            {
                Intent outIntent = new Intent(IntroActivity.this,StudyOutcomeActivity.class);
                startActivity(outIntent);
            }
        }
        else if (status.equals("S42") || status.equals("S51"))
        {
            if (inst.mIsDictation && inst.mDictation.size() > 0)
            {
                // 딕테이션
                Intent dictationIntent = new Intent(IntroActivity.this,DictationTitlePaperActivity.class);
                startActivity(dictationIntent);
            }
            else if (inst.mIsMovieExist)
            {
                // 몰입동영상
                Intent movieIntent = new Intent(IntroActivity.this,MovieReviewTitlePaperActivity.class);
                startActivity(movieIntent);
            }
            else
            {
                Intent outIntent = new Intent(IntroActivity.this,StudyOutcomeActivity.class);
                startActivity(outIntent);
            }
        }
        else if (status.equals("S52") || status.equals("S61"))
        {
            // 몰입동영상
            if (inst.mIsMovieExist)
            {
                // 몰입동영상
                Intent movieIntent = new Intent(IntroActivity.this,MovieReviewTitlePaperActivity.class);
                startActivity(movieIntent);
            }
            else
            {
                Intent outIntent = new Intent(IntroActivity.this,StudyOutcomeActivity.class);
                startActivity(outIntent);
            }
        }
        else if (status.equals("S62"))
        {
            Intent outIntent = new Intent(IntroActivity.this,StudyOutcomeActivity.class);
            startActivity(outIntent);
        }
        else if(status.equals("S71"))
        {
            if (inst.mVanishingQuestion.size() > 0)
            {
                // 데이터 초기화

                StudyDataUtil.clearVanishingResult();

                Intent vanishingIntent = new Intent(IntroActivity.this, VanishingTitlePaperActivity.class);
                startActivity(vanishingIntent);
            }
        }

        else
        {
            mMsgBox = new MessageBox(this, 0, R.string.string_msg_login_failed);
            mMsgBox.setConfirmText(R.string.string_common_confirm);
            mMsgBox.setId(MSGBOX_ID_STOPPED_STUDY_FAILED);
            mMsgBox.setOnDialogDismissListener(this);
            mMsgBox.show();
        }

        // Runs after every branch, including the unknown-status branch that shows a message box.
        finish();
    
    }

    
    protected void onDestroy()
    {
        // Drops the web view reference; the view itself belongs to the layout.
        super.onDestroy();

    	if(webView!=null) {
            webView = null;
        }

        overridePendingTransition(0, 0);
    }

    /**
     * Before leaving for LoginActivity it checks sync age, but only when the database has been
     * opened and holds at least one saved login customer, so a warning can be raised for an
     * existing user. This activity always finishes afterwards.
     */
    public void startLogin()
    {
        if (null != mDatabaseUtil)
        {
            if (mDatabaseUtil.selectLoginCustomerCount() != 0)
            {
                lastSyncTimeCheck();
            }
        }
        
        Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
        startActivity(intent);
        
        finish();
    }

    /**
     * Reads the first entry of out1 for the server's version, download URL and clock. The clock
     * test comes first: more than five minutes of skew shows the time dialog whatever the versions
     * are. A value of -1 from getVersionValue on either side, or any exception such as a missing
     * key or an empty array, falls back to login. Example: if getVersionValue yields 103 for the
     * installed version and 105 for the server's, curVer < lastVer and the update dialog appears.
     */
    private void versionAndTimeCheck(JSONObject result)
    {
    	try
    	{
    		String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    		
			JSONObject json = result.getJSONArray("out1").getJSONObject(0);
			String version = json.getString("app_version");
			mUpdateUrl = json.getString("app_url");
			String serverDate = json.getString("server_date");
			
            mCurrentVersion = currentVersion;
            mInstallVersion = version;
			
			Log.e(TAG, "version : " + version  + " updateUrl : " + mUpdateUrl + " serverDate : " + serverDate);
			
			if(timeCheck(serverDate))	// 서버와 앱의 시간 차이가 5분 이상이 아닐경우
			{
				int curVer = CommonUtil.getVersionValue(currentVersion);
				int lastVer = CommonUtil.getVersionValue(version);
				
				if(curVer == -1 || lastVer == -1)
				{
					startLogin();
				}
				else
				{
					if(curVer < lastVer)	// 현재버전의 최신버전보다 낮을때는 업데이트를 알려준다.
					{
						showUpdateNotiDialog();
					}
					else
					{
						startLogin();
					}
				}
			}
			else
			{
				showTimeSyncErrorDialog();
			}
    	}
    	catch (Exception e)
		{
            CommonUtil.sendLog(mContext, mLogger,e.fillInStackTrace().toString());
			e.printStackTrace();
			startLogin();
		}
    	
    }
    
    /**
     * Its dismissal opens the system date settings and finishes this activity.
     */
    private void showTimeSyncErrorDialog()
    {
        mMsgBox = new MessageBox(this, 0, R.string.string_msg_time_sync_error);
        mMsgBox.setId(MSGBOX_ID_INCORRECT_TIME);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }
    
    /**
     * Not cancelable, so only a button closes it; onDialogDismiss acts only on the confirm button
     * for this id.
     */
    private void showUpdateNotiDialog()
    {        
        mMsgBox = new MessageBox(this, 0, R.string.string_msg_exist_latest_version);
        mMsgBox.setConfirmText(R.string.string_msg_update);
        mMsgBox.setId(MSGBOX_ID_UPDATE_NOTI);
        mMsgBox.setCancelable(false);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }

    private void showGooglePlayErrorDialog()
    {
        mMsgBox = new MessageBox(this, 0, R.string.string_msg_google_play_error);
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setId(MSGBOX_ID_GOOGLE_PLAY_ERROR);
        mMsgBox.setCancelable(false);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }
    
    /**
     * Example: the first failure, with the counter at 0, shows a retry dialog; confirming raises
     * it to 1; a second failure shows the retry dialog again; confirming raises it to 2; the third
     * failure shows the final dialog, whose confirm leads to login.
     */
    private void showUpdateRetryDialog(int msgBoxID)
    {
    	if(mUpdateRetryCnt == 2)	//2번 해봤는데도 안될 경우임
    	{
	        mMsgBox = new MessageBox(this, 0, R.string.string_msg_update_sync_retry_error);
	        mMsgBox.setConfirmText(R.string.string_common_confirm);
	        mMsgBox.setId(MSGBOX_ID_UPDATE_UPLOAD_SYNC_RETRY_FAILED);
	        mMsgBox.setOnDialogDismissListener(this);
	        mMsgBox.show();
    	}
    	else
    	{
            mMsgBox = new MessageBox(this, 0, R.string.string_msg_update_sync_error);
            mMsgBox.setConfirmText(R.string.string_msg_update_retry);
            mMsgBox.setCancelText(R.string.string_common_cancel);
            mMsgBox.setId(msgBoxID);
            mMsgBox.setOnDialogDismissListener(this);
            mMsgBox.show();
    	}
    }
    
    /**
     * Routes every message box of this activity by its dialog id and the pressed button; ids with
     * no branch here are ignored.
     */
    public void onDialogDismiss(int buttonId, int dialogId)
    {
        if(MSGBOX_ID_UPDATE_NOTI == dialogId)
        {
            if(buttonId == BaseDialog.DIALOG_CONFIRM)
            {
            	if(mUpdateUrl.length() > 0)
            	{
            		showLoading();
            		// Code 240 starts UploadActivity; its result decides whether the database sync
            		// and then the download follow.
            		mSyncHandler.sendEmptyMessage(240);
            	}
            	else
            	{
            		startLogin();
            	}
            }
        }
        else if(MSGBOX_ID_UNMOUNTED_STORAGE == dialogId || MSGBOX_ID_LOGIN_FAILED == dialogId)
        {
            // Unmounted storage and login failure both end the whole process.
            System.exit(0);

            finish();
        }
        else if(MSGBOX_ID_INCORRECT_TIME == dialogId)
    	{
    		// The extras ask the settings screen for a button bar with a close label; startup ends
    		// here and runs again only on the next launch.
    		Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            intent.putExtra("extra_prefs_show_button_bar", true);
            intent.putExtra("extra_prefs_set_next_text", "");
            intent.putExtra("extra_prefs_set_back_text", getString(R.string.string_common_close));
            startActivity(intent);

    		finish();
    	}
    	else if(MSGBOX_ID_NOT_SUPPORT_DEVICE == dialogId)
    	{
    		finish();
    	}
        else if(MSGBOX_ID_NOT_SUPPORT_ONLY_DEVICE== dialogId)
    	{
            if(buttonId == BaseDialog.DIALOG_CONFIRM)
            {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setData(Uri.parse("http://app.example/sbh/q7.html"));
            	startActivity(intent);
            	
            	finish();
            }
            else
            {
            	finish();
            }
    	}
        else if(MSGBOX_ID_UPDATE_UPLOAD_SYNC_FAILED == dialogId)
        {
        	if(buttonId == BaseDialog.DIALOG_CONFIRM)
            {
        		showLoading();
        		mSyncHandler.sendEmptyMessage(222);
        		
        		// The counter is raised after posting 222, but that message runs later on this
        		// same main thread, so showUpdateRetryDialog already sees the new value if this
        		// retry fails.
        		mUpdateRetryCnt++;	//업데이트 싱크를 한번씩 올려줌.
            }
        	else
        		startLogin();
        }
        else if(MSGBOX_ID_UPDATE_FILE_UPLOAD_FAILED == dialogId)
        {
        	if(buttonId == BaseDialog.DIALOG_CONFIRM)
            {
        		showLoading();
        		mSyncHandler.sendEmptyMessage(240);
            	
        		mUpdateRetryCnt++;	//업데이트 싱크를 한번씩 올려줌.
            }
        	else
        		startLogin();
        }
        else if(MSGBOX_ID_UPDATE_UPLOAD_SYNC_RETRY_FAILED == dialogId)
        {
        	// Only the confirm button leads on to login from the final retry dialog.
        	if(buttonId == BaseDialog.DIALOG_CONFIRM)
        		startLogin();
        }
        else if(MSGBOX_ID_PERMISSION_FAILED == dialogId)
        {
        	finish();
        }
        else if(MSGBOX_ID_GOOGLE_PLAY_ERROR == dialogId)
        {
            finish();
        }
    }
    
    private void showLoading()
    {
        // Each call stores the new dialog in mProgressDialog, which hideLoading later dismisses.
        mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_updating);
    }
    
    private void hideLoading()
    {
        if (null != mProgressDialog && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Handles the codes of the update chain on the main thread: 240 opens UploadActivity, 222
     * starts the upload sync, 221 shows the sync retry dialog, 220 starts the APK download, and
     * 223 passes arg1 to deleteCustomer before syncing again.
     */
    public Handler mSyncHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	switch (msg.what)
        	{
        		case 221:
                    hideLoading();
                    showUpdateRetryDialog(MSGBOX_ID_UPDATE_UPLOAD_SYNC_FAILED);
	        		break;
        		case 222:
		            syncUploadDatabaseTable();
		        	break;
		        case 220:
		            appUpdate();
		        	break;

                case 223:
                    int lastAlarmSyncStatus =msg.arg1;
                    mDatabaseUtil.deleteCustomer(lastAlarmSyncStatus);
                    syncUploadDatabaseTable();
                    break;

                case 240:
                    Intent intent = new Intent(mContext, UploadActivity.class);
                    startActivityForResult(intent, REQUESTCODE_UPLOAD);
                    break;
        	}
        }
    };
    
    /**
     * Downloads the APK from mUpdateUrl on a worker thread. Once connected it makes sure the
     * update folder exists and deletes every file whose name contains _hssb.apk before checking
     * the response, so even a non-200 reply leaves no older APK behind. A 200 response is copied
     * in 1 KB chunks to mUpdateFileName and posts 9999; any other code or exception posts 9998,
     * which hides the loading dialog and goes to login.
     */
    private void appUpdate()
    {
    	new Thread("appUpdate")
		{
			public void run()
			{
				HttpURLConnection conn = null;
				FileOutputStream out = null;
				InputStream is = null;
				try
				{
					URL u = new URL(mUpdateUrl);
					conn = (HttpURLConnection) u.openConnection();
					// A plain GET; no request body is written.
					conn.setDoOutput(false);
					conn.connect();
					
					File dir = new File(mUpdatePath);
					if (!dir.exists())
					{
						dir.mkdirs();
					}
					
					String[] updateFilelist = dir.list();
					
					for (int i = 0; i < updateFilelist.length; i++)
					{
						Log.i("", "updateFileName " + i + " => " + updateFilelist[i]);
						
						if (updateFilelist[i].contains("_hssb.apk"))
						{
                            File delFile = new File(dir, updateFilelist[i]);
                            delFile.delete();
						}
					}
					
					File apkFile = new File(dir, mUpdateFileName);
					
					int responseCode = conn.getResponseCode();
					Log.e(TAG, "appUpdateThread responseCode => " + responseCode);
					// The 9999 message is posted only after the copy loop has read to the end of
					// the stream.
					if (HttpURLConnection.HTTP_OK == responseCode)
					{
						out = new FileOutputStream(apkFile);
						is = conn.getInputStream();
						byte[] buf = new byte[1024];
						int read;
						while ((read = is.read(buf)) != -1)
						{
							out.write(buf, 0, read);
						}
						mHandler.sendEmptyMessage(9999);
					}
					else
					{
						mHandler.sendEmptyMessage(9998);
					}
				}
				catch (Exception e)
				{
                    CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
					Log.e(TAG, "appUpdate Exception !");
					e.printStackTrace();
					mHandler.sendEmptyMessage(9998);
				}
				finally
				{
					// Both streams are closed whether or not the copy finished; a close failure is
					// only logged and the connection is still released.
					try
					{
						if (out != null)
							out.close();
						
						if (is != null)
							is.close();
					}
					catch (IOException e)
					{
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
					}
					
					if (conn != null)
						conn.disconnect();
				}
			}
		}.start();
    }
    
    /**
     * Opens the store listing for this package through a market: URI and finishes. When no app
     * handles that URI, ActivityNotFoundException leads to the Google Play error dialog, whose
     * dismissal finishes the activity instead.
     */
    private void installUpdatedApp()
    {
    	try
        {
            Uri uri = Uri.parse("market://details?id=com.zalravan.hssb.student.standard");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            finish();
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            showGooglePlayErrorDialog();
        }
    }
    
    
    /**
     * Sends an upgrade history record of eleven positional strings; requestUpgradeHistory receives
     * them in the order built below, so that order must not change. Firmware and model are
     * URL-encoded and upper-cased, and the kernel line is URL-encoded as is. If a step throws, the
     * fields not yet filled keep their empty defaults and the record is still sent.
     */
    private void sendUdateHistory()
    {
    	HttpJSONRequest mHttpJSONRequest = new HttpJSONRequest(mContext);
    	String[] data = null;
    	ArrayList<String> tmp = new ArrayList<String>();
    			
    	String customerNo = String.valueOf(mCustomerNo);

        String currentVersion = mCurrentVersion;
    	
    	String installVersion = mInstallVersion;

        String firmware = "";

        String model = "";

        String kernel = "";

        String ip = "";

        String mac = "";

        try
        {
            firmware = URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8").toUpperCase();
            model = URLEncoder.encode(android.os.Build.MODEL, "UTF-8").toUpperCase();
            kernel = "Update/Kernel:" + System.getProperty("os.version") + "/Build Number:" + android.os.Build.DISPLAY;
            kernel = URLEncoder.encode(kernel, "UTF-8");
            
            WifiManager wifiManger = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManger.getConnectionInfo();
            int IP = wifiInfo.getIpAddress();  
            // WifiInfo returns the address with its first octet in the lowest byte. Example:
            // 0x0100A8C0 gives 0xC0, 0xA8, 0x00 and 0x01, so the text is 192.168.0.1.
            String IPText = String.format("%d.%d.%d.%d", (IP & 0xff), (IP >> 8 & 0xff), (IP >> 16 & 0xff), (IP >> 24 & 0xff));
            ip = IPText;
            mac = wifiInfo.getMacAddress();
            
        }
        catch (Exception e)
        {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            Log.e("TAG", e.getMessage());
        }

        tmp.add("SB2_S");
    	tmp.add("ANDROID");
    	tmp.add(firmware);
    	tmp.add(model);
    	tmp.add("");
    	tmp.add(kernel);
    	tmp.add(ip);
    	tmp.add(customerNo);
    	tmp.add(mac);
    	tmp.add(currentVersion);
    	tmp.add(installVersion);
    	
    	data = tmp.toArray(new String[0]);
    			
    	mHttpJSONRequest.requestUpgradeHistory(data);
    }
    
    /**
     * Parses both times with the same pattern, converts them to whole seconds and compares the
     * absolute difference with 300. Example: server 10:00:00 and local 10:04:59 differ by 299
     * seconds and pass; 10:05:01 differs by 301 and fails. If either string fails to parse, result
     * keeps its initial true.
     */
    private boolean timeCheck(String srcTime)
    {
    	boolean result = true;
    	String localTime = CommonUtil.getCurrentDateTime();
    	
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date serverDate = formatter.parse(srcTime);
			Date localDate = formatter.parse(localTime);
			
			long server = (serverDate.getTime() / 1000);
			long local = (localDate.getTime() / 1000);
			
			Log.e(TAG, "timeCheck serverTime : " + server + " localTime : " + local);
			
			long oSRtime = Math.abs(server - local);
			
			
			if(oSRtime > 300) // 5분 이상 시간이 차이가 날경우 시간 설정 페이지로 보낸다.
				result = false;
			else
				result = true;
		} catch (ParseException e) {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}
		
		return result;
    }
    
    
    /**
     * Raises the sync warning when the last upload sync is more than two days old. Example: a sync
     * three days ago is earlier than now minus two days, so the warning shows; a sync one day ago
     * is not. If the stored time fails to parse, lastCal stays at the current time and no warning
     * is raised.
     */
    private void lastSyncTimeCheck()
    {
    	String currentDate = CommonUtil.getCurrentDateTime();
    	String lastSyncTime = mDatabaseUtil.selectSyncInfo();
    	
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Calendar cal = Calendar.getInstance();
    	Calendar lastCal =  Calendar.getInstance();
    	
		try
		{
			cal.setTime(formatter.parse(currentDate));
			lastCal.setTime(formatter.parse(lastSyncTime));
		}
		catch (ParseException e)
		{
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}
		
		cal.add(Calendar.DAY_OF_MONTH, -2);
		
		// A positive compareTo means now minus two days is later than the last sync, that is, more
		// than 48 hours have passed.
		if(cal.compareTo(lastCal) > 0)
		{
			warnigNotification();
		}
    }
    
    /**
     * Posts a sync-needed notification under SYNC_WARNING_NOTIFICATION_ID, using a channel on
     * Android 8 and above and the older builder below that.
     */
    private void warnigNotification()
    {

        Context context = this.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

        if(notificationManager == null)
            return;

        PendingIntent contentIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 31 a mutability flag is required; FLAG_IMMUTABLE is set from API 23, where
            // it first exists.
            contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        }else {
            contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every warning is allowed.
            NotificationChannel channel = new NotificationChannel("_SmartBefly_", "sb", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);

            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, channel.getId())
                    .setContentIntent(contentIntent).setNumber(0).setAutoCancel(true)
                    .setSmallIcon(R.drawable.icon_notification_warning)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(getString(R.string.string_need_sync_message))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
            notificationManager.notify(SYNC_WARNING_NOTIFICATION_ID, notification);
        }
        else
        {
            Notification notification = new Notification.Builder(context).setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.icon_notification_warning)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(getString(R.string.string_need_sync_message))
                    .setTicker(getString(R.string.app_name)).build();
            notificationManager.notify(SYNC_WARNING_NOTIFICATION_ID, notification);
        }
    
    }
    
    /**
     * 기존에 알람패키지가 깔려있는지 혹은 버전다운을 시켜야하는지 확인을 하기 위한 메소드
     */
    public boolean needInstallAlarmPackage(Context context)
    {
    	byte[] buffer = new byte[128];
    	int readSize = 0;
    	InputStream input = null;
    	
    	try
		{
    		input = getAssets().open("alarmversion");
    		readSize = input.read(buffer);
			
		} catch (IOException e)
		{
			e.printStackTrace();
		}
    	finally{
    		if(input != null)
    			try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    	}
    	
    	String copyStr = "";
    	if(readSize > 0)
    	{
    		try
    		{
    			copyStr = new String(buffer, 0, readSize);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
    	}
    	
    	PackageInfo info;
    	String targetPackageName = "com.zalravan.hssb.student.standard.alarmservice";
    	boolean isInstled = true;
    	String installVersion = "";
    	
    	try {
			info = context.getPackageManager().getPackageInfo(targetPackageName, 0);
			isInstled = true;
			installVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Alarm Package Not Installed");
			isInstled = false;
		}
    	
    	if(isInstled)
    	{
    		int copyValue = CommonUtil.getVersionValue(copyStr);
    		int installedValue = CommonUtil.getVersionValue(installVersion);
    		
    		// Example: if getVersionValue gives 3 for the bundled text and 5 for the installed
    		// one, the result is true; a bundled 6 gives false.
    		if(copyValue <= installedValue)
    			return true;
    		else
    			return false;
    	}
    	else
    		return false;
    }
    
   /**
    * 해당 Device Model 이 Support 하는 모델인지 체크한다.<br>
    */
	public boolean deviceModelValidation(Context context)
   {
	   boolean result = false;
	   String model = "";
	   List<String> deviceList = new ArrayList<String>();
	   
	   Resources resources = this.getResources();
	   int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
	   int heightPixels = 0;
	   if (resourceId > 0)
	  {
	      heightPixels = resources.getDimensionPixelSize(resourceId);
	  }

	   BufferedReader reader = null;
       try {
		   // URL encoding turns spaces into plus signs before upper-casing, so a model Foo Bar
		   // becomes FOO+BAR and list lines must be written in that form.
		   model = URLEncoder.encode(android.os.Build.MODEL, "UTF-8").toUpperCase();
	   	} catch (UnsupportedEncodingException e) {
		   	e.printStackTrace();
	   	}

       ServiceCommon.MODEL_NAME = model;

       try {
		   reader = new BufferedReader(new InputStreamReader(getAssets().open("device")));
		   String strLine = "";
		   while( (strLine = reader.readLine()) != null )
		   {
			   deviceList.add(strLine);
		   }
	   } catch (IOException e) {
		   e.printStackTrace();
	   }finally{
		   if(reader != null ){
			   try {
				   reader.close();
			   } catch (IOException e) {
				   e.printStackTrace();
			   }
		   }
       }

       boolean isOnlyDeviceVersion = false;
       
       for(int i = 0; i < deviceList.size(); i++)
       {
    	   // Q7 must appear as a whole line to switch on the strict matching mode.
    	   if(deviceList.get(i).equals("Q7"))
    	   {
    		   isOnlyDeviceVersion = true;
    		   break;
    	   }
       }
       
       Log.e(TAG, "isOnlyDeviceVersion : " + isOnlyDeviceVersion);

       if(isOnlyDeviceVersion)	// 디바이스 리스트에 Q7가 있을경우에는 리스트에 있는 단말명과 정확히 일치하는 단말만 지원한다.
       {
		   // Two model names also need an exact Build.DISPLAY match; every other model must equal
		   // a list line exactly.
		   if(model.equals("Q7")) // 단말명이 Q7인경우 
		   {
			   if(android.os.Build.DISPLAY.equals("Q7_yoon.KOR.ANDROID4.2.2-20130817")) {
				   result = true;
			   }
		   } 
		   else if(model.equals("Q711L1BC_OGS"))
		   {
			   if(android.os.Build.DISPLAY.equals("A31S_Q71_Q711L1BC_OGS.20130717")) {
				   result = true;
			   }
		   }
		   else
		   {
			   for(int i = 0; i < deviceList.size(); i++)
			   {
				   Log.e(TAG, "deviceList : " + i + " " + deviceList.get(i));

				   if(model.equals(deviceList.get(i)))
				   {
					   result = true;
					   break;
				   }
			   }
		   }
       }
       else	// 리스트에 디바이스가 추가된 경우
       {
		   // Substring matching here: a list line ABC accepts the models ABC and ABC123.
		   if(deviceList.size() != 0)
		   {	//리스트에 있는 단말만 지원해준다.
			   for(int i = 0; i < deviceList.size(); i++)
			   {
				   Log.e(TAG, "deviceList : " + i + " " + deviceList.get(i));

				   if(model.contains(deviceList.get(i)))
				   {
					   result = true;
					   break;
				   }
			   }
		   } 
		   else	//리스트가 비어있으면 모든 단말을 지원한다.
		   {
			   result = true;
			   Log.e(TAG, "deviceList size is 0, all device support");
		   }
       }
       
       return result;
    }


    /**
     *  Sync upload database table.
     */
    public void syncUploadDatabaseTable()
    {
        if (CommonUtil.isAvailableNetwork(mContext)) {
            DatabaseSync databaseSync = new DatabaseSync(this);
            databaseSync.uploadSyncStart(mSyncHandler);
        } else {
            Log.e(TAG, "SyncEnd syncUploadDatabaseTable");
            mHandler.sendEmptyMessage(9998);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RESULT_CANCELED is tested first and goes to login; 200 or UploadActivity.ERR_EMPTY_LIST
        // continue to the database sync via 222, and any other code shows the upload retry dialog.
        super.onActivityResult(requestCode, resultCode, data);

        if(REQUESTCODE_UPLOAD == requestCode)
        {
            Log.i(TAG, "resultCode:" + resultCode);

            if(resultCode == RESULT_CANCELED)
            {
                startLogin();
            }
            else if(resultCode == 200 || resultCode == UploadActivity.ERR_EMPTY_LIST || resultCode == RESULT_CANCELED)
            {
                mSyncHandler.sendEmptyMessage(222);
            }
            else
            {
            	hideLoading();
                showUpdateRetryDialog(MSGBOX_ID_UPDATE_FILE_UPLOAD_FAILED);
            }
        }
    }
    
    /**
     * 런쳐앱이 설치되어진 기기인지 확인하고 로그인 정보를 가져온다.<br>
     */
    private boolean getLoginInfo()
    {
        Uri uri = Uri.parse("content://com.zalravan.hssb.login/sbm_customer_login");
        boolean result = false;

		// SMT330 and LG devices need one companion package; other devices need both the launcher
		// and login packages.
		if (CommonUtil.isSMT330Device() || CommonUtil.isLGDevice())
		{
			if (!CommonUtil.checkInstalledPackage(this, "com.zalravan.pm"))
			{	
				ServiceCommon.IS_LAUNCHER = false;
				return true;
			}
		}
        else
        {
            if (!CommonUtil.checkInstalledPackage(this, "com.zalravan.hssb.launchertoapp") || !CommonUtil.checkInstalledPackage(this, "com.zalravan.hssb.login"))
            {
                ServiceCommon.IS_LAUNCHER = false;
                return true;
            }
        }

        Bundle bundle = null;
        
        try
        {
            // Any failure of the provider call is logged and leaves bundle null, which makes the
            // method return false.
            bundle = getContentResolver().call(uri, "getCustomer()", null, null);
        }
        catch (Exception e)
        {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }

        if (bundle != null)
        {
        	
        	if(bundle.getInt("mCustomerNo") > 0)
        	{
        		int customerNo = bundle.getInt("mCustomerNo");
        		mCustomerNo = customerNo;
        		String id = bundle.getString("mId");
        		String userPassword = bundle.getString("mPassword");
        		String customerName = bundle.getString("mCustomerName");
        		
        		ArrayList<DatabaseData.LoginCustomer> customer = mDatabaseUtil.selectLoginCustomer();
        		
        		int index = -1;
        		
        		// Looks up the customer by number; index stays -1 when no saved row matches.
        		for (int i = 0; i < customer.size(); i++)
        		{
        			if (customer.get(i).mCustomerNo == customerNo)
        			{
        				index = i;
        				break;
        			}
        		}
        		
        		// Study data is cleared before the customer rows are written.
        		if (isCustomerChange())
        		{
        			StudyData.clear();
        		}
        		
        		// A new customer is inserted; an existing one is updated, and the number from the
        		// matching row is saved to preferences.
        		if (index == -1)
        		{
        			mDatabaseUtil.insertCustomer(customerNo, id, userPassword, customerName);
        			Preferences.setCustomerNo(this, customerNo);
        		}
        		else
        		{
        			mDatabaseUtil.updateCustomer(customerNo, id, userPassword, customerName);
        			Preferences.setCustomerNo(this, customer.get(index).mCustomerNo);
        		}
        		
        		result = true;
        		ServiceCommon.IS_LAUNCHER = true;
        		
			} 
        	else
        	{
        		result = false;
        	}
        }
        
		return result;
    }
    
    /**
     * 기기의 Auto Sleep 시간이 30분 미만일 경우 30분으로 수정한다.<br>
     * 
     */
    public void checkSleepMode() {
        try {
            int delaySleepMode = Settings.System.getInt(
                    getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            if (delaySleepMode < 1800000) {
                delaySleepMode = 1800000;
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT, delaySleepMode);
            }
        } catch (Exception e) {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }

    }

    
    private void initLayout(){
    	
    }
    
    
    /**
     * Builds a query-string style record in a fixed key order, such as
     * Dev_serial=X&Customer_no=12&Firmware_ver=Y&App_id=&App_name=&App_ver=Z&model_name=W, with
     * App_id and App_name always left without values.
     */
    private String createLogForm(Context context) {
        StudyData inst = StudyData.getInstance();
        
        StringBuffer logForm = new StringBuffer();
        logForm.append("Dev_serial=" + CommonUtil.getDeviceInfo("ro.serialno")).append("&");
        logForm.append("Customer_no=" + inst.mCustomerNo).append("&");
        logForm.append("Firmware_ver=" + CommonUtil.getDeviceInfo("ro.build.version.release")).append("&");
        logForm.append("App_id" + "=" + "&App_name=" + "&");
        logForm.append("App_ver=" + CommonUtil.getAppVersion(context)).append("&");
        logForm.append("model_name=" + CommonUtil.getDeviceInfo("ro.product.model"));
        
        return logForm.toString();
    }

    /**
     * Updates the security provider through Google Play services and blocks until it is done, so
     * it runs before any network request. Both failure types are only printed, and startup
     * continues with the existing provider.
     */
    private void initGMSProvider(){
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }
}
