/*
 * Drives the student app's settings screen: it shows up to two registered learner accounts and
 * lets the user add, switch or delete them through server requests, toggles network and guide
 * options stored in Preferences, and offers device shortcuts, update checks, time sync, content
 * cleanup and companion app launching. Clicks open MessageBox dialogs whose ids, on confirm, come
 * back through onDialogDismiss as messages to mHandler. Network replies arrive on
 * mResponseHandler, routed by the request id in arg1, and upload and sync steps run as a chain of
 * messages on mSyncHandler. Worker threads for file deletion, guide updates and APK download post
 * their results back to the UI thread or to mDownloadHandler. The broadcast receiver and
 * preference listener are registered in onCreate and released in onDestroy.
 */
package com.zalravan.hssb.student.standard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.data.EtcData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseData.LoginCustomer;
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
import com.zalravan.hssb.student.standard.ui.control.ToggleImage;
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
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements OnClickListener, Switch.OnSwitchChangedListener, BaseDialog.OnDialogDismissListener, 
										OnSharedPreferenceChangeListener, OnTouchListener, ToggleImage.OnChangedListener {
	
	private static final String LOG_TAG = "[SettingsActivity]";

	/**
	 * Request ids passed to HttpJSONRequest and returned in Message.arg1, so mResponseHandler can
	 * tell replies apart. showErrorMessageBox also takes them as error codes, and there 103
	 * (REQUEST_ID_DEREGI + 1) selects the study-result upload error.
	 */
	private static final int REQUEST_ID_LOGIN        = 100;
	private static final int REQUEST_ID_REGI         = 101;
	private static final int REQUEST_ID_DEREGI       = 102;
	private static final int REQUEST_ID_VERSION      = 104;
	private static final int REQUEST_ID_DEVICE_INFO  = 105;
	private static final int REQUEST_ID_AUTO_DEREGI  = 106;
	
	/**
	 * Request code for UploadActivity, which is started from mSyncHandler message 240 and checked
	 * in onActivityResult.
	 */
	private static final int REQUESTCODE_UPLOAD = 128;

	/**
	 * Folder that appUpdate downloads companion APKs into. Each file is named package +
	 * UPDATE_FILE_POSTFIX, and mUpdateFullPath records the same path for the installer.
	 */
	private static final String UPDATE_PATH        = ServiceCommon.CONTENTS_PATH + "update/";
	private static final String UPDATE_FILE_POSTFIX = "_setting.apk";
	
	private EditText mId  = null;
	private EditText mPwd = null;
	
	private TextView mAddition = null;
	
	private Switch mUseDataNetwork         = null;
	private Switch mDownloadableOnDataNetwork         = null;
	private Switch mUseAgree         = null;
	
	private TextView mRemoteInstall = null;
	private LinearLayout mFamilyLayout_0 = null;
	private LinearLayout mFamilyLayout_1 = null;
	private LinearLayout mFamilyLayout_2 = null;
	private LinearLayout mFamilyLayout_3 = null;
	
	private TextView m1stName      = null;
	private TextView m2ndName      = null;
	
	private TextView m1stDate   = null;
	private TextView m2ndDate = null;
	
	private Switch m1stGuideSwitch   = null;
	private Switch m2ndGuideSwitch = null;
	private Switch mTeacherMsgSwitch = null; // 선생님 메시지 스위치
	private Switch mReminderSwitch   = null; // 학습리마인더 스위치
	
	private TextView m1stDelete = null;
	private TextView m2ndDelete = null;
	private LinearLayout m2ndLayout   = null;
	
	private LinearLayout mDataNetworkLayout   = null;
	private LinearLayout mDownloadableOnDataNetworkLayout   = null;
	private LinearLayout mUserManageLayout   = null;
	
	private LoadingDialog mProgressDialog = null;
	private TextView mProgressingDownStatus = null;
	
	private SeekBar mAudioVolume = null;
	
	private LinearLayout mLayoutUploadCompleted = null;
	private LinearLayout mLayoutUploadExistFile = null;

	/**
	 * Dialog ids set on each MessageBox. onDialogDismiss forwards a confirmed dialog's id as
	 * Message.what to mHandler, so these values double as that handler's cases. The two delete ids
	 * are consecutive, so subtracting DIALOG_ID_1ST_USER_DELETE yields user index 0 or 1.
	 */
	private final int DIALOG_ID_ADD_USER          = 1;
	private final int DIALOG_ID_1ST_USER_DELETE   = 2;
	private final int DIALOG_ID_2ND_USER_DELETE   = 3;
	private final int DIALOG_ID_DELETED_LOGIN_USER       = 4;
	private final int DIALOG_ID_CHANGE_LOGIN_USER = 5;
	private final int DIALOG_ID_INIT_STUDY_DATA = 6;
	private final int DIALOG_ID_UPDATE            = 7;
	private final int DIALOG_ID_FORCE_DELETE      = 8;

	/**
	 * Written by the download thread before it posts 9999 and read by mDownloadHandler to install
	 * the APK, so it is set before that message is sent.
	 */
	private String mUpdateFullPath = "";
	private DatabaseUtil    mDatabaseUtil = null;
	
	/**
	 * Registered accounts loaded by setUsersInfo; getCustomer splits them into the logged-in one
	 * and the other one.
	 */
	private ArrayList<LoginCustomer> mCustomerList = null;

	/**
	 * Customer number read from Preferences at creation; getCustomer compares against it to decide
	 * which entry is shown as the first (logged-in) user.
	 */
	private int mLoginedCustomerNo = 0;
	/**
	 * Set by requestDeleteUser and read when the deregistration reply arrives, so the same
	 * customer is deleted locally.
	 */
	private int mDeleteCustomerNo  = 0;
	/**
	 * Filled from the login reply and reused by requestRegi, by the local insert after
	 * registration, and by the forced deregistration under DIALOG_ID_FORCE_DELETE.
	 */
	private int mAddCustomerNo     = 0;
	private String mAddCustomerName = "";
	private String mAddUdid = "";
	
	/**
	 * True while a manual upload started from the upload button is running. mSyncHandler,
	 * syncUploadDatabaseTable and onActivityResult check it to end with an upload message instead
	 * of going on to delete a user.
	 */
	private boolean isUploadStudyResultData = false;
	/**
	 * 0 for the logged-in user, 1 for the other one; passed to requestDeleteUser once the
	 * pre-delete upload sync succeeds.
	 */
	private int mDeleteUserIndex = 0;
	
	private SeekBar mBrightnessBar = null;
	/**
	 * Brightness read when the brightness dialog opens; that dialog's cancel-labelled button
	 * writes it back.
	 */
	private float mBrightnessValue = 0;			// 최초 밝기 저장값
	
	private boolean mIsDataNetwork = false;
	
	private boolean mIsLauncher = false;
	/**
	 * Built in setMode only when one of the checked packages is installed. The close-app dialog
	 * uses it, writing a study log and logging out on confirm.
	 */
	public BaseDialog.OnDialogDismissListener  mDialogDismissListener  = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		keepScreen(false);
		// 하단에서 위로 showContent
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_screen);
		
		setTitlebarText(getString(R.string.string_settings));
		showTitlebarCloseMenu();
		
		// Flag read elsewhere in the app while this screen is open; onDestroy clears it again.
		EtcData.getInstance().mIsSettingPage = true;
		mId  = (EditText)findViewById(R.id.setting_user_id);		
		mPwd = (EditText)findViewById(R.id.setting_user_pwd);
		
		mAddition = (TextView)findViewById(R.id.setting_user_addition);
		mAddition.setOnClickListener(this);
		mUseDataNetwork = (Switch)findViewById(R.id.setting_switch_use_data_network);
		mDataNetworkLayout = (LinearLayout)findViewById(R.id.setting_data_network_layout);
		mDownloadableOnDataNetworkLayout = (LinearLayout)findViewById(R.id.setting_downloadable_data_network_layout);
		mDownloadableOnDataNetwork = (Switch)findViewById(R.id.setting_switch_downloadable_ondata_network);
		
		m1stName    = (TextView)findViewById(R.id.setting_user_1st_name);
		m1stDate = (TextView)findViewById(R.id.setting_user_1st_date);
		m1stGuideSwitch   = (Switch)findViewById(R.id.setting_user_1st_guide_switch);
		m1stGuideSwitch.setOnSwitchChangedListener(this);		
		m1stDelete = (TextView)findViewById(R.id.setting_user_1st_delete);
		m1stDelete.setOnClickListener(this);
		
		m2ndLayout   = (LinearLayout)findViewById(R.id.setting_user_2nd_layout);
		m2ndName    = (TextView)findViewById(R.id.setting_user_2nd_name);
		m2ndDate = (TextView)findViewById(R.id.setting_user_2nd_date);
		m2ndGuideSwitch = (Switch)findViewById(R.id.setting_user_2nd_guide_switch);
		m2ndGuideSwitch.setOnSwitchChangedListener(this);
		m2ndDelete = (TextView)findViewById(R.id.setting_user_2nd_delete);
		m2ndDelete.setOnClickListener(this);
		
		mRemoteInstall = (TextView)findViewById(R.id.setting_remote_app_install);
		mRemoteInstall.setOnClickListener(this);
		mFamilyLayout_0 = (LinearLayout)findViewById(R.id.setting_family_app_layout_0);
		mFamilyLayout_1 = (LinearLayout)findViewById(R.id.setting_family_app_layout_1);
		mFamilyLayout_2 = (LinearLayout)findViewById(R.id.setting_family_app_layout_2);
		mFamilyLayout_3 = (LinearLayout)findViewById(R.id.setting_family_app_layout_3);
		
		mUseAgree = (Switch)findViewById(R.id.setting_switch_use_agree);
		
		findViewById(R.id.setting_update_check).setOnClickListener(this);
		findViewById(R.id.setting_help_manual).setOnClickListener(this);
		findViewById(R.id.setting_help_calling).setOnClickListener(this);
		findViewById(R.id.setting_prefs_wifi).setOnClickListener(this);
		findViewById(R.id.setting_prefs_display).setOnClickListener(this);
		findViewById(R.id.setting_prefs_bluetooth).setOnClickListener(this);
		findViewById(R.id.setting_prefs_date).setOnClickListener(this);
		findViewById(R.id.setting_app_close).setOnClickListener(this);
		
		findViewById(R.id.setting_scrollview).setOnTouchListener(this);
		findViewById(R.id.setting_user_1st_layout).setOnClickListener(this);
		findViewById(R.id.setting_user_2nd_layout).setOnClickListener(this);
		
		findViewById(R.id.setting_review_cnd_audio).setOnClickListener(this);
		findViewById(R.id.setting_review_study_audio).setOnClickListener(this);
		
		// Fills the remote-support and companion app rows. onResume repeats this so the labels
		// follow packages installed while the screen was in the background.
		checkInstallApp();
		
		// The agreement switch starts from the stored choice; a change saves it and reports it to
		// the server in onSwitchChanged.
		mUseAgree.setOnDefault(Preferences.getUseAgree(SettingsActivity.this));
		mUseAgree.setOnSwitchChangedListener(this);

		
		((TextView) findViewById(R.id.setting_help_version_text)).setText(CommonUtil.getAppVersion(this));
		((TextView) findViewById(R.id.setting_app_info_version)).setText(String.format("v%s  (%s)", CommonUtil.getAppVersion(this), 
													CommonUtil.getApplicationBuildTime(this)));

		// YS25 devices get a different label because their display entry opens the in-app
		// brightness dialog instead of system settings.
		if (CommonUtil.isYS25Device()) {
			((TextView) findViewById(R.id.setting_prefs_display_text)).setText(getString(R.string.string_settings_prefs_display_YS25));
		}
					
		// Registers the agent broadcast receiver and the preference listener; setUnregister in
		// onDestroy undoes both.
		setRegister();
		
		mProgressingDownStatus = (TextView)findViewById(R.id.setting_data_sync_download_state);
		// Starts the pending-download counter at 0 until a DOWNLOAD_STATE broadcast reports the
		// real count.
		setDataDownloadState(0);

		mLayoutUploadCompleted = (LinearLayout)findViewById(R.id.setting_data_sync_upload_complete_layout);
		mLayoutUploadExistFile = (LinearLayout)findViewById(R.id.setting_data_sync_upload_exist_file_layout);
		
		findViewById(R.id.setting_data_sync_upload_button).setOnClickListener(this);
		// Chooses between the data-left-to-upload panel and the upload-complete panel from the
		// database and the recording folder.
		setDataUploadState();
		
		mAudioVolume = (SeekBar)findViewById(R.id.setting_volume_bar);
		mAudioVolume.setProgress(Preferences.getStudyEchoVolume(this));
		mAudioVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Snaps the echo volume to four steps and stores the snapped value: 0–5 becomes 0,
				// 6–15 becomes 10, 16–25 becomes 20, anything higher becomes 30. For example, a
				// drag ending at 17 is saved and shown as 20.
				int progress = seekBar.getProgress();
				if (progress <= 5) {
					progress = 0;
				}
				else if (progress <= 15) {
					progress = 10;
				}
				else if (progress <= 25) {
					progress = 20;
				}
				else {
					progress = 30;
				}
				
				seekBar.setProgress(progress);
				Preferences.setStudyEchoVolume(SettingsActivity.this, progress);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,  boolean fromUser) {
			}
		});
		
		((ToggleImage)findViewById(R.id.setting_user_folder)).setOnChangeListener(this);
		((ToggleImage)findViewById(R.id.setting_sync_folder)).setOnChangeListener(this);
		// The volume and capacity sections start collapsed; onChanged shows or hides each
		// section's target layout when its toggle flips.
		ToggleImage volume_folder = ((ToggleImage)findViewById(R.id.setting_volume_folder));
		volume_folder.setOnChangeListener(this);
		volume_folder.setOn(false);
		
		ToggleImage capacity_folder = ((ToggleImage)findViewById(R.id.setting_capacity_folder));
		capacity_folder.setOnChangeListener(this);
		capacity_folder.setOn(false);
				
		setStudyDataCapacity();
		findViewById(R.id.setting_data_capacity_delete).setOnClickListener(this);
		
		// Without a phone number the data-network switches are hidden and get no listener, so
		// their preferences stay as stored. With one, they show the stored values and save changes
		// through onSwitchChanged.
		String userPhoneNum = CommonUtil.getPhoneNumber(this);
		if (userPhoneNum.isEmpty()) {
			mDataNetworkLayout.setVisibility(View.GONE);
			mDownloadableOnDataNetwork.setVisibility(View.GONE);
		}
		else {
			mIsDataNetwork = Preferences.getUseDataNetwork(this);
			mUseDataNetwork.setOnDefault(mIsDataNetwork);
			mUseDataNetwork.setOnSwitchChangedListener(this);
			mDownloadableOnDataNetwork.setOnDefault(Preferences.getDownloadOnDataNetwork(this));
			mDownloadableOnDataNetwork.setOnSwitchChangedListener(this);
		}
				
		// The call-help entry is hidden when no USIM is present.
		if (!CommonUtil.isUsimExist(this)) {
			findViewById(R.id.setting_help_calling).setVisibility(View.GONE);
		}
		
		// Asks the download service for its current state; the answer arrives as a DOWNLOAD_STATE
		// broadcast to mReceiver.
		DownloadServiceAgent.RequestState(this);
		
		// mDatabaseUtil and mLoginedCustomerNo must be set before setUsersInfo, which loads the
		// account list and uses the number to place the logged-in user first.
		mDatabaseUtil = DatabaseUtil.getInstance(this);
		mLoginedCustomerNo = Preferences.getCustomerNo(this);
		mIsLauncher = ServiceCommon.IS_LAUNCHER;
		setUsersInfo();

		setBackKeyDoublePress(false);
		
		// When the screen is opened from the login form, only part of the settings is shown.
		boolean isForLoginForm = getIntent().getBooleanExtra("IsLoginSetting", false);

		if (isForLoginForm) {
			boolean isView = true;
			LinearLayout settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
			// Walks the settings children in order. Each child is shown up to and including the
			// device-prefs section, children after it are hidden up to and including the
			// data-capacity section, and later children are shown again. For children A, device
			// prefs, B, capacity, C the result is visible, visible, gone, gone, visible.
			for (int i  = 0; i < settingLayout.getChildCount(); i++) {
				if (isView) {
					settingLayout.getChildAt(i).setVisibility(View.VISIBLE);
					if (R.id.study_setting_device_prefs == settingLayout.getChildAt(i).getId()) {
						isView = false;
					}
				} else {
					settingLayout.getChildAt(i).setVisibility(View.GONE);
					if (R.id.study_setting_data_capacity_manage == settingLayout.getChildAt(i).getId()) {
						isView = true;
					}
				}
			}

			findViewById(R.id.study_setting_review).setVisibility(View.GONE);
		}
		
		// The study-data reset entry is shown only on Q7 devices; its click opens the
		// DIALOG_ID_INIT_STUDY_DATA confirmation.
		if (CommonUtil.isQ7Device()) { // 학습서버 데이터 초기화
			findViewById(R.id.study_data_init_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.setting_study_data_init).setOnClickListener(this);
		} else {
			findViewById(R.id.study_data_init_layout).setVisibility(View.GONE);
		}

		// Applies content-test and launcher-mode visibility last, so it overrides what the steps
		// above set.
		setMode(mIsLauncher);
		FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_SettingsActivity));
	}
	
	/**
	 * Hides or shows sections by build and mode. Content-test builds drop user management, review
	 * and the second user; launcher mode drops user management, the first user's delete and the
	 * second user; otherwise only the close-app entry is hidden. The statements after the
	 * single-line else run in both modes: they show the close-app entry and build
	 * mDialogDismissListener when either checked package is installed, adjust the device-prefs
	 * area on SMT330 or LG devices, and finally hide the device-prefs section.
	 */
	private void setMode(boolean isLauncher) {
		if (ServiceCommon.IS_CONTENTS_TEST) {
			findViewById(R.id.user_manage_layout).setVisibility(View.GONE);
			findViewById(R.id.study_setting_review).setVisibility(View.GONE);
			m2ndLayout.setVisibility(View.GONE);
		}
		
		if(isLauncher) {
			findViewById(R.id.user_manage_layout).setVisibility(View.GONE);
			findViewById(R.id.setting_user_1st_delete).setVisibility(View.GONE);
			m2ndLayout.setVisibility(View.GONE);
		}
		else
			findViewById(R.id.setting_app_close).setVisibility(View.GONE);
			
			if (CommonUtil.checkInstalledPackage(mContext, "com.zalravan.hssb.launchertoapp") || CommonUtil.checkInstalledPackage(mContext, "com.zalravan.pm")) {
				findViewById(R.id.setting_app_close).setVisibility(View.VISIBLE);
				
				// On confirm, records the current study state as a log row, clears StudyData and
				// sends the logout event; cancel does nothing. Audio minutes times 60 and study
				// milliseconds divided by 1000 both give seconds, so 3 minutes is logged as 180
				// and 45000 ms as 45.
				mDialogDismissListener = new BaseDialog.OnDialogDismissListener() {
					
					@Override
					public void onDialogDismiss(int dialogResult, int id) {
						if(BaseDialog.DIALOG_CONFIRM == dialogResult) {
							StudyData instance = StudyData.getInstance();
							DatabaseUtil databaseUtil = DatabaseUtil.getInstance(mContext);
							
							databaseUtil.insertStudyLog(instance.mCustomerNo, instance.mProductNo, instance.mStudyUnitCode, instance.mStudyUnitNo, instance.mReStudyCnt, 
									instance.mCurrentStatus, CommonUtil.getCurrentDateTime(), 0, instance.mAudioTotalMin * 60, instance.mAudioStudyTime / 1000, 
									"01", 0, 0, 0, 0, 0, 0, 0);
							
							StudyData.clear();
							sendLogOutEvent2();
						}
					}
				};
			}
			
			// On SMT330 or LG devices the guide text is shown, and the device-prefs section is
			// hidden when the listed package is installed.
			if (CommonUtil.isSMT330Device() || CommonUtil.isLGDevice()) { 
				// 장치 설정이 SMT330, LG 는 레이아웃 제거
				if (CommonUtil.checkInstalledPackage(mContext, "com.zalravan.pm")) {				
					findViewById(R.id.study_setting_device_prefs).setVisibility(View.GONE);
				}
				((TextView)findViewById(R.id.text_guide)).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.study_setting_device_prefs).setVisibility(View.GONE); // 디바이스 설정
	}
	
	/**
	 * On API 34 (UPSIDE_DOWN_CAKE) and later a receiver must be registered with an export flag;
	 * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Earlier versions use the
	 * two-argument call. The preference listener is added only when Preferences returns a
	 * SharedPreferences instance.
	 */
	private void setRegister() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
			registerReceiver(mReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"), Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(mReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"));
		}
		
		SharedPreferences pref = Preferences.getPref(this);
		if (pref != null) {
			pref.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	/**
	 * Nulls mReceiver after unregistering, so a second call skips unregisterReceiver, which throws
	 * for a receiver that is no longer registered.
	 */
	private void setUnregister() {
		if( mReceiver != null ) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		SharedPreferences pref = Preferences.getPref(this);
		if( pref != null ) {
			pref.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override 
	public void finish() {
		// Plays the slide-out animation after finish, the counterpart of the slide-in set in
		// onCreate.
		super.finish();
		// 하단으로 showContent
		overridePendingTransition(0, R.anim.slide_out_bottom);
	}
	

	/**
	 * Scans mCustomerList for the first non-null entry. With true it returns the one whose number
	 * equals mLoginedCustomerNo; with false it returns the first one whose number differs. For
	 * customers 5 and 9 with 9 logged in, true gives 9 and false gives 5. It returns null when the
	 * list is null or empty or has no match.
	 */
	private LoginCustomer getCustomer(boolean isLoginedUser){
		if (mCustomerList != null && mCustomerList.size() > 0){
			for (LoginCustomer customer : mCustomerList) {
				if (customer != null) {
					if (isLoginedUser ? customer.mCustomerNo != mLoginedCustomerNo : customer.mCustomerNo == mLoginedCustomerNo) {
						continue;
					}

					return customer;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Counts entries in mCustomerList, giving 0 when it has not been loaded.
	 */
	private int getCustomerSize() {
		int count = 0;
		
		if(mCustomerList != null) {
			count = mCustomerList.size();
		}
		
		return count;
	}
	
	/**
	 * Reloads accounts from the database and clears the id and password fields. It then fills the
	 * first row from the logged-in customer and the second row from any other customer, hiding the
	 * second row when there is none. Each guide switch's tag receives that customer's number,
	 * which setStudyGuideInfo reads; with no logged-in customer the first row shows empty text and
	 * tag 0.
	 */
	private void setUsersInfo() {

		if (mDatabaseUtil != null){
			if (mCustomerList != null){
				mCustomerList.clear();
			}
			mCustomerList = mDatabaseUtil.selectLoginCustomer();
		}
		mId.setText("");
		mPwd.setText("");
		
		String userName1st = "";
		String userId      = "";
		boolean isGuide = false;
		int customerNo  = 0;
		
		LoginCustomer customer1st = getCustomer(true);
		if (customer1st != null){
			userName1st = customer1st.mCustomerName;
			userId      = customer1st.mUserId;
			setLastLoginDate(m1stDate, customer1st.mLastLogin);
			isGuide      = customer1st.mIsStudyGuide;
			customerNo   = customer1st.mCustomerNo;
		}
		
		// Launcher mode uses a format without the user index.
		if(mIsLauncher) {
			m1stName.setText(String.format(getString(R.string.string_settings_user_info_launcher), userName1st,userId));
		}
		else {
			m1stName.setText(String.format(getString(R.string.string_settings_user_info), 1, userName1st,userId));
		}
		m1stGuideSwitch.setOnDefault(isGuide);
		m1stGuideSwitch.setTag(Integer.valueOf(customerNo));

		LoginCustomer customer2nd = getCustomer(false);
		if (customer2nd != null){
			m2ndLayout.setVisibility(View.VISIBLE);
			
			String userName2nd = customer2nd.mCustomerName;
			userId      = customer2nd.mUserId;
			
			m2ndName.setText(String.format(getString(R.string.string_settings_user_info), 2, userName2nd,userId));
			setLastLoginDate(m2ndDate, customer2nd.mLastLogin);
			isGuide      = customer2nd.mIsStudyGuide;
			customerNo   = customer2nd.mCustomerNo;
			m2ndGuideSwitch.setOnDefault(isGuide);
			m2ndGuideSwitch.setTag(Integer.valueOf(customerNo));		
		}
		else {
			m2ndLayout.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Reads fixed positions of a yyyy-MM-dd HH:mm:ss style string: characters 5–6 are the month,
	 * 8–9 the day, 11–12 the hour and 14–15 the minute, which then fill the date format string.
	 * Strings of 1 to 16 characters are shown as they are in parentheses, and null or empty leaves
	 * the view blank.
	 */
	private void setLastLoginDate(TextView dateView, String strDate) {
		String date = "";
		if (strDate != null && strDate.length() > 0){
			if (17 <= strDate.length()) {
				// yyyy-MM-dd HH:mm:ss.SSS
				String mm = strDate.substring(5, 7);
				String dd = strDate.substring(8, 10);
				String hh = strDate.substring(11, 13);
				String mi = strDate.substring(14, 16);
				date = String.format(getString(R.string.string_settings_user_date), mm, dd, hh, mi);
			}
			else {
				date = String.format("(%s)", strDate);
			}			
		}
		
		dateView.setText(date);
	}
	
	/**
	 * Shows used space as the size of the study content folder and free space on the storage
	 * holding the upload folder, both in GiB (bytes divided by 2^30). The pattern prints two
	 * decimals and at least one integer digit, so 1610612736 bytes shows as 1.50 and half a GiB as
	 * 0.50. Called at creation and after finished content is deleted.
	 */
	private long setStudyDataCapacity() {
		TextView usedTextview = (TextView)findViewById(R.id.setting_data_used_capacity_text);
		TextView freeTextview = (TextView)findViewById(R.id.setting_data_free_capacity_text);
		
		long fileSize = CommonUtil.getFileSize(new File(ServiceCommon.STUDY_CONTENT_PATH));
		float freeSpace = StorageUtil.getStorageFreeSpace(ServiceCommon.EXAM_RECORD_UPLOAD_PATH) / 1073741824.0f;
		
		DecimalFormat df = new DecimalFormat("############0.00");
		
		usedTextview.setText(String.format(getString(R.string.string_settings_data_used_capacity_manage_size), df.format(fileSize / 1073741824.0f)));
		freeTextview.setText(String.format(getString(R.string.string_settings_data_free_capacity_manage_size), df.format(freeSpace)));		
		
		return fileSize;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key != null){
			if ("UseDataNetwork".equals(key)) {
				mIsDataNetwork = Preferences.getUseDataNetwork(sharedPreferences);
				if (!mIsDataNetwork && Preferences.getDownloadOnDataNetwork(sharedPreferences)) {
					Preferences.setDownloadOnDataNetwork(sharedPreferences, false);
					mDownloadableOnDataNetwork.setOnDefault(false);
				}
			}
		}
	}
	
	/**
	 * Receives agent events from the download service; the action string must match the filter
	 * registered in setRegister. Only DOWNLOAD_STATE updates the screen and only CONTENTS_UPDATE
	 * restarts downloading; the other events are just logged.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT".equals(intent.getAction()) == true) {
                int eventType = intent.getIntExtra("event_type", 0);
                switch (eventType) {
                    case AgentEvent.DOWNLOAD_START: {
                    	Log.w(LOG_TAG, "DOWNLOAD_START");
                        break;
                    }
                    case AgentEvent.DOWNLOAD_STOP: {
                    	Log.w(LOG_TAG, "DOWNLOAD_STOP");
                        break;
                    }
                    case AgentEvent.CONTENTS_UPDATE: {
                    	Log.w(LOG_TAG, "CONTENTS_UPDATE");
                    	DownloadServiceAgent.RequestStart(SettingsActivity.this);
                        break;
                    }
                    case AgentEvent.DOWNLOAD_STATE: {
                    	int totalCount = intent.getIntExtra("total_count", 0);
                    	int totalPosition = intent.getIntExtra("total_position", 0);
                    	Log.w(LOG_TAG, "DOWNLOAD_STATE " + String.format("Tot(%d/%d)", 
                    			totalPosition, totalCount));                    	
                    	// The remaining count is total minus position: with 12 items at position
                    	// 5, the screen shows 7.
                    	setDataDownloadState(totalCount - totalPosition);
                        break;
                    }
                    case AgentEvent.START_LEARNING:{
                    	Log.w(LOG_TAG, "START_LEARNING");
                    	break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    };	
    
    /**
     * A where of 0 picks the logged-in customer and 1 the other one, matching mDeleteUserIndex.
     * getCustomer must find a customer here. Its number is kept in mDeleteCustomerNo for the reply
     * handler. Without network, a connect error box is shown unless one is already open.
     */
    private void requestDeleteUser(int where) {
    	if (CommonUtil.isAvailableNetwork(mContext)) {
    		LoginCustomer customer =  getCustomer( 0 == where );
    		mDeleteCustomerNo = customer.mCustomerNo;
        	(new HttpJSONRequest(mContext)).requestDeRegi(mResponseHandler, mDeleteCustomerNo, REQUEST_ID_DEREGI);
		} else {
			if( isShowingMsgBox() ) {
				return;
			}

			mMsgBox = new MessageBox(this, 0, R.string.string_msg_can_not_connect);
			mMsgBox.setConfirmText(R.string.string_common_confirm);
			mMsgBox.setOnDialogDismissListener(this);
			mMsgBox.show();
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideProgressDialog();
		mDatabaseUtil = null;
		EtcData.getInstance().mIsSettingPage = false;

		setUnregister();
	}
	
	@Override
	public void onClick(View v) {
		// Most entries only open a MessageBox; the chosen action runs later, when the box is
		// confirmed and onDialogDismiss posts its id to mHandler. The base class onClick runs
		// after every case that does not return early.
		switch( v.getId() ) {
			case R.id.setting_user_addition: {
				if( isShowingMsgBox() ) {
					return;
				}
				hideSoftInput();
				
				mMsgBox = new MessageBox(this, 0, R.string.string_msg_add_user);
				mMsgBox.setConfirmText(R.string.string_common_confirm);
				mMsgBox.setCancelText(R.string.string_common_cancel);
				mMsgBox.setId(DIALOG_ID_ADD_USER);
				mMsgBox.setOnDialogDismissListener(this);
				mMsgBox.show();
				break;
			}
			// Tapping the second user's row offers to switch the login to that user via
			// DIALOG_ID_CHANGE_LOGIN_USER; nothing happens when there is no second user.
			case R.id.setting_user_2nd_layout: {
				if(isShowingMsgBox()) {
					break;
				}
				
				LoginCustomer customer =  getCustomer( false );
				if(customer == null) {
					break;
				}
				
				String message = String.format(getString(R.string.string_settings_user_choose), customer.mCustomerName);
				mMsgBox = new MessageBox(this, 0, message);
				mMsgBox.setConfirmText(R.string.string_common_han_yes);
				mMsgBox.setCancelText(R.string.string_common_han_no);
				mMsgBox.setId(DIALOG_ID_CHANGE_LOGIN_USER);
				mMsgBox.setOnDialogDismissListener(SettingsActivity.this);
				mMsgBox.show();
				break;
			}
			case R.id.setting_user_1st_delete: {
			
				if(isShowingMsgBox()) {
					break;
				}
				
				mMsgBox = new MessageBox(this, 0, R.string.string_msg_delete_user);
				mMsgBox.setConfirmText(R.string.string_common_delete);
				mMsgBox.setCancelText(R.string.string_common_cancel);
				// Inside this case the view is the first delete button, so the box gets
				// DIALOG_ID_1ST_USER_DELETE.
				mMsgBox.setId((R.id.setting_user_1st_delete == v.getId()) ? DIALOG_ID_1ST_USER_DELETE : DIALOG_ID_2ND_USER_DELETE);
				mMsgBox.setOnDialogDismissListener(SettingsActivity.this);
				mMsgBox.show();
				break;
			}
			case R.id.setting_user_2nd_delete: {
				if(isShowingMsgBox()) {
					break;
				}
				
				mMsgBox = new MessageBox(this, 0, R.string.string_msg_delete_user);
				mMsgBox.setConfirmText(R.string.string_common_delete);
				mMsgBox.setCancelText(R.string.string_common_cancel);
				// Inside this case the view is the second delete button, so the box gets
				// DIALOG_ID_2ND_USER_DELETE.
				mMsgBox.setId((R.id.setting_user_1st_delete == v.getId()) ? DIALOG_ID_1ST_USER_DELETE : DIALOG_ID_2ND_USER_DELETE);
				mMsgBox.setOnDialogDismissListener(SettingsActivity.this);
				mMsgBox.show();
				break;
			}
			case R.id.setting_app_close: {
				// Uses mDialogDismissListener from setMode rather than this activity, so
				// confirming logs the study state and logs out.
				mMsgBox = new MessageBox(this, 0, R.string.string_msg_close_app);
				mMsgBox.setConfirmText(R.string.string_common_confirm);
				mMsgBox.setCancelText(R.string.string_common_cancel);
				mMsgBox.setOnDialogDismissListener(mDialogDismissListener);
				mMsgBox.show();
				break;
			}
			case R.id.setting_prefs_wifi: {
				if (Preferences.getNetworkType(SettingsActivity.this) == 9) {
					onPrefsScreen(Settings.ACTION_WIRELESS_SETTINGS);
				} else {
					onPrefsScreen(Settings.ACTION_WIFI_SETTINGS);
				}
				break;
			}
			case R.id.setting_prefs_display: {
				// YS25 devices adjust brightness in an in-app dialog; other devices open the
				// system display settings.
				if (CommonUtil.isYS25Device()) {
					setBrightness();
				} else {
					onPrefsScreen(Settings.ACTION_DISPLAY_SETTINGS);
				}
				
				break;
			}
			case R.id.setting_prefs_bluetooth: {
				onPrefsScreen(Settings.ACTION_BLUETOOTH_SETTINGS);
				break;
			}
			case R.id.setting_prefs_date: {
				// Uses request id 1001 (REQUEST_ID_VERSION + 897), which mResponseHandler routes
				// to the server time sync.
				requestServerTimeSync(REQUEST_ID_VERSION + 897);
				break;
			}
			
			case R.id.setting_help_manual: {
				startActivity(new Intent(this, GuideActivity.class));
				break;
			}
			
			case R.id.setting_update_check: {
				// The progress dialog stays up while the version request runs; mResponseHandler
				// hides it and passes the reply to versionCheck.
				if (CommonUtil.isAvailableNetwork(mContext)) {
					(new HttpJSONRequest(mContext)).requestAppVersion(mResponseHandler, REQUEST_ID_VERSION);
					
					showProgressDialog(true, R.string.string_version_checking);	// 버전 체크중...
				}
				else {
					if( isShowingMsgBox() ) {
						return;						
					}
					mMsgBox = new MessageBox(this, 0, R.string.string_msg_can_not_connect);
					mMsgBox.setConfirmText(R.string.string_common_confirm);
					mMsgBox.setOnDialogDismissListener(this);
					mMsgBox.show();
				}
				break;
			}
			
			case R.id.setting_remote_app_install: {
				// Picks the remote-support package by device brand, then launches it or opens its
				// store page through launchApp.
				if(Build.BRAND.equals("samsung")) {
					launchApp("com.rsupport.rs.activity.rsupport.sec","market://details?id="+"com.rsupport.rs.activity.rsupport.sec");
				} else {
					launchApp("com.rsupport.rs.activity.rsupport","market://details?id="+"com.rsupport.rs.activity.rsupport");
				}
				
				break;
			}
			
			// The companion rows map one to one to mFamilyApp indexes 0–3. checkInstallApp
			// attaches this listener only to rows it has filled, so the index exists when a row is
			// clicked.
			case R.id.setting_family_app_install_0:{
				EtcData instance = EtcData.getInstance();
				EtcData.FamilyApp app = instance.mFamilyApp.get(0);
				launchApp(app.mPackageName,app.mAppUrl);			
				break;
			}
			case R.id.setting_family_app_install_1:{
				EtcData instance = EtcData.getInstance();
				EtcData.FamilyApp app = instance.mFamilyApp.get(1);			
				launchApp(app.mPackageName,app.mAppUrl);
				break;
			}
			case R.id.setting_family_app_install_2:{

				EtcData instance = EtcData.getInstance();
				EtcData.FamilyApp app = instance.mFamilyApp.get(2);						
				launchApp(app.mPackageName,app.mAppUrl);
				break;
			}
			case R.id.setting_family_app_install_3:{

				EtcData instance = EtcData.getInstance();
				EtcData.FamilyApp app = instance.mFamilyApp.get(3);
				launchApp(app.mPackageName,app.mAppUrl);			
				break;
			}
			
			case R.id.setting_review_cnd_audio: {
				startActivity(new Intent(this, ReviewAudioCdnActivity.class));
				break;				
			}
			
			case R.id.setting_review_study_audio: {
				startActivity(new Intent(this, ReviewAudioStudyActivity.class));
				break;
			}
			
			case R.id.setting_data_sync_upload_button: {
				// Starts the manual upload chain described at uploadStudyResultData.
				uploadStudyResultData();
				break;
			}
			case R.id.setting_data_capacity_delete: {
				// The progress dialog stays up until the delete thread posts back, which
				// recalculates capacity and hides it.
				showProgressDialog(true, R.string.string_common_study_data_deleting);
				
				runStudyFinishedContentsFileDelete();
				break;				
			}
			case R.id.setting_study_data_init: {
				// SMT330, LG and YS25R devices get a different confirmation text, matching their
				// different handling of DIALOG_ID_INIT_STUDY_DATA in mHandler.
				String MESSAGE = getString(R.string.string_settings_study_data_init_msg1); 
				if (CommonUtil.isSMT330Device() || CommonUtil.isLGDevice() || CommonUtil.isYS25RDevice()) {
					MESSAGE = getString(R.string.string_settings_study_data_init_msg2); 
				}
				mMsgBox = new MessageBox(this, 0, MESSAGE);
				mMsgBox.setConfirmText(R.string.string_common_han_yes);
				mMsgBox.setCancelText(R.string.string_common_han_no);
				mMsgBox.setId(DIALOG_ID_INIT_STUDY_DATA);
				mMsgBox.setOnDialogDismissListener(this);
				mMsgBox.show();				
				break;
			}
		}
		super.onClick(v);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the scroll view has this listener. A press on it while the id or password field has
		// focus hides the keyboard and moves focus to the scroll view. The fields are made
		// unfocusable first so focus cannot land back on them, then focusable again for later
		// taps. Returning false lets the scroll view still handle the touch.
		switch (v.getId()) {
		case R.id.setting_user_id:
		case R.id.setting_user_pwd:
			return false;
		default:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (mId.hasFocus() || mPwd.hasFocus()){			
					hideSoftInput();
					
					mId.setFocusable(false);
					mPwd.setFocusable(false);
					
					findViewById(R.id.setting_scrollview).requestFocus();
					mId.setFocusable(true);
					mId.setFocusableInTouchMode(true);
					mPwd.setFocusable(true);
					mPwd.setFocusableInTouchMode(true);
					return false;
				}
			}
		}
		return false;
	}
	
	@Override
	protected void onResume() {
	 	super.onResume();
	 	// Restores the focusability that onPause removed.
	 	mId.setFocusable(true);
		mId.setFocusableInTouchMode(true);
		mPwd.setFocusable(true);
		mPwd.setFocusableInTouchMode(true);
		
		checkInstallApp();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The fields lose focusability while paused; onResume restores it.
		mId.setFocusable(false);
		mPwd.setFocusable(false);
	}
	
	@Override
	public void onDialogDismiss(int dialogResult, int id) {
		// Cancelled dialogs do nothing; any other result posts the dialog id to mHandler, which
		// runs the action for that id.
		if (BaseDialog.DIALOG_CANCEL == dialogResult) { 
			return ;
		}
		
		mHandler.sendEmptyMessage(id);
	}

	@Override
	public void onSwitchChanged(boolean checked, View switchBtn) {
		// Guide switches update the database per customer. The network switches write their
		// preference, and the data-network write also reaches onSharedPreferenceChanged. The
		// agreement switch saves the choice and then reports it to the server.
		switch (switchBtn.getId()) {
		case R.id.setting_user_1st_guide_switch:
		case R.id.setting_user_2nd_guide_switch:
			setStudyGuideInfo(checked, switchBtn);
			break;			
		case R.id.setting_switch_downloadable_ondata_network:
			Preferences.setDownloadOnDataNetwork(this, checked);
			break;
		case R.id.setting_switch_use_agree:
			Preferences.setUseAgree(this, checked);
			requestDeviceInfo(checked);
			break;
		case R.id.setting_switch_use_data_network:
			Preferences.setUseDataNetwork(this, checked);
			break;
		}
	}
	
	@Override
	public void onChanged(boolean on, View switchBtn) {
		// Maps each folding toggle to its target layout and shows or hides it; ids not listed are
		// ignored.
		int layout = 0;
		switch (switchBtn.getId()) {
		case R.id.setting_user_folder:
			layout = R.id.setting_user_folder_target;
			break;
		case R.id.setting_sync_folder:
			layout = R.id.setting_sync_folder_target;
			break;
		case R.id.setting_volume_folder:
			layout = R.id.setting_volume_folder_target;
			break;
		case R.id.setting_capacity_folder:
			layout = R.id.setting_capacity_folder_target;
			break;
		default:
			return;
		}
		
		int visible = on ? View.VISIBLE : View.GONE;
		findViewById(layout).setVisibility(visible);
	}
	
	/**
	 * A switch with no tag is ignored. Otherwise the switch is disabled until the background
	 * update re-enables it, and the tag set in setUsersInfo supplies the customer number.
	 */
	private synchronized void setStudyGuideInfo(boolean on, View view){
		Object ojb = view.getTag();
		if (ojb == null){
			return;
		}
		view.setEnabled(false);
		int customerNo = ((Integer)ojb).intValue();
		runUpdateStudyGuide(on, customerNo, view);		
	}
	
	/**
	 * Finds which of the two fields has focus, checking the id first, and hides the keyboard for
	 * that window; nothing happens when neither has focus.
	 */
	private void hideSoftInput() {
		View focus = null;
		if (mId != null && mId.hasFocus()){
			focus = mId;
		}
		
		if (focus == null){
			if (mPwd != null && mPwd.hasFocus()){
				focus = mPwd;
			}			
		}
		
		if (focus != null){
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null){
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Checks trimmed input in order: empty id, an id already stored among mCustomerList's
	 * accounts, then empty password. The first failure shows its message and returns false.
	 * mCustomerList must already be loaded by setUsersInfo.
	 */
	private boolean validateIdPwd() {
		//ID or Password 유효성 체크		
		String id = mId.getText().toString().trim();
		if (id == null || id.length() <= 0){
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
		if (pwd == null || pwd.length() <= 0){
			showErrorMessageBox(getString(R.string.string_msg_no_user_information));
			return false;
		}
		
		return true;
	}
		
	
	/**
	 * Runs the confirmed action for a dialog id that onDialogDismiss posted.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DIALOG_ID_ADD_USER: {
				if (validateIdPwd()){					
					// With two or more stored accounts and no other box open, a notice replaces
					// the login request.
					int customerCount = getCustomerSize() ;
					if (2 <= customerCount && isShowingMsgBox() == false) {
						mMsgBox = new MessageBox(SettingsActivity.this, 0, R.string.string_msg_can_not_add_more_users);
						mMsgBox.setConfirmText(R.string.string_common_confirm);
						mMsgBox.setOnDialogDismissListener(SettingsActivity.this);
						mMsgBox.show();
						break;
					}
					requestLogin();					
				}
				break;
			}
			
			case DIALOG_ID_INIT_STUDY_DATA: {
				// Deletes files under the content and storage folders. On SMT330, LG or YS25R Q7
				// devices it then clears study state, closes the database, stops the download
				// service and logs out. On other Q7 devices it runs a reboot through su, and on
				// non-Q7 devices it exits the process.
				initStudyData();
				
				if (CommonUtil.isQ7Device()) {
					if (CommonUtil.isSMT330Device() || CommonUtil.isLGDevice() || CommonUtil.isYS25RDevice()) {
						StudyData.clear();
						
						DatabaseUtil.closeInstance();
						
						stopService(new Intent(mContext, DownloadService.class));
						sendLogOutEvent2();
					} else {				
						try {
							Runtime.getRuntime().exec(new String[] { "su", "-c", "reboot" });
						} catch (IOException e) {
							CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
							e.printStackTrace();
						}
					}
				}
				else
					System.exit(0);
				
				break;
			}
			
			case DIALOG_ID_1ST_USER_DELETE:
			case DIALOG_ID_2ND_USER_DELETE: {
				
				// In content-test builds, deleting the first user is done locally with the current
				// mDeleteCustomerNo, and the deleted-login-user box then leads to the login
				// screen.
				if (ServiceCommon.IS_CONTENTS_TEST && DIALOG_ID_1ST_USER_DELETE == msg.what) {
					StudyData.clear();
					
					mDatabaseUtil.deleteCustomerOnly(mDeleteCustomerNo);
					mMsgBox = new MessageBox(SettingsActivity.this, 0, R.string.string_msg_deleted_user);
					mMsgBox.setConfirmText(R.string.string_common_confirm);
					mMsgBox.setId(DIALOG_ID_DELETED_LOGIN_USER);
					mMsgBox.setOnDialogDismissListener(SettingsActivity.this);
					mMsgBox.show();
				}
				else if (CommonUtil.isAvailableNetwork(mContext)){
						// Pending study results are uploaded before deregistration. Subtracting
						// gives 3 - 2 = 1 for the second user and 2 - 2 = 0 for the first. Message
						// 240 starts UploadActivity; its result leads to a database sync, and sync
						// success (220) finally calls requestDeleteUser with this index.
						mDeleteUserIndex = msg.what - DIALOG_ID_1ST_USER_DELETE;
						showProgressDialog(true, true);
						mSyncHandler.sendEmptyMessage(240);
						
						Log.e(LOG_TAG, "SyncStart");
				}
				else {
					if( isShowingMsgBox() == false ) {
						mMsgBox = new MessageBox(SettingsActivity.this, 0, R.string.string_msg_can_not_connect);
						mMsgBox.setConfirmText(R.string.string_common_confirm);
						mMsgBox.setOnDialogDismissListener(SettingsActivity.this);
						mMsgBox.show();
					}
				}				
				break;
			}
			
			case DIALOG_ID_UPDATE: {
				// On a confirmed update, study state is cleared, the intro screen opens, and the
				// logout event ends this session.
				StudyData.clear();
				startActivity(new Intent(SettingsActivity.this, IntroActivity.class));

				// 앱 종료 및 로그 아웃 처리
				sendLogOutEvent2();
				break;
			}
			
			case DIALOG_ID_FORCE_DELETE: {
				// Confirmed on the registered-on-another-device box: deregisters mAddCustomerNo,
				// and the REQUEST_ID_AUTO_DEREGI reply then retries the login.
				HttpJSONRequest req = new HttpJSONRequest(mContext);
				req.requestDeRegi(mResponseHandler, mAddCustomerNo, REQUEST_ID_AUTO_DEREGI);
				break;
			}
				
			case DIALOG_ID_DELETED_LOGIN_USER: {
				// After the logged-in user is deleted, the matching login screen opens and the
				// logout event is sent.
				if (ServiceCommon.IS_CONTENTS_TEST) {
					startActivity(new Intent(SettingsActivity.this, LoginContentsTest.class));
				}
				else {
					startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
				}
				sendLogOutEvent();
				break;
			}
			
			case DIALOG_ID_CHANGE_LOGIN_USER : {
				// Passes the other user's customer number to LoginActivity as loginid, then logs
				// the current user out.
				Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
				LoginCustomer customer =  getCustomer( false );
				intent.putExtra("loginid", customer.mCustomerNo);
				startActivity(intent);
				
				// 로그아웃 이벤트
				sendLogOutEvent();
				break;
			}
			
			default:
				super.handleMessage(msg);
				break;
		}
		}
	};

	/**
	 * Handles HttpJSONRequest replies: what 200 carries a JSONObject in obj, and 201 is treated as
	 * a failed request. In both cases arg1 holds the request id that routes the reply.
	 */
	private Handler mResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e(LOG_TAG, "handleMessage what : " + msg.what);
			switch (msg.what) {
			case 200:
				if (msg.arg1 == REQUEST_ID_DEREGI) {
					try {
						// An out1 of 0 means the server deregistered the customer, so the local
						// row is deleted too. Deleting the other user only refreshes the rows;
						// deleting the logged-in user clears study state and shows the box that
						// sends the user to login.
						int result = ((JSONObject) msg.obj).getInt("out1");
						if (result == 0) {
							mDatabaseUtil.deleteCustomer(mDeleteCustomerNo);
							showProgressDialog(false);
							
							if (mLoginedCustomerNo != mDeleteCustomerNo) {
								setUsersInfo();
								return;
							}
							
							StudyData.clear();
							if( isShowingMsgBox() == false ) {
								mMsgBox = new MessageBox(SettingsActivity.this, 0, R.string.string_msg_deleted_user);
								mMsgBox.setConfirmText(R.string.string_common_confirm);
								mMsgBox.setId(DIALOG_ID_DELETED_LOGIN_USER);
								mMsgBox.setOnDialogDismissListener(SettingsActivity.this);
								mMsgBox.show();
							}
						}
						else {
							showErrorMessageBox(REQUEST_ID_DEREGI);
						}
						
					} catch (JSONException e) {
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
						showErrorMessageBox(REQUEST_ID_DEREGI);
					}					
					}
				else if(msg.arg1 == REQUEST_ID_AUTO_DEREGI) {
					requestLogin();
				}
				else if (msg.arg1 == REQUEST_ID_LOGIN){
					try {
						// An out2 of 1 or -6 lets the entered id be added; the first out1 record
						// then gives the customer number, name and bound udid. Registration goes
						// on only when that udid is empty or equals this device's id. Otherwise
						// the registered-on-another-device box offers forced deregistration. Any
						// other out2 goes to showErrorMessageBox as an error code; for example, -5
						// selects the other-device message.
						int result = ((JSONObject) msg.obj).getInt("out2");
						if (result == 1 || result == -6) {
							//입력한 ID 로 등록할 수 있다.
							JSONArray jsonArray = ((JSONObject) msg.obj).getJSONArray("out1");

							if (jsonArray.length() > 0) {
								JSONObject appInfo = jsonArray.getJSONObject(0);
								mAddCustomerNo = appInfo.getInt("customer_no");
								mAddCustomerName = appInfo.getString("customer_name");
								mAddUdid = appInfo.getString("udid");
							} else {
								showErrorMessageBox(REQUEST_ID_REGI);
								Log.e(LOG_TAG, "login result error");
								return;
							}
							
							if (mAddUdid.equals(CommonUtil.getDeviceId(mContext)) || mAddUdid.isEmpty()) {
								requestRegi();
							} else {
								showErrorMessageBox(REQUEST_ID_LOGIN);
								return;
							}
						}
						else {
							showErrorMessageBox(result);
						}
										
					} catch (JSONException e) {
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
						showErrorMessageBox(REQUEST_ID_REGI);
					}
				}
				else if(msg.arg1 == REQUEST_ID_REGI){
					try {
						// An out2 of 0 means registration succeeded. The account is stored locally
						// with the SHA-256 of the typed password, and the rows are rebuilt.
						// Otherwise out1 holds the server's error text, which is shown.
						int result = ((JSONObject) msg.obj).getInt("out2");						
						if (result == 0) {
							String encPwd = EncryptUtil.getSHA256(mPwd.getText().toString());
							mDatabaseUtil.insertCustomer(mAddCustomerNo, mId.getText().toString(), encPwd, mAddCustomerName);
							
							setUsersInfo();
							showProgressDialog(false);
							return;
						}
						
						String errorMsg = ((JSONObject) msg.obj).getString("out1");						
						showErrorMessageBox(errorMsg);
						
					} catch (JSONException e) {
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
						showErrorMessageBox(REQUEST_ID_REGI);
					}
					
				}
				else if (msg.arg1 == REQUEST_ID_VERSION){
					hideProgressDialog();
					versionCheck((JSONObject) msg.obj);					
				} else if (msg.arg1 == (REQUEST_ID_VERSION + 897)) {
					Log.k("wusi12", "Server Time : " + msg.obj.toString() );
					
					JSONObject jsonServerTime = (JSONObject) msg.obj;
					
					try {
						CommonUtil.syncServerTime(jsonServerTime.getString("out1"), SettingsActivity.this);
					} catch (JSONException e) {
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
					} catch (ParseException e) {
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
					}
					finally {
						Toast.makeText(mContext, "시간 동기화 완료", Toast.LENGTH_SHORT).show();
					}
				} else if (msg.arg1 == REQUEST_ID_DEVICE_INFO){
					// The device info reply counts as successful only when result.code is 200.
					// Other codes and parse failures are only logged.
					try {
						JSONObject jsonResultCode = (JSONObject) msg.obj;
						int resultCode = jsonResultCode.getJSONObject("result").getInt("code");
					
						if (resultCode != 200) {
							CommonUtil.sendLog(mContext, mLogger, "device_info  result error");
							return ;
						}
					} catch (JSONException e) {
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
					}
				}
				break;
			case 201:
				// Failures reuse the same error boxes as bad replies. Login and registration
				// failures both show the add-user error, and device info failures are only logged.
				if (msg.arg1 == REQUEST_ID_DEREGI){
					showErrorMessageBox(REQUEST_ID_DEREGI);
				}
				else if (msg.arg1 == REQUEST_ID_LOGIN || msg.arg1 == REQUEST_ID_REGI){
					showErrorMessageBox(REQUEST_ID_REGI);
				}
				else if (msg.arg1 == REQUEST_ID_VERSION){
					showErrorMessageBox(REQUEST_ID_VERSION);	
				}
				else if (msg.arg1 == REQUEST_ID_DEVICE_INFO){
					CommonUtil.sendLog(mContext, mLogger, "device_info  result error");
				}
				
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * Drives the upload chain shared by user deletion and manual upload. Message 240 opens
	 * UploadActivity, 222 starts the database sync with this handler as callback, 220 handles sync
	 * success and 221 failure. isUploadStudyResultData decides whether success ends the manual
	 * upload or goes on to delete the user.
	 */
	public Handler mSyncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 240: {
					startActivityForResult(new Intent(mContext, UploadActivity.class), REQUESTCODE_UPLOAD);
					
					break;
				}
				
				case 222: {
					syncUploadDatabaseTable();
					break;
				}
				
				case 220: {
					// The upload panels are refreshed on success, whichever flow started the sync.
					setDataUploadState();
					
					if (isUploadStudyResultData) {
						showProgressDialog(false);
						isUploadStudyResultData = false;
						showErrorMessageBox(getString(R.string.string_common_study_data_uploaded));
					} else {
						requestDeleteUser(mDeleteUserIndex);
					}
					
					break;
				}
				
				case 221: {
					if (isUploadStudyResultData) {
						// 103 (REQUEST_ID_DEREGI + 1) shows the study-result upload error; the
						// delete flow shows the delete error instead.
						showErrorMessageBox(REQUEST_ID_DEREGI + 1);
						isUploadStudyResultData = false;
					} else {
						showErrorMessageBox(REQUEST_ID_DEREGI);
					}
				}
			}
		}
	};
	
	/**
	 * Sends the typed id and the SHA-256 hash of the typed password; the reply is routed by
	 * REQUEST_ID_LOGIN.
	 */
	private void requestLogin(){
		if (CommonUtil.isAvailableNetwork(mContext)) {
			showProgressDialog(true, false);
			(new HttpJSONRequest(mContext)).requestLogin(mResponseHandler, mId.getText().toString(), EncryptUtil.getSHA256(mPwd.getText().toString()), REQUEST_ID_LOGIN);
		}
		else {
			if( isShowingMsgBox() == false ) {
				mMsgBox = new MessageBox(this, 0, R.string.string_msg_can_not_connect);
				mMsgBox.setConfirmText(R.string.string_common_confirm);
				mMsgBox.setOnDialogDismissListener(this);
				mMsgBox.show();
			}
		}
	}
	
	private void requestRegi(){
		// Builds the registration values in a fixed order, eight in all: "U", the customer number,
		// the device id, an empty field, the OS release, the URL-encoded model (or "unknown"), the
		// phone number, and "1" when the phone number is empty or "0" otherwise.
		String[] values;
		ArrayList<String> list = new ArrayList<String>();

		list.add("U");
		list.add(String.valueOf(mAddCustomerNo));
		list.add(CommonUtil.getDeviceId(mContext));
		list.add("");
		list.add(Build.VERSION.RELEASE);
		
		try {
			list.add(URLEncoder.encode(Build.MODEL,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			list.add("unknown");
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}
		
		String myNumber = CommonUtil.getPhoneNumber(mContext);
		list.add(myNumber);
		list.add((myNumber.isEmpty()) ? "1" : "0");
		values = list.toArray(new String[0]);
		
		(new HttpJSONRequest(mContext)).requestRegi(mResponseHandler, values, REQUEST_ID_REGI);
	}
	
	/**
	 * Turns a server result code or a request id into a message. Server codes 0, -1, -5 and -9 and
	 * request ids 100, 101, 102, 104 and 105 each pick a string; 103 selects the study-result
	 * upload error, and anything else gets the unknown error. REQUEST_ID_LOGIN opens the box that
	 * offers forced deregistration, and register or deregister errors append the text held by
	 * ErrorData.
	 */
	public void showErrorMessageBox(int errorCode) {
		int messageId = 0;
		if (errorCode == 0){
			messageId = R.string.string_msg_does_not_match;
		}
		else if (errorCode == -1){
			messageId = R.string.string_msg_no_user_information;
		}
		else if (errorCode == -5){
			messageId = R.string.string_msg_already_registered_other_device;
		}
		else if (errorCode == -9){
			messageId = R.string.string_msg_bm_error;
		}
		else if (errorCode == REQUEST_ID_LOGIN){
			messageId = R.string.string_msg_already_registered_other_device;
		}
		else if (errorCode == REQUEST_ID_REGI){
			messageId = R.string.string_msg_add_user_error;
		}
		else if (errorCode == REQUEST_ID_DEREGI){
			messageId = R.string.string_msg_delete_user_error;
		}
		else if (errorCode == REQUEST_ID_VERSION){
			messageId = R.string.string_msg_update_check_error;
		}
		else if (errorCode == REQUEST_ID_DEVICE_INFO){
			messageId = R.string.string_msg_download_network_error;
		}
		else if (errorCode == 103){
			messageId = R.string.string_msg_study_result_upload_error;			
		}
		else {
			Log.e(LOG_TAG, "unknown error : " + errorCode);
			messageId = R.string.string_msg_unknown_error;
		}
		
		if (errorCode == REQUEST_ID_LOGIN) {
			showErrorEtcMessageBox(errorCode, getString(messageId));
		}
		else if (errorCode == REQUEST_ID_REGI || errorCode == REQUEST_ID_DEREGI) {
			showErrorMessageBox(getString(messageId) + '\n' + ErrorData.getErrorMsg());
		}
		else {
			showErrorMessageBox(getString(messageId));	
		}
	}
	
	/**
	 * Hides any progress dialog first, so an error ends the loading state even when it is not
	 * shown, then skips showing when a box is already open.
	 */
	public void showErrorMessageBox(String text){
		showProgressDialog(false);		
		
		if (isShowingMsgBox()){
			return;
		}
		
		mMsgBox = new MessageBox(this, 0, text);
		mMsgBox.setConfirmText(R.string.string_common_confirm);
		mMsgBox.show();
	}
	
	/**
	 * Only for REQUEST_ID_LOGIN does the box get an id, this listener and a cancel button, so
	 * confirming it reaches DIALOG_ID_FORCE_DELETE in mHandler.
	 */
	public void showErrorEtcMessageBox(int errorCode, String text){
		showProgressDialog(false);		
		
		if (isShowingMsgBox()){
			return;
		}
		
		mMsgBox = new MessageBox(this, 0, text);
		mMsgBox.setConfirmText(R.string.string_common_confirm);
		if (errorCode == REQUEST_ID_LOGIN) {
			mMsgBox.setId(DIALOG_ID_FORCE_DELETE);
			mMsgBox.setOnDialogDismissListener(this);
			mMsgBox.setCancelText(R.string.string_common_cancel);
		}
		mMsgBox.show();
	}

	
	/**
	 * The single-flag form defaults to the deleting message, the two-flag form chooses between
	 * deleting and adding, and the id form shows any message or hides the dialog when isShow is
	 * false.
	 */
	public void showProgressDialog(boolean isShow) {
		showProgressDialog(isShow, true);
	}
	
	public void showProgressDialog(boolean isShow, boolean isDelete){
		showProgressDialog(isShow, isDelete ? R.string.string_user_deleting : R.string.string_user_adding);
	}
	
	public void showProgressDialog(boolean isShow, int messageId){
		if (isShow == true) {
			// Replaces the field with the new dialog; hideProgressDialog dismisses only the dialog
			// held here.
			mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, messageId);		
		}
		else {
			hideProgressDialog();
		}
	}
	
	public void hideProgressDialog(){
		// The field is nulled after dismissing, so a repeated call does nothing.
		if( mProgressDialog != null && mProgressDialog.isShowing() ) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Builds prefix + count + suffix with only the count in the orange font color; for 7 remaining
	 * items, only the "7" is colored.
	 */
	private void setDataDownloadState(int leftCount) {
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		spannableStringBuilder.append(getString(R.string.string_settings_download_state_pre_msg));
		String place = String.valueOf(leftCount);
		SpannableStringBuilder tmp = new SpannableStringBuilder(String.valueOf(place));
		tmp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_orange_font)), 0, place.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.append(tmp);
		spannableStringBuilder.append(getString(R.string.string_settings_download_state_post_msg));
		mProgressingDownStatus.setText(spannableStringBuilder);
	}
	
	/**
	 * Runs on a worker thread. It writes the guide flag for the customer, reloads the customer
	 * list, and when that customer is the logged-in one also updates StudyData so the current
	 * session sees the change. The switch is then re-enabled on the UI thread, but only if it is
	 * still shown. When mDatabaseUtil is null, as after onDestroy, the database steps are skipped.
	 */
	public void runUpdateStudyGuide(final boolean studyGuide, final int customerNo, final View guideView){
		new Thread("runUpdateStudyGuide") {
		     public void run() {
		    	 
		    	if (mContext != null && mDatabaseUtil != null){
		    		mDatabaseUtil.updateLoginCustomerIsStudyGuide(customerNo, studyGuide);          //학습안내읽음 여부
		    		
		    		if (mDatabaseUtil == null){
		    			onResult(0);
		    			return ;
		    		}
		    		mDatabaseUtil.selectLoginCustomer();
		    		
		    		if (mLoginedCustomerNo == customerNo){
		    			StudyData studyData = StudyData.getInstance();
		    			if (studyData != null){
		    				studyData.mIsStudyGuide = studyGuide;
		    			}
		    		}
		    	}
		        onResult(0);
		      }
		      
		      protected void onResult(int result) {
			      ((Activity)mContext).runOnUiThread(new Runnable() {
			  		@Override
			  		 public void run() {
			  			if (guideView != null && guideView.isShown()){
			  				guideView.setEnabled(true);
			  			}			  			
			  		}
		          });
		      }
		 }.start(); 
	}
	
	
	/**
	 * With network, starts the upload sync that reports back to mSyncHandler as 220 or 221.
	 * Without network, shows the upload error or the delete error, depending on which flow is
	 * running.
	 */
	public void syncUploadDatabaseTable() {		
		if (CommonUtil.isAvailableNetwork(mContext)) {
			new DatabaseSync(this).uploadSyncStart(mSyncHandler, true, true);
			return ;
		} else {
			Log.e(LOG_TAG, "SyncEnd" + " syncUploadDatabaseTable");		
			if (isUploadStudyResultData == true) {
				showErrorMessageBox(REQUEST_ID_DEREGI + 1);
				isUploadStudyResultData = false;
			} else {			
				showErrorMessageBox(REQUEST_ID_DEREGI);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (REQUESTCODE_UPLOAD == requestCode) {
			Log.i("", "resultCode:" + resultCode);
			
			if( resultCode == RESULT_CANCELED ) {
				finish();
				return;
			}
			
			if (resultCode == 200
					|| resultCode == UploadActivity.ERR_EMPTY_LIST
					|| resultCode == RESULT_CANCELED) {
				// 업로드 성공 DB Sync를 위해 호출
				mSyncHandler.sendEmptyMessage(222);
			} else {
				if (isUploadStudyResultData) {
					showErrorMessageBox(REQUEST_ID_DEREGI + 1);
					isUploadStudyResultData = false;
				} else {			
					showErrorMessageBox(REQUEST_ID_DEREGI);
				}
			}
		}
	}
	
	/**
	 * Deletes the folders of finished study units on a worker thread. It loads the finished unit
	 * paths from the database, walks the study content tree and deletes each directory whose path
	 * is in that list. The UI thread then recalculates capacity and hides the progress dialog.
	 */
	public void runStudyFinishedContentsFileDelete() {
		 new Thread("runStudyFinishedContentsFileDelete") {
		     public void run() {
		    	 onResult(processing());
		      }
		      
		      private ArrayList<String> mFinishedUnitPathList = new ArrayList<String>(); // 삭제할 Unit 디렉터리
		      
		      protected int processing() {
		    	  int result = 0;
		    	  
		    	  if (mContext != null) { 
		    		  // 학습완료된 데이터 조회
		    		  mFinishedUnitPathList = DatabaseUtil.getInstance(mContext).selectStudyFinishedUnitPath();

		    		  deleteFinishedContentPath(ServiceCommon.STUDY_CONTENT_PATH);
		    	  }
		    	  
		    	  return result;
		      }
		      
		      protected void onResult(int result) {
		    	  if (mContext != null) {
		    		  ((Activity)mContext).runOnUiThread(new Runnable() {
		    			  public void run() {
		    				  setStudyDataCapacity();	// 컨텐츠 용량 설정
		    				  showProgressDialog(false);
		    			  }
		    		  });
		    	  }
		      }
		      
		      // Recursive walk over subdirectories only. After the content root is removed from
		      // the path, a directory whose remainder splits on "/" into exactly three parts is
		      // treated as a unit folder and compared by full path with the finished list; any
		      // other directory is searched further. Files are removed only through
		      // deleteDirectory.
		      public void deleteFinishedContentPath(String parentPath) {
		    	  File parentFile = new File(parentPath);
		    	  final String STUDY_CONTENT_PATH = ServiceCommon.STUDY_CONTENT_PATH;
		    	  
		    	  if (parentFile.exists()) {
		    		  File[] listFiles = parentFile.listFiles();
		    		  if (listFiles != null) {
		    			  for (File file : listFiles) {
		    				  if (file.isDirectory()) { 
		    					  String replaceStr = file.getPath().replace(STUDY_CONTENT_PATH, "");
		    					  String[] splitPath = replaceStr.split("[/]");
		    					  
		    					  if (splitPath.length == 3) {	// splitPath.length == 3 인 경우 unit 폴더 확인 가능
		    						  for (int i = 0; i < mFinishedUnitPathList.size(); i++) {
		    							  // 디렉터리 이름 비교
		    							  if (file.getPath().equals(mFinishedUnitPathList.get(i))) {
		    								  deleteDirectory(file);	// 모든  Unit 하위 파일 삭제
		    								  break;
		    							  } 
		    						  }	
		    					  } else {
		    						  deleteFinishedContentPath(file.getPath());
		    					  }
		    				  }
		    			  }   			  
		    		  }  
		    	  }
		      }
		      
		      // Removes the unit folder with all its contents, then its parent if that is now
		      // empty, and the grandparent only when the parent was removed. Parent paths are cut
		      // at the last "/".
		      private void deleteDirectory(File filePath) {		    	  
		    	  String path = filePath.getPath();
		    	  String parentPath = path.substring(0, path.lastIndexOf("/"));
		    	  String parentParentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));
		    	  
		    	  // Unit, CASE_ 파일 및 폴더 삭제
		    	  CommonUtil.deleteDirectory(filePath);
		    	  
		    	  if (deleteDirectory(parentPath)) {
		    		  deleteDirectory(parentParentPath);
		    	  }
		      }
		      
		      // Deletes a directory only when it exists and is empty. It returns false otherwise
		      // or when the delete fails.
		      public boolean deleteDirectory(String filePath) {
		    	  File file = new File(filePath); 
		    	  if (!file.exists()) { 
		    		  return false; 
		    	  }
		    	  
		    	  if (file.listFiles().length != 0) {
		    		  return false;
		    	  }
		    	  
		    	  return file.delete();
		      }
		 }.start(); 
	}
	
	// 전송 되지 않은 DB 레코드가 있는지 체크
	private boolean isRemainUploadStudyResultData() {
		// Reports pending data when the database has unsynced study rows or the recording upload
		// folder holds any file; a missing folder counts as nothing pending. mDatabaseUtil is
		// fetched here because onCreate calls this before assigning that field.
		boolean isUpload = false;
		mDatabaseUtil = DatabaseUtil.getInstance(this);
		isUpload = mDatabaseUtil.isRemindUploadSyncStudydata();
		if (isUpload) {
			return true;
		}
		
		// 업로드 되지 않은 음성 파일이 있는지 확인
		File file = new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH);
		if (!file.exists()) {
			return false;
		}
		
		int fileCount = file.listFiles().length;
		
		return ((0 != fileCount) ? true : false);
	}

	// 학습결과 수동 업로드 요청
	private void uploadStudyResultData() {
		if (CommonUtil.isAvailableNetwork(mContext)) {
			
				// Marks the chain as a manual upload so that success ends with the uploaded
				// message, then starts it with message 240. Offline, the connect error is shown
				// unless a box is already open.
				isUploadStudyResultData = true;
				mSyncHandler.sendEmptyMessage(240);
				
				showProgressDialog(true, R.string.string_common_study_data_uploading);	
		}
		else {
			if (isShowingMsgBox()) {
				return;
			}
			
			mMsgBox = new MessageBox(this, 0, R.string.string_msg_can_not_connect);
			mMsgBox.setConfirmText(R.string.string_common_confirm);
			mMsgBox.setOnDialogDismissListener(this);
			mMsgBox.show();
		}		
	}
	
	private void setDataUploadState() {
		// The visible panel follows isRemainUploadStudyResultData; this runs at creation and after
		// each successful sync.
		if (isRemainUploadStudyResultData() == true) {
			mLayoutUploadExistFile.setVisibility(View.VISIBLE);
			mLayoutUploadCompleted.setVisibility(View.GONE);
		} else {
			mLayoutUploadExistFile.setVisibility(View.GONE);
			mLayoutUploadCompleted.setVisibility(View.VISIBLE);
		}
	}
	
	private void onPrefsScreen(String action) {
		// The extras ask the system settings screen for a button bar with an empty next label and
		// a close-labelled back button.
		Intent intent = new Intent(action);
		intent.putExtra("extra_prefs_show_button_bar", true);
		intent.putExtra("extra_prefs_set_next_text", "");
		intent.putExtra("extra_prefs_set_back_text", getString(R.string.string_common_close));

		startActivity(intent);
	}
	
	private void versionCheck(JSONObject object) {
		try {
		// Compares this package's versionName with app_version from the first out1 record using
		// CommonUtil.getVersionValue. Only a strictly newer server version offers the update
		// dialog, whose confirm runs DIALOG_ID_UPDATE. Any exception, including a missing field,
		// shows the version check error.
		String local = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		String server = object.getJSONArray("out1").getJSONObject(0).getString("app_version");
				
		Log.e(LOG_TAG, "version : " + server);
        if (CommonUtil.getVersionValue(local) < CommonUtil.getVersionValue(server)) {
            // 업데이트 요청 메시지 박스
        	mMsgBox = new MessageBox(this, 0, R.string.string_msg_not_newest_version);
			mMsgBox.setConfirmText(R.string.string_msg_update);
			mMsgBox.setCancelText(R.string.string_common_cancel);
			mMsgBox.setId(DIALOG_ID_UPDATE);
			
		} 
		else {
			mMsgBox = new MessageBox(this, 0, R.string.string_msg_newest_version);
			mMsgBox.setConfirmText(R.string.string_common_confirm);
		}
		mMsgBox.setOnDialogDismissListener(SettingsActivity.this);
		mMsgBox.show();
		
		} catch (Exception e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
			showErrorMessageBox(REQUEST_ID_VERSION);
		}
	}
	
	private void requestServerTimeSync(int reqId) {
		(new HttpJSONRequest(mContext)).requestServerTimeSync(mResponseHandler, reqId);
	}
	
	private void initStudyData() {
		// Removes files under the contents folder and several fixed folders on shared storage. It
		// is called only from the DIALOG_ID_INIT_STUDY_DATA confirm, before the device-specific
		// reset.
		CommonUtil.deleteFileOnly(new File(ServiceCommon.CONTENTS_PATH));
		
		CommonUtil.deleteFileOnly(new File(ServiceCommon.STORAGE_PATH + "/yoonsbackup/"));
		CommonUtil.deleteFileOnly(new File(ServiceCommon.STORAGE_PATH + "/Download/"));
		CommonUtil.deleteFileOnly(new File(ServiceCommon.STORAGE_PATH + "/FSBEFLY/"));
		CommonUtil.deleteFileOnly(new File(ServiceCommon.STORAGE_PATH + "/Android/data/"));
		CommonUtil.deleteFileOnly(new File(ServiceCommon.STORAGE_PATH + "/LauncherToApp/"));
	}
	
	/**
	 * Opens a brightness dialog with a 0–255 slider that starts at the current system brightness.
	 * The level is written to system settings when a drag ends. The positive button, labelled
	 * cancel, restores and writes back the value read on opening; the negative button, labelled
	 * OK, keeps the new value. If the read fails, the slider starts at whatever mBrightnessValue
	 * last held.
	 */
	public void setBrightness() {
		View layout = View.inflate(mContext, R.layout.layout_system_volume, null);
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		mBrightnessBar = (SeekBar) layout.findViewById(R.id.seekBar1);
		mBrightnessBar.setMax(255);
		
		try {
			mBrightnessValue = Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}
		
		mBrightnessBar.setProgress((int) mBrightnessValue);
		
		mBrightnessBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			int progress = 0;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				this.progress = progress;
			}
		});

		builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(true);
		builder.setTitle("밝기");
		builder.setView(layout);
		builder.setIcon(R.drawable.ico_brightness);
		builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBrightnessBar.setProgress((int) mBrightnessValue);
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) mBrightnessValue);
			}
		});

		builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog = builder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Launches the package when it is installed. Otherwise, with network, a store URL opens the
	 * store page for the package, and any other URL downloads the APK in the background behind a
	 * loading dialog. Without network, the download network error is shown.
	 */
	private void launchApp(String app_package,String app_url) {

		if(CommonUtil.checkInstalledPackage(mContext, app_package )) {
			startApp(app_package);
		}
		else if(CommonUtil.isAvailableNetwork(SettingsActivity.this, false)) {
			if(app_url.contains("market://")) {
				Uri app_uri = Uri.parse("market://details?id="+app_package);
				startActivity(new Intent(Intent.ACTION_VIEW,app_uri));
			}
			else {
				showLoading();
				appUpdate(app_package, app_url);
			}
		} else {
			showErrorMessageBox(REQUEST_ID_DEVICE_INFO);
		}
		
	}
	
	/**
	 * Rebuilds the launch intent as a MAIN/LAUNCHER intent for the same component, started in a
	 * new task that resets an existing one if needed. The installed check is repeated, so a
	 * package removed in the meantime gets a toast instead.
	 */
	private void startApp(String app_package) {				
		
		if(CommonUtil.checkInstalledPackage(mContext, app_package)) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(app_package);
			String className =intent.getComponent().getClassName();
			String package_name = intent.getComponent().getPackageName();
			
			Intent mainActivity = new Intent(Intent.ACTION_MAIN);
			mainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
			mainActivity.setComponent(new ComponentName(package_name, className));
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			startActivity(mainActivity);
		}
		else {
			Toast.makeText(SettingsActivity.this, "앱이"+getString(R.string.string_app_not_installed), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void showLoading() {
		mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_downloding);
	}
	
	private void hideLoading() {
		if( mProgressDialog != null && mProgressDialog.isShowing() ) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	private void appUpdate(final String app_package,final String app_url) {
		// Downloads the APK on a worker thread into UPDATE_PATH as package + "_setting.apk", after
		// deleting earlier files there whose names contain "_family.apk". On HTTP 200 the body is
		// copied in 1024-byte chunks and 9999 is posted to mDownloadHandler; other status codes
		// and any exception post 9998. Streams and the connection are closed in finally.
		new Thread("appUpdate") {
		     public void run() {

		    	InputStream inputStream = null;
		    	FileOutputStream fileOutputStream = null;
		    	HttpURLConnection urlConn = null;
		    	
		    	try {
					URL url = new URL(app_url);
					urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setDoOutput(false);
					urlConn.connect();
					
					File path = new File(UPDATE_PATH);
					if (!path.exists()) {
						path.mkdirs();
					}
					
					// 기존 받은 파일 제거
					String updateFileName[] = path.list();
					for (int i = 0; i < updateFileName.length; i++) {
						Log.i("", "updateFileName " + i + " => " + updateFileName[i]);

						if (updateFileName[i].contains("_family.apk")) {
							File file = new File(path, updateFileName[i]);
							file.delete();
						}
					}
					
					File updateApk = new File(path, app_package + UPDATE_FILE_POSTFIX);
					mUpdateFullPath = UPDATE_PATH + app_package + UPDATE_FILE_POSTFIX;
					
					int responseCode = urlConn.getResponseCode();
					Log.e(LOG_TAG, "appUpdateThread responseCode => " + responseCode);
					if (HttpURLConnection.HTTP_OK == responseCode) {
						fileOutputStream = new FileOutputStream(updateApk);
						inputStream = urlConn.getInputStream();
						byte[] buffer = new byte[1024];
						int readLength = 0;

						while ((readLength = inputStream.read(buffer)) != -1) {
							fileOutputStream.write(buffer, 0, readLength);
						}
						
						mDownloadHandler.sendEmptyMessage(9999);
						
					}
					else {
						mDownloadHandler.sendEmptyMessage(9998);
						inputStream = null;
					}
				} catch (Exception e) {
					CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
					Log.e(LOG_TAG, "appUpdate Exception !");
					e.printStackTrace();
					mDownloadHandler.sendEmptyMessage(9998);
				} finally {
					try {
						if( fileOutputStream != null ) {
							fileOutputStream.close();
						}
						
						if( inputStream != null ) {
							inputStream.close();
						}
					} catch (IOException e) {
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
					}
					
					if( urlConn != null ) {
						urlConn.disconnect();
					}
				}
		      } 
		 }.start(); 
	}
	/**
	 * 9999 hides the loading dialog and installs the file at mUpdateFullPath; 9998 only hides the
	 * dialog.
	 */
	private Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e(LOG_TAG, "handleMessage what : " + msg.what);
			switch (msg.what) {
				case 9998:
					hideLoading();
					break;
				case 9999:
					hideLoading();
					CommonUtil.installApk(mContext, mUpdateFullPath);
					break;			
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	
	
	/**
	 * Sets the remote-support entry to launch or download depending on whether either of its
	 * packages is installed. It then fills one row per companion app for indexes 0 to 3, showing
	 * the app's name and a launch or download label and attaching the click listener. Entries past
	 * index 3 have no row and are skipped.
	 */
	private void checkInstallApp() {
		EtcData instance = EtcData.getInstance();
		
		String MSG_LANUCH = getString(R.string.string_app_launch);
		String MSG_DOWNLOAD = getString(R.string.string_app_dwonload);
		
		if(CommonUtil.checkInstalledPackage(mContext, "com.rsupport.rs.activity.rsupport")||CommonUtil.checkInstalledPackage(mContext, "com.rsupport.rs.activity.rsupport.sec")) {
			mRemoteInstall.setText(MSG_LANUCH);
		}else {
			mRemoteInstall.setText(MSG_DOWNLOAD);
		}
		
		for(int i = 0 ; i < instance.mFamilyApp.size() ; i++) {
			EtcData.FamilyApp app = instance.mFamilyApp.get(i);
			String app_name = app.mAppName;
			String app_package = app.mPackageName;
						
			switch(i) {
				case 0:
					mFamilyLayout_0.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.setting_family_app_name_0)).setText(app_name);
					if(CommonUtil.checkInstalledPackage(mContext, app_package)) {
						((TextView)findViewById(R.id.setting_family_app_install_0)).setText(MSG_LANUCH);
					} else {
						((TextView)findViewById(R.id.setting_family_app_install_0)).setText(MSG_DOWNLOAD);
					}
					findViewById(R.id.setting_family_app_install_0).setOnClickListener(this);
					break;
				case 1:
					mFamilyLayout_1.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.setting_family_app_name_1)).setText(app_name);
					if(CommonUtil.checkInstalledPackage(mContext, app_package)) {
						((TextView)findViewById(R.id.setting_family_app_install_1)).setText(MSG_LANUCH);
					} else {
						((TextView)findViewById(R.id.setting_family_app_install_1)).setText(MSG_DOWNLOAD);
					}
					findViewById(R.id.setting_family_app_install_1).setOnClickListener(this);
					break;
				case 2:
					mFamilyLayout_2.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.setting_family_app_name_2)).setText(app_name);
					if(CommonUtil.checkInstalledPackage(mContext, app_package)) {
						((TextView)findViewById(R.id.setting_family_app_install_2)).setText(MSG_LANUCH);
					} else {
						((TextView)findViewById(R.id.setting_family_app_install_2)).setText(MSG_DOWNLOAD);
					}
					findViewById(R.id.setting_family_app_install_2).setOnClickListener(this);
					break;
				case 3:
					mFamilyLayout_3.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.setting_family_app_name_3)).setText(app_name);
					if(CommonUtil.checkInstalledPackage(mContext, app_package)) {
						((TextView)findViewById(R.id.setting_family_app_install_3)).setText(MSG_LANUCH);
					} else {
						((TextView)findViewById(R.id.setting_family_app_install_3)).setText(MSG_DOWNLOAD);
					}
					findViewById(R.id.setting_family_app_install_3).setOnClickListener(this);
					break;
			}
			
		}
	}
	
	/**
	 * Sends the agreement choice as "1" or "0", along with the serial number, OS release and model
	 * read from system properties and the customer number from StudyData. The reply is checked
	 * under REQUEST_ID_DEVICE_INFO.
	 */
	private void requestDeviceInfo(boolean isAgree) {
		StudyData data = StudyData.getInstance();
		String serialNo = CommonUtil.getDeviceInfo("ro.serialno");
		String myVersion = CommonUtil.getDeviceInfo("ro.build.version.release");
		String model = CommonUtil.getDeviceInfo("ro.product.model");
		String agree = "0";
		if (isAgree) {
			agree = "1";
		}
		
		String customerno = String.valueOf(data.mCustomerNo);
		
		(new HttpJSONRequest(mContext)).requestCurrentDeviceInfo(mResponseHandler, serialNo, customerno, myVersion, model, agree, REQUEST_ID_DEVICE_INFO);
	}
}
