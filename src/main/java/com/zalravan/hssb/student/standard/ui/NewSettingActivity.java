/*
 * Drives a settings screen that shows storage use and pending uploads, manages up to two locally
 * stored login customers, checks for app updates, launches or installs companion apps, and stores
 * a few preferences. Button clicks either act at once or open a MessageBox, whose confirm result
 * onDialogDismiss routes into mHandler by dialog id. Server calls through HttpJSONRequest answer
 * on mResponseHandler, keyed by what (200 or 201) and by arg1 (the request id). Deleting a user
 * and uploading results both first run UploadActivity and a DatabaseSync pass through
 * mSyncHandler. The isUploadStudyResultData flag tells those two flows apart.
 */
package com.zalravan.hssb.student.standard.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseSync;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.service.AgentEvent;
import com.zalravan.hssb.student.standard.service.DownloadService;
import com.zalravan.hssb.student.standard.service.DownloadServiceAgent;
import com.zalravan.hssb.student.standard.settingreview.ReviewAudioCdnActivity;
import com.zalravan.hssb.student.standard.settingreview.ReviewAudioStudyActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.control.Switch;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.EncryptUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, dialog-dismiss, switch and preference listener, so onClick,
 * onDialogDismiss, onSwitchChanged and onSharedPreferenceChanged are the entry points wired up in
 * onCreate and setRegister.
 */
public class NewSettingActivity extends BaseActivity implements View.OnClickListener, BaseDialog.OnDialogDismissListener, Switch.OnSwitchChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String LOG_TAG = NewSettingActivity.class.getSimpleName();
    /**
     * Folder for downloaded installers; appUpdate names each file as the package name plus
     * UPDATE_FILE_POSTFIX, so a package p is saved as p_setting.apk in this folder.
     */
    private static final String UPDATE_PATH = ServiceCommon.CONTENTS_PATH + "update/";
    private static final String UPDATE_FILE_POSTFIX = "_setting.apk";
    /**
     * Request ids given to HttpJSONRequest come back as msg.arg1 in mResponseHandler.
     * showErrorMessageBox(int) also accepts them, alongside server result codes such as 0, -1, -5
     * and -9 and the literal 103 used for upload failures.
     */
    private static final int REQUEST_ID_LOGIN = 100;
    private static final int REQUEST_ID_REGI = 101;
    private static final int REQUEST_ID_DEREGI = 102;
    private static final int REQUEST_ID_VERSION = 104;
    private static final int REQUEST_ID_DEVICE_INFO = 105;
    private static final int REQUEST_ID_AUTO_DEREGI = 106;
    /**
     * Each dialog id is set on a MessageBox and, on confirm, arrives in mHandler as msg.what.
     * These ids must therefore stay distinct from each other and from the 555 refresh message that
     * shares that handler.
     */
    private final int DIALOG_ID_ADD_USER = 1;
    private final int DIALOG_ID_1ST_USER_DELETE = 2;
    private final int DIALOG_ID_2ND_USER_DELETE = 3;
    private final int DIALOG_ID_DELETED_LOGIN_USER = 4;
    private final int DIALOG_ID_CHANGE_LOGIN_USER = 5;
    private final int DIALOG_ID_INIT_STUDY_DATA = 6;
    private final int DIALOG_ID_UPDATE = 7;
    private final int DIALOG_ID_FORCE_DELETE = 8;
    private final int DIALOG_ID_DELETE_ALL = 9;
    private TextView mUserName;
    private TextView mUserNameId;
    private TextView mFirstUserName;
    private TextView mFirstUserId;
    private TextView mFirstUserLoginTime;
    private TextView mSecondUserName;
    private TextView mSecondUserId;
    private TextView mSecondUserLoginTime;
    private LoadingDialog mProgressDialog = null;
    /**
     * Request code for UploadActivity; mSyncHandler case 240 starts that activity with it, and
     * onActivityResult matches on it.
     */
    private static final int REQUESTCODE_UPLOAD = 128;
    private String mUpdateFullPath = "";
    private Switch mUseAgree = null;
    private DatabaseUtil mDatabaseUtil = null;
    /**
     * Local customers as last loaded by setUsersInfo. getCustomer, getCustomerSize and
     * validateIdPwd all read this snapshot, so it is reloaded after each insert or delete.
     */
    private ArrayList<DatabaseData.LoginCustomer> mCustomerList = null;
    /**
     * Customer number read from Preferences at creation. getCustomer uses it to split the list
     * into the signed-in customer and the other one, and the deregistration response compares it
     * with mDeleteCustomerNo to learn whether the signed-in user was removed.
     */
    private int mLoginedCustomerNo = 0;
    private int mDeleteCustomerNo = 0;
    /**
     * Filled from the first out1 entry of the login response. The same value is then used by
     * requestRegi, by the REQUEST_ID_REGI success path, and by the forced deregistration in
     * DIALOG_ID_FORCE_DELETE.
     */
    private int mAddCustomerNo = 0;
    private String mAddCustomerName = "";
    private String mAddUdid = "";
    /**
     * True while the standalone upload runs. mSyncHandler and onActivityResult use it to choose
     * between finishing that upload and going on with a user deletion. They reset it once the
     * upload ends in success or error.
     */
    private boolean isUploadStudyResultData = false;
    /**
     * 0 means the signed-in customer and 1 the other one. It is set before the sync starts and
     * read by requestDeleteUser when mSyncHandler receives 220.
     */
    private int mDeleteUserIndex = 0;
    private TextView mProgressingDownStatus = null;
    private SeekBar mBrightnessBar = null;
    private float mBrightnessValue = 0;

    private boolean mIsDataNetwork = false;
    private boolean mIsLauncher = false;
    public BaseDialog.OnDialogDismissListener mDialogDismissListener = null;
    private Toolbar mToolbar = null;
    private SeekBar mAudioVolume = null;
    private LinearLayout mLayoutUploadCompleted = null;
    private LinearLayout mLayoutUploadExistFile = null;
    private EditText mId = null;
    private EditText mPwd = null;
    private Button mAddition = null;
    /**
     * True between onResume and onPause. setOtherAppState relabels the buttons only while it is
     * set, but the 555 message keeps rescheduling either way.
     */
    private boolean mIsAct = true;

    /**
     * Listens for agent event broadcasts; only CONTENTS_UPDATE and DOWNLOAD_STATE change anything,
     * and the other events are just logged. It is registered in setRegister and unregistered in
     * setUnregister.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT".equals(intent.getAction())) {
                switch (intent.getIntExtra("event_type", 0)) {
                    case AgentEvent.DOWNLOAD_START:
                        Log.w(LOG_TAG, "DOWNLOAD_START");
                        break;
                    case AgentEvent.DOWNLOAD_STOP:
                        Log.w(LOG_TAG, "DOWNLOAD_STOP");
                        break;
                    case AgentEvent.START_LEARNING:
                        Log.w(LOG_TAG, "START_LEARNING");
                        break;
                    case AgentEvent.CONTENTS_UPDATE:
                        Log.w(LOG_TAG, "CONTENTS_UPDATE");
                        // A contents update asks the download agent to start again.
                        DownloadServiceAgent.RequestStart(NewSettingActivity.this);
                        break;
                    case AgentEvent.DOWNLOAD_STATE:
                        Log.w(LOG_TAG, "DOWNLOAD_STATE " + String.format("Tot(%d/%d)",
                                intent.getIntExtra("total_position", 0),
                                intent.getIntExtra("total_count", 0)));
                        // Shows how many items are still to download, total_count minus
                        // total_position, with missing extras counting as 0. For example, 10 and 3
                        // display 7 and keep the book download button visible, while 10 and 10
                        // display 0 and hide it.
                        setDataDownloadState(intent.getIntExtra("total_count", 0)
                                - intent.getIntExtra("total_position", 0));
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackKeyDoublePress(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.new_settings);
        initNetworkState();

        // Registers the agent-event receiver and the preference listener; onDestroy undoes both
        // through setUnregister.
        setPreferencesCallback();
        setRegister();

        setStudyDataCapacity();
        findViewById(R.id.setting_data_capacity_delete).setOnClickListener(this);
        findViewById(R.id.setting_data_all_delete).setOnClickListener(this);

        mUseAgree = (Switch) findViewById(R.id.setting_switch_use_agree);
        mProgressingDownStatus = (TextView) findViewById(R.id.setting_data_sync_download_state);
        // Starts at zero remaining, which hides the book download button until a DOWNLOAD_STATE
        // broadcast reports more.
        setDataDownloadState(0);

        mLayoutUploadCompleted = (LinearLayout) findViewById(R.id.setting_data_sync_upload_complete_layout);
        mLayoutUploadExistFile = (LinearLayout) findViewById(R.id.setting_data_sync_upload_exist_file_layout);

        findViewById(R.id.setting_data_sync_upload_button).setOnClickListener(this);


        // Has to run after both upload layouts are looked up, because setDataUploadState toggles
        // them.
        setDataUploadState();

        mUserName = (TextView) findViewById(R.id.setting_cur_user);
        mUserNameId = (TextView) findViewById(R.id.setting_cur_user_id);
        mFirstUserName = (TextView) findViewById(R.id.setting_user_1st_name);
        mFirstUserId = (TextView) findViewById(R.id.setting_user_1st_id);
        mFirstUserLoginTime = (TextView) findViewById(R.id.setting_user_1st_date);
        mSecondUserName = (TextView) findViewById(R.id.setting_user_2nd_name);
        mSecondUserId = (TextView) findViewById(R.id.setting_user_2nd_id);
        mSecondUserLoginTime = (TextView) findViewById(R.id.setting_user_2nd_date);

        ((TextView) findViewById(R.id.setting_user_1st_delete)).setOnClickListener(this);
        ((TextView) findViewById(R.id.setting_user_2nd_delete)).setOnClickListener(this);

        ((TextView) findViewById(R.id.setting_remote_app_install)).setOnClickListener(this);
        ((TextView) findViewById(R.id.setting_update_check)).setOnClickListener(this);
        ((TextView) findViewById(R.id.setting_help_manual)).setOnClickListener(this);
        ((TextView) findViewById(R.id.setting_help_calling)).setOnClickListener(this);
        ((TextView) findViewById(R.id.skill_befly_download)).setOnClickListener(this);

        findViewById(R.id.setting_book_download).setOnClickListener(this);
        //사용자 추가
        mId = (EditText) findViewById(R.id.setting_user_id);
        mPwd = (EditText) findViewById(R.id.setting_user_pwd);
        mId.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mPwd.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        mAddition = ((Button) findViewById(R.id.setting_user_addition));
        mAddition.setOnClickListener(this);

        // The database handle and the signed-in customer number must be set before setUsersInfo,
        // which reads both.
        mDatabaseUtil = DatabaseUtil.getInstance(this);
        mLoginedCustomerNo = Preferences.getCustomerNo(this);
        mIsLauncher = ServiceCommon.IS_LAUNCHER;

        setUsersInfo();
        // The stored value is set before the listener is attached, so loading this initial value
        // cannot reach onSwitchChanged and send a device-info request.
        mUseAgree.setOnDefault(Preferences.getUseAgree(this));
        mUseAgree.setOnSwitchChangedListener(this);

        ((TextView) findViewById(R.id.setting_help_version_text)).setText("버전: V" + CommonUtil.getAppVersion(this));



        mToolbar = (Toolbar) findViewById(R.id.setting_toolbar);

        NestedScrollView scroll = (NestedScrollView)findViewById(R.id.setting_scroll);

        ((AppBarLayout) findViewById(R.id.app_bar)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Only the two end positions change the header. At offset 0 (fully expanded) the
                // title bar shows with a dark title and back icon. At full collapse it is hidden
                // and both turn white. Offsets in between keep whatever look was set last.
                if (verticalOffset == 0) {
                    findViewById(R.id.ganji_titlebar).setVisibility(View.VISIBLE);
                    ((TextView) mToolbar.findViewById(R.id.setting_title)).setTextColor(Color.parseColor("#333333"));
                    ((ImageView)findViewById(R.id.setting_back)).setImageDrawable(getResources().getDrawable(R.drawable.selector_setting_back_01));

                } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                    findViewById(R.id.ganji_titlebar).setVisibility(View.GONE);
                    ((TextView) mToolbar.findViewById(R.id.setting_title)).setTextColor(Color.parseColor("#ffffff"));
                    ((ImageView)findViewById(R.id.setting_back)).setImageDrawable(getResources().getDrawable(R.drawable.selector_setting_back_02));


                }
            }
        });

        findViewById(R.id.setting_review_cnd_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, ReviewAudioCdnActivity.class));
            }
        });

        findViewById(R.id.setting_review_study_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The audio review is blocked while Preferences flags studying, or while the
                // StudyData singleton holds any of the four listed status codes. Both cases show
                // the same toast.
                if(Preferences.getStudying(mContext)){
                    Toast.makeText(mContext, "본학습 중에는 사용할 수 없는 메뉴입니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                StudyData sd = StudyData.getInstance();
                if(sd != null && (sd.mCurrentStatus.equals("S21") || sd.mCurrentStatus.equals("S22") || sd.mCurrentStatus.equals("SFN") || sd.mCurrentStatus.equals("RFN"))){
                    Toast.makeText(mContext, "본학습 중에는 사용할 수 없는 메뉴입니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(mContext, ReviewAudioStudyActivity.class));
            }
        });

        findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.setting_user_2nd_layout).setOnClickListener(this);


        mAudioVolume = findViewById(R.id.setting_volume_bar);
        mAudioVolume.setProgress(Preferences.getStudyEchoVolume(this));
        mAudioVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps the released thumb to 0, 10, 20 or 30 and saves that value: 0–5 give 0,
                // 6–15 give 10, 16–25 give 20, and anything higher gives 30. For example,
                // releasing at 12 stores 10 and releasing at 26 stores 30. Snapping happens only
                // when a drag ends.
                int n = seekBar.getProgress();
                int value = 30;
                if(n <= 5){
                    value = 0;
                }else if(n <= 15){
                    value = 10;
                }else if(n <= 25){
                    value = 20;
                }
                seekBar.setProgress(value);
                Preferences.setStudyEchoVolume(NewSettingActivity.this, value);
            }
        });

        // In login-setting mode, or when IS_EXP is set, every child of setting_layout before the
        // help section is hidden. The scroll view's bottom margin is dropped, and the app bar, the
        // update check and the calling entry are hidden. Children after the help section keep
        // their visibility.
        if(getIntent().getBooleanExtra("IsLoginSetting", false) || ServiceCommon.IS_EXP){
            LinearLayout layout = (LinearLayout)findViewById(R.id.setting_layout);
            for(int i = 0; i < layout.getChildCount(); i++){
                View view = layout.getChildAt(i);
                if(view.getId() == R.id.setting_help_parent_layout){
                    break;
                }
                view.setVisibility(View.GONE);
            }
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)scroll.getLayoutParams();
            mlp.bottomMargin = 0;
            findViewById(R.id.setting_help_parent_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.app_bar).setVisibility(View.GONE);
            findViewById(R.id.setting_update_check).setVisibility(View.GONE);
            findViewById(R.id.setting_help_calling).setVisibility(View.GONE);
        }
        findViewById(R.id.font_info_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.font_info_line).setVisibility(View.VISIBLE);
        // Sets the companion-app labels now and starts a 3 s refresh loop through mHandler message
        // 555, which re-posts itself each time it runs.
        setOtherAppState();
        mHandler.sendEmptyMessageDelayed(555, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsAct = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsAct = false;
    }

    /**
     * Gives the companion-app button and the remote-support button the run text when their package
     * is installed, and the download text otherwise. Which remote-support package is checked
     * depends on Build.BRAND. Nothing happens while the activity is paused.
     */
    private void setOtherAppState(){
        if(mIsAct) {
            if (CommonUtil.checkInstalledPackage(mContext, "com.zalravan.fourskillbefly")) {
                ((TextView) findViewById(R.id.skill_befly_download)).setText("실행하기");
            } else {
                ((TextView) findViewById(R.id.skill_befly_download)).setText("다운로드");
            }

            if (Build.BRAND.equals("samsung")) {
                if (CommonUtil.checkInstalledPackage(mContext, "com.rsupport.rs.activity.rsupport.sec")) {
                    ((TextView) findViewById(R.id.setting_remote_app_install)).setText("실행하기");
                } else {
                    ((TextView) findViewById(R.id.setting_remote_app_install)).setText("다운로드");
                }
            } else {
                if (CommonUtil.checkInstalledPackage(mContext, "com.rsupport.rs.activity.rsupport")) {
                    ((TextView) findViewById(R.id.setting_remote_app_install)).setText("실행하기");
                } else {
                    ((TextView) findViewById(R.id.setting_remote_app_install)).setText("다운로드");
                }
            }
        }
    }

    /**
     * Fills the used and free storage labels and returns the used size in bytes. Used space is the
     * size of STUDY_CONTENT_PATH. Free space is read for EXAM_RECORD_UPLOAD_PATH through the
     * StorageUtil overload that fits the API level. Both are divided by 2^30, so 2147483648 bytes
     * becomes 2.00.
     */
    private long setStudyDataCapacity() {
        TextView tvUsedCapacity = (TextView) findViewById(R.id.setting_data_used_capacity_text);
        TextView tvFreeCapacity = (TextView) findViewById(R.id.setting_data_free_capacity_text);

        long capacity = CommonUtil.getFileSize(new File(ServiceCommon.STUDY_CONTENT_PATH));
        // bytes to gigabytes
        float fCapacity = capacity / 1073741824f;

        float fFreeCapacity = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? StorageUtil.getStorageFreeSpace(this, ServiceCommon.EXAM_RECORD_UPLOAD_PATH)
                : StorageUtil.getStorageFreeSpace(ServiceCommon.EXAM_RECORD_UPLOAD_PATH);

        fFreeCapacity = fFreeCapacity / 1073741824f;

        // The pattern keeps at least one integer digit and exactly two decimals, so half a
        // gigabyte shows as 0.50.
        NumberFormat np = new DecimalFormat("############0.00");
        tvUsedCapacity.setText(String.format(getString(R.string.string_settings_data_used_capacity_manage_size), np.format(fCapacity)));
        tvFreeCapacity.setText(String.format(getString(R.string.string_settings_data_free_capacity_manage_size), np.format(fFreeCapacity)));
        return capacity;
    }

    // 컨텐츠 다운로드 팝업에 필요한 데이터값
    private void setDataDownloadState(int Server_DownContentCount) {

        // Builds the pre-text, then the count in the orange font colour, then the post-text. The
        // book download button is shown only when the count is above zero and is otherwise made
        // invisible, so it still keeps its space.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getString(R.string.string_settings_download_state_pre_msg));
        String txtCount = String.valueOf(Server_DownContentCount);

        SpannableString mSpannableString = new SpannableString(String.valueOf(txtCount));
        ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_orange_font));
        mSpannableString.setSpan(mForegroundColorSpan, 0, txtCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.append(mSpannableString);
        sb.append(getString(R.string.string_settings_download_state_post_msg));

        mProgressingDownStatus.setText(sb);

        findViewById(R.id.setting_book_download).setVisibility(Server_DownContentCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Null keys are ignored. The UseDataNetwork key is matched but triggers nothing, so no
        // preference change has any effect here.
        if (key == null) {
            return;
        }
        if ("UseDataNetwork".equals(key)) {
            // no action for data network changes
        }
    }

    private void setRegister() {
        // From API 34 (UPSIDE_DOWN_CAKE) the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // other apps cannot deliver to it; older levels use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"));
        }
        // The listener is attached only when Preferences.getPref returns an object.
        SharedPreferences prefs = Preferences.getPref(this);
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Hides any loading dialog and sets mDatabaseUtil to null; the worker thread in
        // runUpdateStudyGuide checks that field before each use.
        super.onDestroy();
        hideProgressDialog();
        mDatabaseUtil = null;
        setUnregister();

    }

    private void setUnregister() {
        // The receiver is set to null after unregistering. A second call then skips
        // unregisterReceiver, which would throw for a receiver that is no longer registered.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        SharedPreferences prefs = Preferences.getPref(this);
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets the app bar to three times the toolbar_layout's measured height and expands it.
        // After 200 ms the runnable below restores one toolbar height, expands it again, moves
        // focus onto the current-user name view, and resets the header to its expanded look.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((AppBarLayout) findViewById(R.id.app_bar)).getLayoutParams();
        if (params != null) {
            params.height = findViewById(R.id.toolbar_layout).getMeasuredHeight() * 3;
            ((AppBarLayout) findViewById(R.id.app_bar)).setLayoutParams(params);
            ((AppBarLayout) findViewById(R.id.app_bar)).setExpanded(true);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((AppBarLayout) findViewById(R.id.app_bar)).getLayoutParams();
                if (params != null) {
                    params.height = findViewById(R.id.toolbar_layout).getMeasuredHeight();
                    ((AppBarLayout) findViewById(R.id.app_bar)).setLayoutParams(params);
                    ((AppBarLayout) findViewById(R.id.app_bar)).setExpanded(true);
                    mUserName.setFocusable(true);
                    mUserName.requestFocus();
                    findViewById(R.id.ganji_titlebar).setVisibility(View.VISIBLE);
                    ((TextView) mToolbar.findViewById(R.id.setting_title)).setTextColor(Color.parseColor("#333333"));
                    ((ImageView)findViewById(R.id.setting_back)).setImageDrawable(getResources().getDrawable(R.drawable.selector_setting_back_01));

                }
            }
        }, 200);

    }

    /**
     * Hides the keyboard only when the id or password field has focus, checking the id field
     * first, and uses that field's window token. When neither field has focus nothing happens.
     */
    private void hideSoftInput() {
        View focusView = null;
        if (mId != null && mId.hasFocus()) {
            focusView = mId;
        }
        if (focusView == null) {
            if (mPwd != null && mPwd.hasFocus()) {
                focusView = mPwd;
            }
        }
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shares mProgressDialog with showProgressDialog, so hideLoading and hideProgressDialog both
     * close whichever dialog was stored there last.
     */
    private void showLoading() {
        mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_downloding);
    }

    private void hideLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void launchApp(String packageName, String installUrl) {
        if (CommonUtil.checkInstalledPackage(mContext, packageName)) {
            startApp(packageName);
        } else {
            if (CommonUtil.isAvailableNetwork(this, false)) {
                if (installUrl.contains("market://")) {
                    Uri uri = Uri.parse("market://details?id=" + packageName);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    showLoading();
                    appUpdate(packageName, installUrl);
                }

            } else {
                showErrorMessageBox(105);
            }
        }
    }

    /**
     * Downloads an installer on its own thread and reports to mDownloadHandler: 9999 once the body
     * is saved, and 9998 on a non-200 response or any exception. Before writing, it creates
     * UPDATE_PATH if needed and deletes every file there whose name contains _family.apk.
     */
    private void appUpdate(final String app_package, final String app_url) {
        Thread t = new Thread("appUpdate") {
            public void run() {

                InputStream is = null;
                FileOutputStream fos = null;
                HttpURLConnection conn = null;

                try {
                    URL url = new URL(app_url);
                    conn = (HttpURLConnection) url.openConnection();
                    // No request body is sent; with the default method left unchanged, this is a
                    // plain GET.
                    conn.setDoOutput(false);

                    conn.connect();

                    File _path = new File(UPDATE_PATH);
                    if (!_path.exists()) _path.mkdirs();

                    // 기존에 있던 파일 삭제
                    String[] sList = _path.list();
                    for (int i = 0; i < sList.length; i++) {
                        Log.i("", "updateFileName " + i + " => " + sList[i]);
                        if (sList[i].contains("_family.apk")) {	// 제거 대상 파일
                            File delFile = new File(_path, sList[i]);
                            delFile.delete();
                        }
                    }

                    File file = new File(_path, app_package + UPDATE_FILE_POSTFIX);
                    // Set before the response code is read; mDownloadHandler's install step reads
                    // this path after receiving 9999.
                    mUpdateFullPath = UPDATE_PATH + app_package + UPDATE_FILE_POSTFIX;

                    int responseCode = conn.getResponseCode();
                    Log.e(LOG_TAG, "appUpdateThread responseCode => " + responseCode);
                    // The body is written only on HTTP 200; its message also opens the installer.
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        fos = new FileOutputStream(file);
                        is = conn.getInputStream();

                        // Copies the body in 1 KB chunks until read returns -1.
                        byte[] buf = new byte[1024];
                        int i;
                        while ((i = is.read(buf)) != -1) {
                            fos.write(buf, 0, i);
                        }
                        mDownloadHandler.sendEmptyMessage(9999);
                    } else {
                        mDownloadHandler.sendEmptyMessage(9998);
                    }
                } catch (Exception e) {
                    CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                    Log.e(LOG_TAG, "appUpdate Exception !");
                    e.printStackTrace();
                    mDownloadHandler.sendEmptyMessage(9998);
                } finally {
                    // Streams and connection are closed whether or not the download succeeded. A
                    // failure while closing is logged and does not change the message already
                    // sent.
                    try {
                        if (fos != null) fos.close();
                        if (is != null) is.close();
                    } catch (IOException e) {
                        CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                        e.printStackTrace();
                    }
                    if (conn != null) conn.disconnect();
                }
            }
        };
        t.start();
    }

    private Handler mDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread. Both outcomes hide the loading dialog, and only 9999 passes
            // mUpdateFullPath to CommonUtil.installApk.
            Log.e(LOG_TAG, "handleMessage what : " + msg.what);
            switch (msg.what) {
                case 9999:
                    hideLoading();
                    CommonUtil.installApk(mContext, mUpdateFullPath);
                    break;
                case 9998:
                    hideLoading();
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    };


    /**
     * Looks up the package's launch activity through PackageManager. Instead of firing the
     * returned intent, it starts that activity with a fresh explicit MAIN/LAUNCHER intent in a new
     * task, resetting the task if needed. A package that is not installed gets a toast.
     */
    private void startApp(String packageName) {
        if (CommonUtil.checkInstalledPackage(mContext, packageName)) {
            PackageManager manager = getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage(packageName);
            String strClassName = intent.getComponent().getClassName();
            String strPackageName = intent.getComponent().getPackageName();

            Intent newintent = new Intent(Intent.ACTION_MAIN);
            newintent.addCategory(Intent.CATEGORY_LAUNCHER);
            newintent.setComponent(new ComponentName(strPackageName, strClassName));
            newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(newintent);
        } else {
            Toast.makeText(this, "앱이" + getString(R.string.string_app_not_installed), Toast.LENGTH_SHORT).show();
        }

    }

    // 학습 결과정보 전송
    private void uploadStudyResultData() {
        // Starts the standalone upload: it sets isUploadStudyResultData, sends 240 so mSyncHandler
        // opens UploadActivity, and shows the uploading dialog. Without a network a can't-connect
        // box appears, unless another message box is already showing.
        if (CommonUtil.isAvailableNetwork(mContext)) {
            isUploadStudyResultData = true;
            mSyncHandler.sendEmptyMessage(240);
            showProgressDialog(true, R.string.string_common_study_data_uploading);
        } else {
            if (isShowingMsgBox()) {
                return;
            }
            mMsgBox = new MessageBox(this, 0, R.string.string_msg_can_not_connect);
            mMsgBox.setConfirmText(R.string.string_common_confirm);
            mMsgBox.setOnDialogDismissListener(this);
            mMsgBox.show();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Direct actions run here. Destructive or user-changing actions only open a MessageBox,
        // and its confirm later reaches mHandler with the dialog id set on it.
        switch (v.getId()) {
            case R.id.setting_book_download:    // 교재 다운로드
                Intent intent = new Intent(this, BookDownloadActivity.class)
                        .putExtra("fromSetting", true);
                overridePendingTransition(0, 0);
                startActivity(intent);
                break;
            case R.id.setting_data_capacity_delete: // 저장공간 삭제
                showProgressDialog(true, R.string.string_common_study_data_deleting);
                // true deletes only finished unit folders. Compare DIALOG_ID_DELETE_ALL, which
                // passes false to wipe CONTENTS_PATH and exit the process.
                runStudyFinishedContentsFileDelete(true);
                break;
            case R.id.setting_data_all_delete:
                if (isShowingMsgBox()) return;
                mMsgBox = new MessageBox(this, 0, R.string.string_msg_deleta_all);
                mMsgBox.setId(DIALOG_ID_DELETE_ALL);
                mMsgBox.setConfirmText(R.string.string_common_confirm);
                mMsgBox.setCancelText(R.string.string_common_cancel);
                mMsgBox.setOnDialogDismissListener(this);
                mMsgBox.show();
                break;
            case R.id.setting_data_sync_upload_button:  // 동기화 업로드 실행
                uploadStudyResultData();
                break;
            // This entry and the update check both request the app version, and both answers go to
            // versionCheck. Only the update check shows a progress dialog.
            case R.id.setting_help_calling:
                if (CommonUtil.isAvailableNetwork(mContext)) {
                    new HttpJSONRequest(mContext).requestAppVersion(mResponseHandler, REQUEST_ID_VERSION);
                } else {
                    if (isShowingMsgBox()) {
                        return;
                    }
                    mMsgBox = new MessageBox(this, 0, R.string.string_msg_can_not_connect);
                    mMsgBox.setConfirmText(R.string.string_common_confirm);
                    mMsgBox.setOnDialogDismissListener(this);
                    mMsgBox.show();
                }
                break;
            case R.id.setting_help_manual:  // 사용자 가이드
                startActivity(new Intent(this, NewGuideActivity.class).putExtra("fromsetting", true));
                break;
            case R.id.setting_remote_app_install:  // 원격 지원 앱 실행 또는 설치
                if (Build.BRAND.equals("samsung")) {
                    launchApp("com.rsupport.rs.activity.rsupport.sec", "market://details?id=com.rsupport.rs.activity.rsupport.sec");
                } else {
                    launchApp("com.rsupport.rs.activity.rsupport", "market://details?id=com.rsupport.rs.activity.rsupport");
                }
                break;
            case R.id.setting_update_check: // 앱 업데이트
                if (CommonUtil.isAvailableNetwork(mContext)) {
                    new HttpJSONRequest(mContext).requestAppVersion(mResponseHandler, REQUEST_ID_VERSION);
                    showProgressDialog(true, R.string.string_version_checking);

                } else {
                    if (isShowingMsgBox()) {
                        return;
                    }
                    mMsgBox = new MessageBox(this, 0, R.string.string_msg_can_not_connect);
                    mMsgBox.setConfirmText(R.string.string_common_confirm);
                    mMsgBox.setOnDialogDismissListener(this);
                    mMsgBox.show();
                }
                break;
            case R.id.setting_user_1st_delete:      // 사용자 기록1 삭제
            case R.id.setting_user_2nd_delete:      // 사용자 기록2 삭제
                if (isShowingMsgBox()) return;

                mMsgBox = new MessageBox(this, 0, R.string.string_msg_delete_user);
                mMsgBox.setConfirmText(R.string.string_common_delete);
                mMsgBox.setCancelText(R.string.string_common_cancel);
                // One dialog serves both rows. Its id records which row was tapped, so mHandler
                // can set mDeleteUserIndex to 0 or 1.
                mMsgBox.setId(R.id.setting_user_1st_delete == v.getId() ? DIALOG_ID_1ST_USER_DELETE : DIALOG_ID_2ND_USER_DELETE);
                mMsgBox.setOnDialogDismissListener(this);
                mMsgBox.show();
                break;
            case R.id.setting_user_2nd_layout:
                if (isShowingMsgBox()) return;

                // This row belongs to the customer who is not signed in; if there is no such
                // customer, nothing happens. Confirming passes that customer's number to
                // LoginActivity as loginid.
                DatabaseData.LoginCustomer customer = getCustomer(false);
                if (customer == null) break;

                String msg = String.format(getString(R.string.string_settings_user_choose), customer.mCustomerName);
                mMsgBox = new MessageBox(this, 0, msg);
                mMsgBox.setConfirmText(R.string.string_common_han_yes);
                mMsgBox.setCancelText(R.string.string_common_han_no);
                mMsgBox.setId(DIALOG_ID_CHANGE_LOGIN_USER);
                mMsgBox.setOnDialogDismissListener(this);
                mMsgBox.show();
                break;
            case R.id.setting_user_addition:
                if (isShowingMsgBox()) return;
                // The keyboard is hidden before the confirm box appears. The id and password are
                // checked only after confirmation, in mHandler.
                hideSoftInput();
                mMsgBox = new MessageBox(this, 0, R.string.string_msg_add_user);
                mMsgBox.setConfirmText(R.string.string_common_confirm);
                mMsgBox.setCancelText(R.string.string_common_cancel);
                mMsgBox.setId(DIALOG_ID_ADD_USER);
                mMsgBox.setOnDialogDismissListener(this);
                mMsgBox.show();
                break;
            case R.id.skill_befly_download:
                launchApp("com.zalravan.fourskillbefly", "market://details?id=com.zalravan.fourskillbefly");
                break;
        }
    }

    /**
     * Maps a request id or a server result code to a message resource; unknown values are logged
     * and get the generic error. REQUEST_ID_LOGIN goes to showErrorEtcMessageBox, which adds a
     * cancel button. REGI and DEREGI append ErrorData.getErrorMsg() on a new line, and all others
     * show the message alone. For example, login result -5 shows the registered-on-another-device
     * text with only a confirm button.
     */
    public void showErrorMessageBox(int requestId) {
        int nSpeId = R.string.string_msg_unknown_error;

        if (requestId == REQUEST_ID_DEVICE_INFO) {
            nSpeId = R.string.string_msg_download_network_error;
        } else if (requestId == 0) {
            nSpeId = R.string.string_msg_does_not_match;
        } else if (requestId == -1) {
            nSpeId = R.string.string_msg_no_user_information;
        } else if (requestId == -9) {
            nSpeId = R.string.string_msg_bm_error;
        } else if (requestId == -5 || requestId == REQUEST_ID_LOGIN) {
            nSpeId = R.string.string_msg_already_registered_other_device;
        } else if (requestId == 103) {
            nSpeId = R.string.string_msg_study_result_upload_error;
        } else if (requestId == REQUEST_ID_REGI) {
            nSpeId = R.string.string_msg_add_user_error;
        } else if (requestId == REQUEST_ID_DEREGI) {
            nSpeId = R.string.string_msg_delete_user_error;
        } else if (requestId == REQUEST_ID_VERSION) {
            nSpeId = R.string.string_msg_update_check_error;
        } else {
            Log.e(LOG_TAG, "unknown error : " + requestId);
        }

        if (requestId == REQUEST_ID_LOGIN) {
            showErrorEtcMessageBox(requestId, getString(nSpeId));
        } else if (requestId == REQUEST_ID_REGI || requestId == REQUEST_ID_DEREGI) {
            showErrorMessageBox(getString(nSpeId) + "\n" + ErrorData.getErrorMsg());
        } else {
            showErrorMessageBox(getString(nSpeId));
        }
    }


    /**
     * Always closes the progress dialog first, even when an already-showing message box makes it
     * skip the new one.
     */
    public void showErrorMessageBox(String strMsg) {
        showProgressDialog(false);
        if (isShowingMsgBox()) return;

        mMsgBox = new MessageBox(this, 0, strMsg);
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.show();
    }

    /**
     * Only REQUEST_ID_LOGIN gives the box an id, a cancel button and this activity as listener, so
     * confirming it leads to DIALOG_ID_FORCE_DELETE.
     */
    public void showErrorEtcMessageBox(int requestId, String strMsg) {
        showProgressDialog(false);
        if (isShowingMsgBox()) return;

        mMsgBox = new MessageBox(this, 0, strMsg);
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        if (requestId == REQUEST_ID_LOGIN) {
            mMsgBox.setId(DIALOG_ID_FORCE_DELETE);
            mMsgBox.setOnDialogDismissListener(this);
            mMsgBox.setCancelText(R.string.string_common_cancel);
        }
        mMsgBox.show();
    }

    /**
     * Rejects an empty trimmed id, an id already in mCustomerList (exact, case-sensitive match),
     * and an empty trimmed password, each with its own message. mCustomerList must already be
     * loaded.
     */
    private boolean validateIdPwd() {
        String id = mId.getText().toString().trim();
        if (id == null || id.length() <= 0) {
            showErrorMessageBox(getString(R.string.string_msg_no_user_information));
            return false;
        }
        for (int i = 0; i < mCustomerList.size(); i++) {
            if (mCustomerList.get(i).mUserId.equals(id)) {
                showErrorMessageBox(getString(R.string.string_msg_registered_user));
                return false;
            }
        }

        String pwd = mPwd.getText().toString().trim();
        if (pwd == null || pwd.length() <= 0) {
            showErrorMessageBox(getString(R.string.string_msg_no_user_information));
            return false;
        }
        return true;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Main-thread dispatcher for confirmed dialog ids and the 555 refresh. It ignores
            // every message once mContext is null.
            if (mContext == null) return;
            switch (msg.what) {
                case DIALOG_ID_ADD_USER:
                    if (!validateIdPwd()) {
                        Toast.makeText(NewSettingActivity.this, "id 또는 password를 확인 해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A third customer is refused: with two or more stored and no box showing, a
                    // message is shown instead of sending the login request.
                    if (2 <= getCustomerSize() && !isShowingMsgBox()) {
                        mMsgBox = new MessageBox(NewSettingActivity.this, 0, R.string.string_msg_can_not_add_more_users);
                        mMsgBox.setConfirmText(R.string.string_common_confirm);
                        mMsgBox.setOnDialogDismissListener(NewSettingActivity.this);
                        mMsgBox.show();
                        return;
                    }
                    requestLogin();
                    break;
                case DIALOG_ID_1ST_USER_DELETE:
                case DIALOG_ID_2ND_USER_DELETE:
                    // With IS_CONTENTS_TEST, deleting the first (signed-in) row removes the
                    // customer locally with no server call and shows the deleted-user box.
                    // Otherwise the deletion waits for an upload and a sync: the progress dialog
                    // opens, then 240 starts UploadActivity.
                    if (msg.what == DIALOG_ID_1ST_USER_DELETE && ServiceCommon.IS_CONTENTS_TEST) {
                        StudyData.clear();
                        mDatabaseUtil.deleteCustomerOnly(mDeleteCustomerNo);
                        mMsgBox = new MessageBox(NewSettingActivity.this, 0, R.string.string_msg_deleted_user);
                        mMsgBox.setConfirmText(R.string.string_common_confirm);
                        mMsgBox.setId(DIALOG_ID_DELETED_LOGIN_USER);
                        mMsgBox.setOnDialogDismissListener(NewSettingActivity.this);
                        mMsgBox.show();
                    } else {
                        if (CommonUtil.isAvailableNetwork(mContext)) {
                            mDeleteUserIndex = msg.what == DIALOG_ID_1ST_USER_DELETE ? 0 : 1;
                            showProgressDialog(true, true);
                            mSyncHandler.sendEmptyMessage(240);
                            Log.e(LOG_TAG, "SyncStart");
                        } else {
                            if (isShowingMsgBox()) return;
                            mMsgBox = new MessageBox(NewSettingActivity.this, 0, R.string.string_msg_can_not_connect);
                            mMsgBox.setConfirmText(R.string.string_common_confirm);
                            mMsgBox.setOnDialogDismissListener(NewSettingActivity.this);
                            mMsgBox.show();
                        }
                    }
                    break;
                // After the signed-in user is removed, opens the matching login screen and sends
                // the logout event.
                case DIALOG_ID_DELETED_LOGIN_USER:
                    if (ServiceCommon.IS_CONTENTS_TEST) {
                        startActivity(new Intent(NewSettingActivity.this, LoginContentsTest.class));
                    } else {
                        startActivity(new Intent(NewSettingActivity.this, LoginActivity.class));
                    }
                    sendLogOutEvent();
                    break;
                case DIALOG_ID_CHANGE_LOGIN_USER:
                    Intent intent = new Intent(NewSettingActivity.this, LoginActivity.class);
                    // getCustomer(false) is called again here, so this relies on the other
                    // customer still being in mCustomerList.
                    intent.putExtra("loginid", getCustomer(false).mCustomerNo);
                    startActivity(intent);
                    sendLogOutEvent();
                    break;
                case DIALOG_ID_INIT_STUDY_DATA:
                    // Wipes the storage folders first. On Q7 devices that also pass one of the
                    // three listed device checks, it clears StudyData, closes the database, stops
                    // DownloadService and logs out. Other Q7 devices ask su to reboot. Devices
                    // that are not Q7 exit the process.
                    initStudyData();
                    if (CommonUtil.isQ7Device()) {
                        if (CommonUtil.isSMT330Device() || CommonUtil.isLGDevice()
                                || CommonUtil.isYS25RDevice()) {
                            StudyData.clear();
                            DatabaseUtil.closeInstance();
                            stopService(new Intent(mContext, DownloadService.class));
                            sendLogOutEvent2();
                            return;
                        }
                        try {
                            Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
                        } catch (IOException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        }
                    } else {
                        System.exit(0);
                    }
                    break;
                case DIALOG_ID_UPDATE:
                    StudyData.clear();
                    startActivity(new Intent(NewSettingActivity.this, IntroActivity.class));
                    sendLogOutEvent2();
                    break;
                case DIALOG_ID_FORCE_DELETE:
                    // Deregisters the customer from the login response under
                    // REQUEST_ID_AUTO_DEREGI, whose success response is ignored. The toast appears
                    // at once, without waiting for the server.
                    HttpJSONRequest jsonRequest = new HttpJSONRequest(mContext);
                    jsonRequest.requestDeRegi(mResponseHandler, mAddCustomerNo, REQUEST_ID_AUTO_DEREGI);
                    Toast.makeText(NewSettingActivity.this, "기존 등록을 해제하였습니다.", Toast.LENGTH_SHORT).show();
                    break;
                case DIALOG_ID_DELETE_ALL:
                    showProgressDialog(true, R.string.string_common_study_data_deleting);
                    runStudyFinishedContentsFileDelete(false);
                    break;
                case 555:
                    // Refreshes the companion-app labels every 3000 ms, rescheduling itself each
                    // time.
                    setOtherAppState();
                    mHandler.sendEmptyMessageDelayed(555, 3000);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    // Request Complete
    private Handler mResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 200 brings a JSONObject in obj and 201 is handled as a failure. In both cases
            // arg1 carries the request id given to HttpJSONRequest.
            switch (msg.what) {
                case 200:
                    if (msg.arg1 == REQUEST_ID_DEREGI) {
                        try {
                            JSONObject result = (JSONObject) msg.obj;
                            int nResult = result.getInt("out1");
                            // An out1 of 0 means success. Any other value reports the
                            // deregistration error and keeps the local record.
                            if (nResult != 0) {
                                showErrorMessageBox(REQUEST_ID_DEREGI);
                                return;
                            }

                            // The local delete happens only after the server agrees. If another
                            // customer was removed, the list is refreshed. If the signed-in
                            // customer was removed, StudyData is cleared and the deleted-user box
                            // leads back to login.
                            mDatabaseUtil.deleteCustomer(mDeleteCustomerNo);
                            showProgressDialog(false);
                            if (mLoginedCustomerNo != mDeleteCustomerNo) {
                                setUsersInfo();
                            } else {
                                StudyData.clear();
                                if (!isShowingMsgBox()) {
                                    mMsgBox = new MessageBox(NewSettingActivity.this, 0, R.string.string_msg_deleted_user);
                                    mMsgBox.setConfirmText(R.string.string_common_confirm);
                                    mMsgBox.setId(DIALOG_ID_DELETED_LOGIN_USER);
                                    mMsgBox.setOnDialogDismissListener(NewSettingActivity.this);
                                    mMsgBox.show();
                                }
                            }

                        } catch (JSONException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                            showErrorMessageBox(REQUEST_ID_DEREGI);
                        }
                    } else if (msg.arg1 == REQUEST_ID_AUTO_DEREGI) {

                    } else if (msg.arg1 == REQUEST_ID_LOGIN) {
                        try {
                            JSONObject result = (JSONObject) msg.obj;
                            int nLoginResult = result.getInt("out2");
                            // An out2 of 1 or -6 counts as a valid login. Any other value goes to
                            // showErrorMessageBox(int) as a result code; for example, 0 gives the
                            // does-not-match text and -1 the no-user-information text.
                            if (nLoginResult != 1 && nLoginResult != -6) {
                                showErrorMessageBox(nLoginResult);
                                return;
                            }
                            JSONArray array = result.getJSONArray("out1");
                            if (array.length() > 0) {
                                JSONObject json = array.getJSONObject(0);
                                mAddCustomerNo = json.getInt("customer_no");
                                mAddCustomerName = json.getString("customer_name");
                                mAddUdid = json.getString("udid");
                            } else {
                                showErrorMessageBox(REQUEST_ID_REGI);
                                Log.e(LOG_TAG, "login result error");
                                return;
                            }

                            // The udid here is the one read from the first entry of out1.
                            String udid = mAddUdid;
                            String strUdid = CommonUtil.getDeviceId(mContext);
                            // An empty udid, or one equal to this device's id, goes on to
                            // registration. A different non-empty udid means another device is
                            // registered, so the force-delete prompt is offered.
                            if (!udid.equals(strUdid) && !udid.isEmpty()) {
                                showErrorMessageBox(REQUEST_ID_LOGIN);
                            } else {
                                requestRegi();  // 사용자 추가 등록 요청
                            }

                        } catch (JSONException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                            showErrorMessageBox(REQUEST_ID_REGI);
                        }
                    } else if (msg.arg1 == REQUEST_ID_REGI) {
                        try {
                            JSONObject result = (JSONObject) msg.obj;
                            int nResult = result.getInt("out2");
                            // An out2 of 0 stores the customer locally with the SHA-256 of the
                            // password field as typed (not trimmed), then refreshes the rows. Any
                            // other value shows out1 as the server's message.
                            if (nResult == 0) {
                                String encryptionPwd = EncryptUtil.getSHA256(mPwd.getText().toString());
                                mDatabaseUtil.insertCustomer(mAddCustomerNo, mId.getText().toString(), encryptionPwd, mAddCustomerName);
                                setUsersInfo();
                                showProgressDialog(false);
                            } else {
                                String strMsg = result.getString("out1");
                                showErrorMessageBox(strMsg);
                            }
                        } catch (JSONException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                            showErrorMessageBox(REQUEST_ID_REGI);
                        }
                    } else if (msg.arg1 == REQUEST_ID_VERSION) {
                        hideProgressDialog();
                        JSONObject result = (JSONObject) msg.obj;
                        versionCheck(result);
                    } else if (msg.arg1 == 1001) {
                        // Request id 1001 passes out1 to CommonUtil.syncServerTime. The completion
                        // toast sits in finally, so it appears even when parsing fails.
                        Log.k("syncdebug", "Server Time : " + msg.obj.toString());
                        JSONObject result = (JSONObject) msg.obj;
                        try {
                            CommonUtil.syncServerTime(result.getString("out1"), NewSettingActivity.this);
                        } catch (JSONException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        } catch (ParseException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        } finally {
                            Toast.makeText(mContext, "시간 동기화 완료", Toast.LENGTH_SHORT).show();
                        }
                    } else if (msg.arg1 == REQUEST_ID_DEVICE_INFO) {
                        // Device-info results are only logged when the code is not 200; nothing is
                        // shown to the user.
                        try {
                            JSONObject json = (JSONObject) msg.obj;
                            JSONObject jsonResult = json.getJSONObject("result");
                            if (jsonResult.getInt("code") != 200) {
                                CommonUtil.sendLog(mContext, mLogger, "device_info  result error");
                            }
                        } catch (JSONException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        }
                    }
                    break;
                case 201:
                    // On failure, login and registration both map to the add-user error, and a
                    // device-info failure is only logged.
                    if (msg.arg1 == REQUEST_ID_DEREGI) {
                        showErrorMessageBox(REQUEST_ID_DEREGI);
                    } else if (msg.arg1 == REQUEST_ID_LOGIN || msg.arg1 == REQUEST_ID_REGI) {
                        showErrorMessageBox(REQUEST_ID_REGI);
                    } else if (msg.arg1 == REQUEST_ID_VERSION) {
                        showErrorMessageBox(REQUEST_ID_VERSION);
                    } else if (msg.arg1 == REQUEST_ID_DEVICE_INFO) {
                        CommonUtil.sendLog(mContext, mLogger, "device_info  result error");
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };


    @Override
    public void onDialogDismiss(int result, int id) {
        // Cancel is dropped. Any other result forwards the dialog id to mHandler, so the id set on
        // a box decides what its confirm does.
        if (BaseDialog.DIALOG_CANCEL == result) return;
        mHandler.sendEmptyMessage(id);
    }

    private void initStudyData() {
        // Runs CommonUtil.deleteFileOnly on CONTENTS_PATH and on five folders under STORAGE_PATH.
        CommonUtil.deleteFileOnly(new File(ServiceCommon.CONTENTS_PATH));
        CommonUtil.deleteFileOnly(new File(ServiceCommon.STORAGE_PATH + "/yoonsbackup/"));

        CommonUtil.deleteFileOnly(new File(ServiceCommon.STORAGE_PATH + "/Download/"));
        CommonUtil.deleteFileOnly(new File(ServiceCommon.STORAGE_PATH + "/FSBEFLY/"));
        CommonUtil.deleteFileOnly(new File(ServiceCommon.STORAGE_PATH + "/Android/data/"));
        CommonUtil.deleteFileOnly(new File(ServiceCommon.STORAGE_PATH + "/LauncherToApp/"));
    }

    private void requestDeleteUser(int index) {
        // Index 0 targets the signed-in customer and 1 the other one. The chosen number is kept in
        // mDeleteCustomerNo so the DEREGI response deletes the same record locally.
        if (CommonUtil.isAvailableNetwork(mContext)) {
            DatabaseData.LoginCustomer customer = getCustomer(index == 0);
            mDeleteCustomerNo = customer.mCustomerNo;

            HttpJSONRequest jsonRequest = new HttpJSONRequest(mContext);
            jsonRequest.requestDeRegi(mResponseHandler, mDeleteCustomerNo, REQUEST_ID_DEREGI);

        } else {

            if (isShowingMsgBox()) {
                return;
            }
            mMsgBox = new MessageBox(this, 0, R.string.string_msg_can_not_connect);
            mMsgBox.setConfirmText(R.string.string_common_confirm);
            mMsgBox.setOnDialogDismissListener(this);
            mMsgBox.show();
        }
    }

    private DatabaseData.LoginCustomer getCustomer(boolean isLogined) {
        // Returns the first non-null entry whose number equals mLoginedCustomerNo (isLogined true)
        // or differs from it (false). It returns null for a null or empty list or when nothing
        // matches. With two customers stored, false yields the one not signed in.
        DatabaseData.LoginCustomer customer = null;
        if (mCustomerList == null || mCustomerList.size() <= 0) return customer;
        for (DatabaseData.LoginCustomer cus : mCustomerList) {
            if (cus == null) continue;
            if (isLogined) {
                if (cus.mCustomerNo != mLoginedCustomerNo) continue;
            } else {
                if (cus.mCustomerNo == mLoginedCustomerNo) continue;
            }
            customer = cus;
            break;
        }
        return customer;
    }

    public void runUpdateStudyGuide(boolean isStudyGuide, int customerNo, View view) {
        // Updates the study-guide flag in the database on a worker thread and reloads the customer
        // list, discarding the result. Only for the signed-in customer is the flag also copied
        // into StudyData. The view is then re-enabled on the UI thread if it is still shown. The
        // result is always 0, and onResult ignores it.
        Thread t = new Thread("runUpdateStudyGuide") {
            public void run() {
                int result = processing();
                onResult(result);
            }

            protected int processing() {
                if (mContext == null || mDatabaseUtil == null) {
                    return 0;
                }
                int result = 0;

                mDatabaseUtil.updateLoginCustomerIsStudyGuide(customerNo, isStudyGuide);

                // mDatabaseUtil is checked again because onDestroy can set it to null while this
                // thread runs.
                if (mDatabaseUtil == null) {
                    return 0;
                }
                mDatabaseUtil.selectLoginCustomer();
                if (mLoginedCustomerNo != customerNo) {
                    return 0;
                }

                StudyData sd = StudyData.getInstance();
                if (sd != null) {
                    sd.mIsStudyGuide = isStudyGuide;
                }
                return result;
            }

            protected void onResult(int result) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null && view.isShown()) {
                            view.setEnabled(true);
                        }
                    }
                });
            }
        };
        t.start();
    }

    private boolean isRemainUploadStudyResultData() {
        // Upload is pending when the database reports any unsynced record, or when the exam record
        // upload folder exists and holds at least one entry. Also reassigns mDatabaseUtil from
        // DatabaseUtil.getInstance.
        mDatabaseUtil = DatabaseUtil.getInstance(this);
        //  동기화가 필요한 CS데이터 하나라도 있을경우
        if (mDatabaseUtil.isRemindUploadSyncStudydata()) return true;

        File unitCountFolder = new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH);
        if (!unitCountFolder.exists()) return false;
        // 차시 기록 파일이 있을 경우
        else return unitCountFolder.listFiles().length != 0;
    }

    private void setDataUploadState() {
        if (isRemainUploadStudyResultData()) {
            mLayoutUploadExistFile.setVisibility(View.VISIBLE);
            mLayoutUploadCompleted.setVisibility(View.GONE);
        } else {
            mLayoutUploadExistFile.setVisibility(View.GONE);
            mLayoutUploadCompleted.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes content on a worker thread. delCheck true removes only the unit folders whose paths
     * are in the database's finished-unit list; false removes CONTENTS_PATH. The UI runnable then
     * shows a toast, and for false it also finishes all activities and exits the process. onResult
     * then refreshes the capacity labels and hides the progress dialog.
     */
    public void runStudyFinishedContentsFileDelete(boolean delCheck) {

        Thread t = new Thread("runStudyFinishedContentsFileDelete") {

            private ArrayList<String> mFinishedUnitPathList = new ArrayList<>();

            public void run() {
                int result = processing();
                onResult(result);
            }

            protected int processing() {
                if (mContext == null) {
                    return 0;
                }
                int result = 0;

                // Loaded before any deletion. deleteFinishedContentPath compares File.getPath()
                // with these strings exactly, so they must be stored in the same form.
                mFinishedUnitPathList = DatabaseUtil.getInstance(mContext).selectStudyFinishedUnitPath();

                if (delCheck) {
                    deleteFinishedContentPath(ServiceCommon.STUDY_CONTENT_PATH);
                } else {
                    File fCnts = new File(ServiceCommon.CONTENTS_PATH);
                    // Uses the File overload below, which also removes CONTENTS_PATH's parent and
                    // grandparent if they are left empty.
                    if (fCnts.isDirectory()) deleteDirectory(fCnts);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (delCheck) {
                            Toast.makeText(mContext, "데이터 삭제가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, "데이터 초기화가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                            finishAffinity();
                            System.runFinalization();
                            // The exit runs on the UI thread ahead of the refresh that onResult
                            // queues afterwards.
                            System.exit(0);
                        }
                    }
                });
                return result;
            }

            protected void onResult(int result) {
                if (mContext != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 사용기록 갱신
                            setStudyDataCapacity();
                            showProgressDialog(false);
                        }
                    });
                }
            }

            // Walks the folders below path recursively. At unit level it deletes a folder whose
            // path is in mFinishedUnitPathList; above that level it descends. Plain files are
            // skipped, and a missing folder or a null listing ends this branch.
            public void deleteFinishedContentPath(String path) {
                File folder = new File(path);
                if (!folder.exists()) {
                    return;
                }

                File[] listFiles = folder.listFiles();

                if (listFiles == null) return;

                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        // Unit level means that stripping STUDY_CONTENT_PATH and splitting on '/'
                        // gives exactly three pieces. A leading slash left by the strip counts as
                        // an empty first piece, so a remainder like /a/b splits into '', 'a' and
                        // 'b'.
                        if (file.getPath().replace(ServiceCommon.STUDY_CONTENT_PATH, "").split("[/]").length == 3) { //차시 레벨
                            for (int i = 0; i < mFinishedUnitPathList.size(); i++) {
                                if (!file.getPath().equals(mFinishedUnitPathList.get(i))) continue;
                                //학습 완료한 차시폴더 삭제
                                deleteDirectory(file);
                                break;
                            }
                        } else {
                            deleteFinishedContentPath(file.getPath());
                        }
                    }
                }
            }

            // 차시 상위폴더 확인 및 삭제
            private void deleteDirectory(File dir) {
                // Deletes the unit folder, then prunes upward. The parent (epiCode) is removed
                // only if it is empty, and the grandparent (breachCode) only if that removal
                // succeeded. For a unit at x/y/z it tries x/y, then x.
                String unitPath = dir.getPath();
                String epiCode = unitPath.substring(0, unitPath.lastIndexOf("/"));
                String breachCode = epiCode.substring(0, epiCode.lastIndexOf("/"));

                // 차시 삭제
                CommonUtil.deleteDirectory(dir);

                if (deleteDirectory(epiCode)) {
                    deleteDirectory(breachCode);
                }
            }

            // Deletes path only when it exists and is an empty folder. Otherwise it returns false,
            // which stops the pruning from going further up.
            public boolean deleteDirectory(String path) {
                File folder = new File(path);
                if (!folder.exists()) return false;

                File[] listFiles = folder.listFiles();

                if (listFiles.length != 0) return false;
                else return folder.delete();
            }
        };
        t.start();
    }

    /**
     * In the overloads, a plain flag uses the deleting text, (flag, false) uses the adding text,
     * and the int form takes any string resource. A false flag only hides the dialog.
     */
    public void showProgressDialog(boolean plag) {
        showProgressDialog(plag, true);
    }

    public void showProgressDialog(boolean plag, boolean isDeArgs) {
        int red = isDeArgs ? R.string.string_user_deleting : R.string.string_user_adding;
        showProgressDialog(plag, red);
    }

    public void showProgressDialog(boolean plag, int red) {
        if (plag) {
            mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, red);
        } else {
            hideProgressDialog();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void requestLogin() {
        // Needs a network. It sends the id as typed and the SHA-256 of the password, with the
        // adding dialog shown. Offline it shows a can't-connect box unless one is already up.
        if (CommonUtil.isAvailableNetwork(mContext)) {
            showProgressDialog(true, false);
            (new HttpJSONRequest(mContext)).requestLogin(mResponseHandler, mId.getText().toString(), EncryptUtil.getSHA256(mPwd.getText().toString()), REQUEST_ID_LOGIN);
        } else {
            if (isShowingMsgBox() == false) {
                mMsgBox = new MessageBox(this, 0, R.string.string_msg_can_not_connect);
                mMsgBox.setConfirmText(R.string.string_common_confirm);
                mMsgBox.setOnDialogDismissListener(this);
                mMsgBox.show();
            }
        }
    }

    /**
     * 사용자 추가등록 요청.
     */
    private void requestRegi() {
        // Builds the positional argument array for requestRegi: the fixed "U", the customer
        // number, the device id, an empty field, the OS release, the URL-encoded model ("unknown"
        // if encoding fails), and the phone number. The last entry is "1" when the phone number is
        // empty and "0" otherwise.
        HttpJSONRequest jsonRequest = new HttpJSONRequest(mContext);

        ArrayList<String> list = new ArrayList<>();
        list.add("U");
        list.add(String.valueOf(mAddCustomerNo));  // customer_no
        list.add(CommonUtil.getDeviceId(mContext));             // udid
        list.add("");
        list.add(Build.VERSION.RELEASE);  // os
        try {
            list.add(URLEncoder.encode(Build.MODEL, "UTF-8"));  // model
        } catch (UnsupportedEncodingException e) {
            list.add("unknown");  // model
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }
        String phone = CommonUtil.getPhoneNumber(mContext);
        list.add(phone); // phone_no
        list.add(phone.isEmpty() ? "1" : "0");

        jsonRequest.requestRegi(mResponseHandler, list.toArray(new String[0]), REQUEST_ID_REGI);
    }

    /**
     * 버전 체크 팝업 처리.
     */
    private void versionCheck(JSONObject result) {
        try {
            // Compares this app's versionName with the app_version of the first out1 entry through
            // CommonUtil.getVersionValue. Only a strictly newer server version offers the update
            // dialog, whose confirm reaches DIALOG_ID_UPDATE. Any exception, such as a missing
            // out1 or an empty array, shows the version-check error.
            String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            JSONArray list = result.getJSONArray("out1");
            JSONObject jsonData = list.getJSONObject(0);
            String version = jsonData.getString("app_version");
            Log.e(LOG_TAG, "version : " + version);
            if (CommonUtil.getVersionValue(currentVersion) < CommonUtil.getVersionValue(version)) {
                mMsgBox = new MessageBox(this, 0, R.string.string_msg_not_newest_version);
                mMsgBox.setConfirmText(R.string.string_msg_update);
                mMsgBox.setCancelText(R.string.string_common_cancel);
                mMsgBox.setId(DIALOG_ID_UPDATE);
            } else {
                mMsgBox = new MessageBox(this, 0, R.string.string_msg_newest_version);
                mMsgBox.setConfirmText(R.string.string_common_confirm);
            }
            mMsgBox.setOnDialogDismissListener(this);
            mMsgBox.show();
        } catch (Exception e) {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
            showErrorMessageBox(REQUEST_ID_VERSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the UploadActivity outcome. RESULT_CANCELED closes this screen, and 200 or
        // ERR_EMPTY_LIST go on to the database sync (222). Any other code reports the upload
        // error, or the deregistration error in the deletion flow.
        if (REQUESTCODE_UPLOAD == requestCode) {
            Log.i("", "resultCode:" + resultCode);
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else if (resultCode != 200 && resultCode != UploadActivity.ERR_EMPTY_LIST && resultCode != RESULT_CANCELED) {
                if (isUploadStudyResultData) {
                    showErrorMessageBox(103);
                    isUploadStudyResultData = false;
                } else {
                    showErrorMessageBox(REQUEST_ID_DEREGI);
                }
            } else {
                mSyncHandler.sendEmptyMessage(222);
            }
        }
    }

    public Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drives the upload chain: 240 opens UploadActivity, 222 syncs the database, and 220
            // or 221 end the chain. This handler is the one passed to DatabaseSync.
            switch (msg.what) {
                case 222:
                    syncUploadDatabaseTable();
                    break;
                case 240:
                    startActivityForResult(new Intent(mContext, UploadActivity.class), REQUESTCODE_UPLOAD);
                    break;
                case 220:
                    // Refreshes the pending-upload layouts first. It then either finishes the
                    // standalone upload with a success message or continues a user deletion with
                    // the deregistration request.
                    setDataUploadState();
                    if (isUploadStudyResultData) {
                        showProgressDialog(false);
                        isUploadStudyResultData = false;
                        showErrorMessageBox(getString(R.string.string_common_study_data_uploaded));
                    } else {
                        requestDeleteUser(mDeleteUserIndex);
                    }
                    break;
                case 221:
                    if (isUploadStudyResultData) {
                        showErrorMessageBox(103);
                        isUploadStudyResultData = false;
                    } else {
                        showErrorMessageBox(REQUEST_ID_DEREGI);
                    }
                    break;

            }
        }
    };

    /**
     * 업로드 DB 데이터 동기화
     */
    public void syncUploadDatabaseTable() {
        // Starts the DatabaseSync upload with mSyncHandler. When offline it reports the same
        // choice of error as case 221.
        if (CommonUtil.isAvailableNetwork(mContext)) {
            DatabaseSync sync = new DatabaseSync(this);
            sync.uploadSyncStart(mSyncHandler, true, true);
        } else {
            Log.e(LOG_TAG, "SyncEnd syncUploadDatabaseTable");
            if (isUploadStudyResultData) {
                showErrorMessageBox(103);
                isUploadStudyResultData = false;
            } else {
                showErrorMessageBox(REQUEST_ID_DEREGI);
            }
        }
    }

    private int getCustomerSize() {
        if (mCustomerList == null) return 0;
        return mCustomerList.size();
    }

    private void setUsersInfo() {
        // Reloads mCustomerList from the database when mDatabaseUtil exists. It fills the
        // signed-in row and, when two or more customers are stored, the second row; with only one,
        // the second row and its divider are hidden. The list must be non-null and, when
        // non-empty, must contain the signed-in customer.
        if (mDatabaseUtil != null) {
            if (mCustomerList != null) {
                mCustomerList.clear();
            }
            mCustomerList = mDatabaseUtil.selectLoginCustomer();
        }

        DatabaseData.LoginCustomer firstCustomer = getCustomer(true);
        DatabaseData.LoginCustomer secondCustomer = getCustomer(false);

        if (0 < mCustomerList.size()) {
            String curName = firstCustomer.mCustomerName;
            mUserName.setText(curName);
            mUserNameId.setText(" (" + firstCustomer.mUserId + ")");
            mFirstUserName.setText(firstCustomer.mCustomerName + " : ");
            mFirstUserId.setText(firstCustomer.mUserId);
            mFirstUserLoginTime.setText("최근 접속 : " + firstCustomer.mLastLogin);

            if (1 < mCustomerList.size()) {
                findViewById(R.id.setting_user_2nd_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.setting_user_2nd_line).setVisibility(View.VISIBLE);
                mSecondUserName.setText(secondCustomer.mCustomerName + " : ");
                mSecondUserId.setText(secondCustomer.mUserId);
                mSecondUserLoginTime.setText("최근 접속 : " + (secondCustomer.mLastLogin == null ? "" : secondCustomer.mLastLogin));
            } else {
                findViewById(R.id.setting_user_2nd_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_user_2nd_line).setVisibility(View.GONE);
            }
        }
    }

    private void setLastLoginDate(TextView tv, String strDate) {
        // Null or empty clears the text. A string of 17 or more characters is cut at the fixed
        // ranges 5–7, 8–10, 11–13 and 14–16 into month, day, hour and minute, which fits a
        // yyyy-MM-dd HH:mm layout. Shorter strings are shown whole in parentheses.
        if (strDate == null || strDate.length() <= 0) {
            tv.setText("");
            return;
        }

        if (17 <= strDate.length()) {
            String month = strDate.substring(5, 7);
            String day = strDate.substring(8, 10);
            String hour = strDate.substring(11, 13);
            String minute = strDate.substring(14, 16);
            tv.setText(String.format(getString(R.string.string_settings_user_date), month, day, hour, minute));
        } else {
            tv.setText(String.format("(%s)", strDate));
        }
    }

    /*----------------------------------
     * Callback Functions
     *---------------------------------*/
    @Override
    public void onSwitchChanged(boolean isAgree, View view) {
        // Saves the new consent value, then reports it to the server together with the device
        // details.
        switch (view.getId()) {
            case R.id.setting_switch_use_agree:
                Preferences.setUseAgree(this, isAgree);
                requestDeviceInfo(isAgree);
                break;
        }
    }

    /**
     * 현재 기기 정보요청.
     */
    private void requestDeviceInfo(boolean agree) {
        // Sends the serial, OS release and model, read as system properties through
        // CommonUtil.getDeviceInfo, plus the StudyData customer number and "1" or "0" for consent.
        // StudyData.getInstance must return an instance here, because its customer number is read
        // directly.
        StudyData sd = StudyData.getInstance();

        // 시리얼 No
        String serial = CommonUtil.getDeviceInfo("ro.serialno");

        // 안드로이드 버전
        String os = CommonUtil.getDeviceInfo("ro.build.version.release");

        // 모델명
        String model = CommonUtil.getDeviceInfo("ro.product.model");

        // 동의 여부
        String strAgree = (agree) ? "1" : "0";

        HttpJSONRequest jsonRequest = new HttpJSONRequest(mContext);
        jsonRequest.requestCurrentDeviceInfo(mResponseHandler, serial
                , String.valueOf(sd.mCustomerNo), os, model, strAgree, REQUEST_ID_DEVICE_INFO);
    }

    private void initNetworkState() {
        // Stores a connection level in Preferences: 4 for Wi-Fi, -1 for cellular and 0 for none.
        // From API 23 it reads the active network's transports; with no active network nothing is
        // written, and other transports leave the value unchanged. Older levels use NetworkInfo,
        // where a connected Wi-Fi or mobile network gives 4 or -1 and otherwise 0. Any exception
        // is only printed.
        try {
            // 1. Connectivity
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                // 1-1. Network Connectivity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network nw = cm.getActiveNetwork();
                    if (nw != null) {
                        NetworkCapabilities nc = cm.getNetworkCapabilities(nw);
                        if (nc == null) {
                            Preferences.setWifiSignalLevel(this, 0);
                        } else {
                            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                Preferences.setWifiSignalLevel(this, 4);
                            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                Preferences.setWifiSignalLevel(this, -1);
                            }
                        }
                    }
                } else {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni != null && ni.isAvailable()) {
                        if (ConnectivityManager.TYPE_WIFI == ni.getType()) {
                            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                                Preferences.setWifiSignalLevel(this, 4);
                            } else {
                                Preferences.setWifiSignalLevel(this, 0);
                            }
                        } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                            boolean isNetwork = NetworkInfo.State.CONNECTED == ni.getState();
                            int level = (isNetwork) ? -1 : 0;
                            Preferences.setWifiSignalLevel(this, level);
                        }
                    } else {
                        Preferences.setWifiSignalLevel(this, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
