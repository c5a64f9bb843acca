/*
 * Runs the student login screen and its request chain: a typed ID and password, a tap on a saved
 * account, one saved account, an account number passed in the intent, or launcher mode each lead
 * to login(), which asks CommonUtil to check the network and answers through mNetworkCheckHandler.
 * That handler sends the login request, and each server reply comes back to mHandler keyed by a
 * request id in arg1. A successful reply leads in turn to device registration, the family app
 * list, an optional use-agreement dialog and device info, and then the next activity opens. The
 * steps share fields holding the selected account index, the ID and password, and the customer
 * number. Error codes come back through MessageBox ids into onDialogDismiss, which may retry,
 * delete saved accounts or sign out.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.EtcData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.service.DownloadService;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.EncryptUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login activity; it is its own click listener and its own dialog-dismiss listener, so tab, button
 * and account taps all arrive in onClick, and every numbered MessageBox returns here through
 * onDialogDismiss.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, BaseDialog.OnDialogDismissListener {
	private static final String TAG = "[LoginActivity]";

	/**
	 * The request ids below are passed to HttpJSONRequest and come back as msg.arg1, which is how
	 * mHandler tells the replies apart.
	 */
	private static final int REQUEST_ID_LOGIN = 100; //로그인 요청
	private static final int REQUEST_ID_REGI = 101; //단말 등록
	private static final int REQUEST_ID_DEREGI = 102; //단말 등록 해지
	private static final int REQUEST_ID_APP_LIST = 103; //가족앱 정보
	private static final int REQUEST_ID_DEVICE_INFO = 104; //현행 단말 상태 등록
	/**
	 * Use-agreement dialog id; it is well clear of the error codes that showErrorMessageBox also
	 * uses as dialog ids.
	 */
	private static final int DIALOG_ID_USE_AGREE = 1000; //이용 동의 팝업

	private TextView mBaseLoginButton = null; //기본로그인 탭
	private TextView mEasyLoginButton = null; //간편로그인 탭
	private LinearLayout mBaseLoginLayout = null; //기본로그인 레이아웃
	private LinearLayout mEasyLoginLayout = null; //간편로그인 레이아웃
	private LinearLayout mBaseLoginGuideLayout = null; //기본로그인 가이드 레이아웃
	private LinearLayout mEasyLoginGuideLayout = null; //간편로그인 가이드 레이아웃
	private LinearLayout mEasyLoginLayout1 = null; //간편로그인 사이즈 1일때
	private LinearLayout mEasyLoginLayout2 = null; //간편 사이즈 2일때
	private EditText mIdEditText = null; //ID  에디트박스
	private EditText mPasswordEditText = null; //비밀번호 에디트박스
	private ImageView mSetting = null; //톱니모양 아이콘
	private ImageView mIdCancel = null; //ID 취소x 버튼
	private ImageView mPasswordCancel = null; //비밀번호 취소x 버튼
	private TextView mLoginButton = null; //로그인 버튼

	private DatabaseUtil mDatabaseUtil = null; //로그인 정보를 디비에 업데이트
	private ArrayList<DatabaseData.LoginCustomer> mCustomerList = null; //저장된 기본학생 아이디 정보
	private String mId = ""; //로그인 ID
	private String mPassword = ""; //로그인 비밀번호
	private int mCustomerNo = 0; //핵심 - 고객번호
	private String mCustomerName = ""; //핵심 - 고객명
	private String mUdid = ""; //udid 정보
	/**
	 * Read later by setLoginIdPassword, the REGI branch (insert or update), and the offline
	 * fallbacks, which only go ahead for a saved account index.
	 */
	private int mSelectCustomer = 0; //선택된 고객정보 인덱스 (-1: 입력한 아이디로 로그인)
	private int mLuncherSelectCustomer = 0;
	private LoadingDialog mProgressDialog = null; //로그인 프로그래스바
	/**
	 * Starts true and is cleared only after a typed login is sent; the LOGIN reply reads it to
	 * decide whether a -6 result still counts as success.
	 */
	private boolean mIsAutoLogin = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Inflates the layout and binds the views, then loads the saved accounts, all before
		// super.onCreate runs.
		setContentView(R.layout.new_login);
		
		/** 최초 로그인 화면에서 키패드 숨김 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		/** 학습상태 false */
		Preferences.setStudying(this, false);

		initLayout();

		mDatabaseUtil = DatabaseUtil.getInstance(this);

		/** DB에 저장된 로그인 계정 목록을 가져온다. */
		mCustomerList = mDatabaseUtil.selectLoginCustomer();
		
		// Launcher mode on a Q7 device swaps in the intro layout and logs in as the account saved
		// in Preferences. Any other case builds the tabs from the saved account count.
		super.onCreate(savedInstanceState);

		if(CommonUtil.isQ7Device() && ServiceCommon.IS_LAUNCHER) {
			setContentView(R.layout.intro);
			launcherLogin();
		} else {
			setLoginData(true);
		}

		keepScreen(false);

		//화면전환 애니메이션 없음
		overridePendingTransition(0, 0);

		FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_LoginActivity));
	}

	@Override
	protected void onResume() {
		// Turns the experience-mode flag off on every resume, so coming back to this screen always
		// leaves experience mode.
		super.onResume();

		/** 체험 모드 종료 */
		ServiceCommon.IS_EXP = false;
	}

	@Override
	protected void setLogOutReceiver() {
		// Replaces the base receiver with one that finishes this activity only when the broadcast
		// carries finishall=true; a logout broadcast without the extra leaves the login screen
		// open.
		mFinishEventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equalsIgnoreCase("ACTIVITY_LOG_OUT_EVENT_STANDARD")) {
					boolean finishall = intent.getBooleanExtra("finishall", false);
					if(finishall)
						finish();
				}
			}
		};
		
		// From Android 14 on, a receiver registered at runtime must state whether it is exported,
		// so this branch passes RECEIVER_EXPORTED.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
			registerReceiver(mFinishEventReceiver, new IntentFilter("ACTIVITY_LOG_OUT_EVENT_STANDARD"),Context.RECEIVER_EXPORTED);

		}else{
			registerReceiver(mFinishEventReceiver, new IntentFilter("ACTIVITY_LOG_OUT_EVENT_STANDARD"));
		}
		
	}
	
	/**
	 * Builds the screen from the number of saved accounts. With 0, only the base tab is usable and
	 * guide b_01 plays. With 1, that account logs in at once. With 2 or more, the account whose
	 * number matches the "loginid" intent extra logs in; if the extra is missing, guide b_04 plays
	 * instead. The tab underline and fonts then follow whether the easy tab is enabled, and this
	 * method only ever disables it.
	 */
	public void setLoginData(boolean showGuide) {
		/** DB에 저장된 로그인 정보의 개수에 따라 화면을 셋팅한다. */
		int loginCount = mCustomerList.size();		
		
		/** 저장된 기본학생 아이디가 없는 경우 : 간편로그인 비활성화, 기본학생 로그인 활성화 */
		if(loginCount == 0) {
			setLoginType(true, 0);
			mEasyLoginButton.setEnabled(false);
			if(showGuide) {
				guidePlay(R.raw.b_01);
			}
				
			}
		/** 	저장된 기본학생 아이디가 1개인 경우 -> 자동로그인 처리 : 기본학생이 명확한 경우이니 자동 로그인 진행한다.*/
		else if(loginCount == 1) {
			// A single saved account is unambiguous, so index 0 is selected and login starts
			// without any tap.
			setLoginType(false, loginCount);
			setEasyLoginData();

			mSelectCustomer = 0;

			setLoginIdPassword();

			login();
			}
		/** 기본로그인 2명 이상일때 */
		else {
			setLoginType(false, loginCount);
			setEasyLoginData();
			
			/** 인텐트로 전달된 고객번호가 있으면 해당 계정으로 로그인한다. */
			int newCustomerNo = getIntent().getIntExtra("loginid", 0);
			// An extra of 0 means none was sent; a number that is not in the list leaves the
			// screen waiting for a tap.
			if (newCustomerNo != 0) {
				for (int i = 0; i < mCustomerList.size(); i++) {
					DatabaseData.LoginCustomer customerInfo = mCustomerList.get(i);
					if (customerInfo.mCustomerNo == newCustomerNo) {
						mSelectCustomer = i;
						setLoginIdPassword();
						login();
						break;
					}
				}
			} else {
				if(showGuide)
					guidePlay(R.raw.b_04);

			}
		}

		/** 간편 로그인 사용 가능 여부에 따라 탭 표시를 변경한다. */
		if(mEasyLoginButton.isEnabled()) {
			((ImageView)findViewById(R.id.normal_tab_bar)).setBackground(null);
			((ImageView)findViewById(R.id.easy_tab_bar)).setBackground(getResources().getDrawable(R.drawable.img_login_tab_line));

			((TextView)findViewById(R.id.base_login_tab)).setTypeface(mTypeface2, Typeface.NORMAL);
			((TextView)findViewById(R.id.easy_login_tab)).setTypeface(mTypeface, Typeface.NORMAL);
		} else {
			((ImageView)findViewById(R.id.normal_tab_bar)).setBackground(getResources().getDrawable(R.drawable.img_login_tab_line));
			((ImageView)findViewById(R.id.easy_tab_bar)).setBackground(null);

			((TextView)findViewById(R.id.base_login_tab)).setTypeface(mTypeface, Typeface.NORMAL);
			((TextView)findViewById(R.id.easy_login_tab)).setTypeface(mTypeface2, Typeface.NORMAL);
		}
	}

	/**
	 *목적 : 저장된 기본학생 아이디 정보에서 고객번호와 일치하는 항목을 검색하기 위함
	 * @param customerNo 찾을 고객번호
	 * @return 일치하는 인덱스, 없으면 -1
	 */
	public int getSelectedCustomerIndex(int customerNo) {
		// Returns the index of the first account whose number matches, or -1. For example, numbers
		// [501, 733] and 733 give 1.
		int index = -1;
		for (int i = 0; i < mCustomerList.size(); i++) {
			if(mCustomerList.get(i).mCustomerNo == customerNo) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Looks up the last customer number from Preferences; a -1 index or one past the end shows a
	 * toast and sends the logout event instead of logging in.
	 */
	public void launcherLogin() {
		setContentView(R.layout.intro);
		int loginedCustomerNo = Preferences.getCustomerNo(mContext);
		mSelectCustomer = getSelectedCustomerIndex(loginedCustomerNo);

		if((mCustomerList.size() > mSelectCustomer) && mSelectCustomer >= 0) {
			setLoginIdPassword();
			login();
		} else {
			Toast.makeText(this, "잘못된 로그인 정보입니다.", Toast.LENGTH_SHORT).show();
			sendLogOutEvent2();
		}


	}

	/**
	 * Raises the music stream to 66% of its maximum, using integer division, but never lowers it.
	 * For example, max 15 gives 15*66/100 = 9, so a volume of 5 becomes 9 and a volume of 12
	 * stays.
	 */
	private void setVolume() {
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int value = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int setValue = max*66/100;
		if(value < setValue) am.setStreamVolume(AudioManager.STREAM_MUSIC, setValue, 0);
	}
	
	/**
	 * Binds the views, wires the click and text listeners, and links the experience login button,
	 * which opens ExperienceLoginActivity only when the network is up.
	 */
	private void initLayout(){
		setTitlebarText(getString(R.string.string_common_login));

		showTitlebarSettingMenu(this);
		
		mBaseLoginButton = (TextView) findViewById(R.id.base_login_tab);
		mEasyLoginButton = (TextView) findViewById(R.id.easy_login_tab);
		
		mBaseLoginLayout = (LinearLayout) findViewById(R.id.base_login_layout);
		mEasyLoginLayout = (LinearLayout) findViewById(R.id.easy_login_layout);
		
		mBaseLoginGuideLayout = (LinearLayout) findViewById(R.id.base_login_guide_layout);
		mEasyLoginGuideLayout = (LinearLayout) findViewById(R.id.easy_login_guide_layout);
		
		mLoginButton = (TextView) findViewById(R.id.login_btn);
		
		mIdEditText = (EditText) findViewById(R.id.id_edittext);
		// When either field gets focus, its parent row is marked selected and the other row is
		// cleared, so only one row is highlighted at a time.
		mIdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					((LinearLayout)mPasswordEditText.getParent()).setSelected(false);
					((LinearLayout)mIdEditText.getParent()).setSelected(true);
					((LinearLayout)mIdEditText.getParent()).requestFocus();
				}
			}
		});
		
		mPasswordEditText = (EditText) findViewById(R.id.password_edittext);
		mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					((LinearLayout)mPasswordEditText.getParent()).setSelected(true);
					((LinearLayout)mIdEditText.getParent()).setSelected(false);
					((LinearLayout)mPasswordEditText.getParent()).requestFocus();
				}
			}
		});
		
		mIdCancel = (ImageView) findViewById(R.id.id_cancel_imageview);
		mPasswordCancel = (ImageView) findViewById(R.id.password_cancel_imageview);
		
		mEasyLoginLayout1 = (LinearLayout) findViewById(R.id.easy_login_layout1);
		mEasyLoginLayout2 = (LinearLayout) findViewById(R.id.easy_login_layout2);
		
		mBaseLoginButton.setOnClickListener(this);
		mEasyLoginButton.setOnClickListener(this);
		
		mIdEditText.addTextChangedListener(mTextWatcher);
		mPasswordEditText.addTextChangedListener(mTextWatcher);
		
		mIdCancel.setOnClickListener(this);
		mPasswordCancel.setOnClickListener(this);
		
		mLoginButton.setOnClickListener(this);
		
		mSetting = (ImageView) findViewById(R.id.titlebar_btn_setting_new);
		mSetting.setOnClickListener(this);
		
		findViewById(R.id.login_exp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				/** 네트워크 사용이 가능하면 체험회원 로그인 화면으로 이동 */
				if(CommonUtil.isAvailableNetwork(mContext, false)) {
					Intent intent = new Intent(LoginActivity.this, ExperienceLoginActivity.class);
					startActivity(intent);
					finish();
				} else {
					showNetworkErrorPopup();
				}
			}
		});
	}
	
	/**
	 *목적 : 기본 로그인, 간편 로그인 탭에 따라 화면 상태를 변경하기 위함
	 * @param isBase 기본 로그인 여부
	 * @param easyLoginCount 간편 로그인 계정 수
	 */
	private void setLoginType(boolean isBase, int easyLoginCount) {
		// On the easy tab, a count outside 0..2 is logged and the method returns before any view
		// changes. Three saved accounts therefore leave the tabs as they were.
		if(!isBase && (0 > easyLoginCount || 2 < easyLoginCount)) {
			Log.e(TAG, "easyLoginCount Error : " + easyLoginCount);
			return;
		}

		mBaseLoginButton.setSelected(isBase);
		mEasyLoginButton.setSelected(!isBase);

		mBaseLoginLayout.setVisibility(isBase ? View.VISIBLE : View.GONE);
		mEasyLoginLayout.setVisibility(!isBase ? View.VISIBLE : View.GONE);
		mBaseLoginGuideLayout.setVisibility(View.VISIBLE);

		/** 간편 로그인: 계정이 1개면 1개짜리 레이아웃, 아니면 2개짜리 레이아웃을 보여준다. */
		if(!isBase) {
			// Exactly one account shows the one-slot layout; 0 or 2 show the two-slot layout.
			mEasyLoginLayout1.setVisibility(easyLoginCount == 1 ? View.VISIBLE : View.GONE);
			mEasyLoginLayout2.setVisibility(easyLoginCount == 1 ? View.GONE : View.VISIBLE);
		}
		
		// The base tab stays tappable on the base tab itself or with one saved account, but is
		// disabled when two accounts fill the easy tab.
		if(isBase || easyLoginCount == 1) {
			mBaseLoginButton.setEnabled(true);
		} else {
			mBaseLoginButton.setEnabled(false);
		}
		
	}

	
	/**
	 * Fills the easy-login slots from the first one or two saved accounts and hides the experience
	 * login button. With two or more accounts, only indexes 0 and 1 are shown.
	 */
	public void setEasyLoginData() {
		findViewById(R.id.login_exp).setVisibility(View.GONE);
		if(mCustomerList.size() == 1) {
			LinearLayout layout = (LinearLayout) mEasyLoginLayout1.findViewById(R.id.member_layout1);
			setEasyLoginText(mCustomerList.get(0), layout);
			layout.setOnClickListener(this);
		} else {
			LinearLayout layout = (LinearLayout) mEasyLoginLayout2.findViewById(R.id.member_layout2_1);
			setEasyLoginText(mCustomerList.get(0), layout);
			layout.setOnClickListener(this);
			Button v = (Button)layout.findViewById(R.id.easy_login_btn);
			// The inner buttons get fixed ids 1616324786 and 1616324787. If the layout is rebuilt,
			// the button already carries the new id, so the lookup falls back to it; onClick turns
			// those ids back into indexes 0 and 1.
			if(v == null) v = (Button)layout.findViewById(1616324786);
			v.setId(1616324786);
			v.setOnClickListener(this);
			
			layout = (LinearLayout) mEasyLoginLayout2.findViewById(R.id.member_layout2_2);
			setEasyLoginText(mCustomerList.get(1), layout);
			layout.setOnClickListener(this);
			v = (Button)layout.findViewById(R.id.easy_login_btn);
			if(v == null) v = (Button)layout.findViewById(1616324787);
			v.setId(1616324787);
			v.setOnClickListener(this);
		}
	}
	
	/**
	 * Shows name, "(id)" and the last login time. The converted time string must be at least 17
	 * characters long: characters 0-9 hold the date, 10-11 the am/pm part and 12-16 the time. A
	 * null or empty value clears all three fields.
	 */
	public void setEasyLoginText(DatabaseData.LoginCustomer customer, LinearLayout layout) {
		String name = customer.mCustomerName;
		String id = customer.mUserId;
		String lastLogin = customer.mLastLogin;

		if(lastLogin == null || lastLogin.length() == 0) lastLogin = "";
		else lastLogin = CommonUtil.dbDateToEasyLoginDate(lastLogin);
		
		((TextView)layout.findViewById(R.id.member_name)).setText(name);
		((TextView)layout.findViewById(R.id.member_code)).setText("(" + id + ")");
		
		if(lastLogin.length() == 0)
		{
			((TextView)layout.findViewById(R.id.login_date)).setText("");
			((TextView)layout.findViewById(R.id.login_ampm)).setText("");
			((TextView)layout.findViewById(R.id.login_time)).setText("");
			return;
		}
		
		((TextView)layout.findViewById(R.id.login_date)).setText(lastLogin.substring(0, 10));
		((TextView)layout.findViewById(R.id.login_ampm)).setText(lastLogin.substring(10, 12));
		((TextView)layout.findViewById(R.id.login_time)).setText(lastLogin.substring(12, 17));
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The fixed button ids map straight to an index: 1616324787 - 1616324786 = 1 selects the
		// second saved account.
		if(id == 1616324786 || id == 1616324787) {
			mSelectCustomer = id - 1616324786;
			setLoginIdPassword();
			login();
			
			return;
		}
		
		switch(v.getId()) {
			case R.id.base_login_tab:
				setLoginType(true, 0);
				break;
				
			case R.id.easy_login_tab:
				setLoginType(false, mCustomerList.size());
				break;
				
			//기본로그인 ID x버튼
			case R.id.id_cancel_imageview:
				mIdEditText.setText("");
				break;
				
			case R.id.titlebar_btn_setting_new:
				startActivity(new Intent(this, NewSettingActivity.class).putExtra("IsLoginSetting", true));
				break;
			case R.id.member_layout1:
				mSelectCustomer = 0;
				setLoginIdPassword();
				login();
				break;
			//기본로그인 비밀번호 x버튼
			case R.id.password_cancel_imageview:
				mPasswordEditText.setText("");
				break;

			case R.id.login_btn: {
				// A typed login is allowed only when fewer than two accounts are saved; otherwise
				// message 990 appears. The password is SHA-256 hashed before both the check and
				// the request, and that same hash is what insertCustomer later stores.
				if(mDatabaseUtil.selectLoginCustomer().size() < 2) {
					mId = mIdEditText.getText().toString();
					mPassword = EncryptUtil.getSHA256(mPasswordEditText.getText().toString());
					boolean isValid = loginInputCheck();
					if(isValid) {
						// -1 marks a typed login, so a successful REGI inserts a new account
						// instead of updating one, and the offline fallbacks refuse to continue.
						mSelectCustomer = -1;
						login();
						mIsAutoLogin = false;
					}
				} else {
					showErrorMessageBox(990);
				}
				break;
			}
			case R.id.member_layout2_1:
				mSelectCustomer = 0;
				setLoginIdPassword();

				login();
				break;
			case R.id.member_layout2_2:
				mSelectCustomer = 1;
				setLoginIdPassword();

				login();
				break;
		}
	}

	/**
	 * Reads the serial, OS release and model from system properties and sends them with the
	 * customer number and a consent flag, "1" or "0"; the reply comes back as
	 * REQUEST_ID_DEVICE_INFO.
	 */
	private void requestDeviceInfo(boolean bUse) {
		String DeviceSerialNumber = CommonUtil.getDeviceInfo("ro.serialno");
		String OSVersion = CommonUtil.getDeviceInfo("ro.build.version.release");
		String DeviceModel = CommonUtil.getDeviceInfo("ro.product.model");
		String UseAgree = bUse ? "1" : "0";

		new HttpJSONRequest(mContext).requestCurrentDeviceInfo(mHandler, DeviceSerialNumber, String.valueOf(mCustomerNo), OSVersion, DeviceModel, UseAgree, REQUEST_ID_DEVICE_INFO);
	}

	/**
	 * The app list reply is handled in mHandler and fills EtcData.mFamilyApp.
	 */
	private void requestAppList() {
		new HttpJSONRequest(mContext).requestAppList(mHandler, mCustomerNo, REQUEST_ID_APP_LIST);
	}

	/**
	 * Ends every login path. It starts the next activity unless a progress dialog exists with
	 * mIsStop set; in experience mode that is the home screen, otherwise the book download screen,
	 * after the customer number is tagged for Crashlytics. It then starts DownloadService, saves
	 * the customer name and finishes this activity.
	 */
	private void startBookDownloadActivity() {
		if(mProgressDialog == null || (mProgressDialog != null && !mProgressDialog.mIsStop)) {
			if(ServiceCommon.IS_EXPERIENCES) {
				startActivity(new Intent(this, NewHomeActivity.class));
			} else {
				FirebaseCrashlytics.getInstance().setUserId(String.valueOf(mCustomerNo));
				FirebaseCrashlytics.getInstance().log(mCustomerNo + " | " + mCustomerName + " | " + ServiceCommon.DEVICE_ID);
				startActivity(new Intent(LoginActivity.this, BookDownloadActivity.class));
			}
		}
		/* 고객명이 없으면 선택된 계정의 고객명을 사용한다. */
		try
		{
			// A name missing from the server reply is taken from the selected saved account; an
			// index outside the list, such as -1 for a typed login, throws and is only logged.
			if (mCustomerName.length() == 0){
				mCustomerName = mCustomerList.get(mSelectCustomer).mCustomerName;
			}
		} catch (Exception e){
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}
		startService(new Intent(mContext, DownloadService.class));
		if(mCustomerName.length() != 0) {
			if(!ServiceCommon.IS_LAUNCHER)
				Toast.makeText(LoginActivity.this, mCustomerName + "님 환영합니다.", Toast.LENGTH_SHORT).show();
		}
		
		Preferences.setCustomerName(LoginActivity.this, mCustomerName);
		
		finish();
	}

	/**
	 * 로그인 정보 입력체크 ID및 PW에 입력정보가 없으면 에러메시지 표시
	 * @return 입력이 유효하면 true
	 */
	private boolean loginInputCheck() {
		// The ID is checked before the password, so only one message shows: 888 for an empty ID,
		// 889 for an empty password.
		boolean isValid = true;

		if(mId.length() == 0) {
			isValid = false;
			showErrorMessageBox(888);
		} else if(mPassword.length() == 0) {
			isValid = false;
			showErrorMessageBox(889);
		}
		
		return isValid;
	}
	
	/**
	 *목적 : 선택된 계정의 ID 및 비밀번호 값 설정 (간편로그인 또는 자동 로그인에서 ID와 PW를 설정하기 위함)
	 */
	private void setLoginIdPassword() {
		// Copies the stored ID and password hash of mSelectCustomer into mId and mPassword; an
		// out-of-range index is logged, and get then throws.
		int selectCustomer = mSelectCustomer;
		if(mCustomerList.size() <= selectCustomer) {
			Log.e(TAG, "Error Customer list");
		}
		
		DatabaseData.LoginCustomer pref = mCustomerList.get(selectCustomer);
		
		mId = pref.mUserId;
		mPassword = pref.mUserPassword;
	}
	
	/**
	 *목적 : 로그인 실행 서버에 로그인 요청
	 */
	private void login() {
		// On Q7 devices the admin pass file must allow login, or message 991 appears and no
		// request is sent.
		if(CommonUtil.isQ7Device() && !checkAuthPassHomeSBAdmin()) {
			showErrorMessageBox(991);
			return;
		}

		// In launcher mode no progress dialog is shown; the intro layout stays on screen.
		if(!ServiceCommon.IS_LAUNCHER)
			showProgressDialog(true);

		// Network state arrives asynchronously in mNetworkCheckHandler, tagged with
		// REQUEST_ID_LOGIN, which then sends the actual login request.
		CommonUtil.isAvailableNetwork(this, false, mNetworkCheckHandler, REQUEST_ID_LOGIN);
	}

	/**
	 * Creates the admin data directory through su if it is missing, then touches a pass file whose
	 * name embeds the value from getCurrentYYYYMMDDHHMMSS. Failures are only printed.
	 */
	public void makeAuthPassFile() {
		File authFile = new File("/data/data/app.sb.homesbadmin/");
		if(!authFile.exists()) {
			try {
				Runtime.getRuntime().exec("su - mkdir /data/data/app.sb.homesbadmin/").waitFor();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String authPassPath = "/data/data/app.sb.homesbadmin/pass"+ CommonUtil.getCurrentYYYYMMDDHHMMSS() + ".txt";
		try{
			Runtime.getRuntime().exec("su - touch "+authPassPath).waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Three device families always pass. For others, the file is made readable, then read line by
	 * line until one contains "AuthType", whose value after "AuthType=" decides: "A", "B" or no
	 * value pass, anything else fails. A missing file is created and counts as a pass.
	 */
	private boolean checkAuthPassHomeSBAdmin() {
		if (CommonUtil.isSMT330Device() || CommonUtil.isLGDevice() || CommonUtil.isYS25RDevice()) {
			return true;
		}

		String authPass = "/data/data/app.sb.homesbadmin/authpass.txt";

		try {
			Runtime.getRuntime().exec("su - chmod 644 /data/data/app.sb.homesbadmin/authpass.txt").waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		BufferedReader buffReader;

		try {
			buffReader = new BufferedReader(new FileReader(authPass));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			//파일이 없으면 생성
			makeAuthPassFile();

			return true;
		}

		String authType = "";
		try {
			String value;
			while ((value = buffReader.readLine()) !=null) {
				if(value.contains("AuthType")) {
					authType = value.replace("AuthType=", "");
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				buffReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.e(TAG, "authType : " + authType);

		// For example, "AuthType=C" leaves "C" and returns false, and login() then shows 991.
		return (authType.equals("A")||authType.equals("B")||authType.equals(""));

	}
	/**
	 * 서버에 단말 등록 요청
	 */
	private void requestRegi() {
		// With no network, a saved-account login goes ahead offline using that account's number; a
		// typed login shows 999.
		if(!CommonUtil.isAvailableNetwork(this, false)) {
			if(mSelectCustomer != -1 && mCustomerList.size() != 0) {
				Preferences.setCustomerNo(mContext, mCustomerList.get(mSelectCustomer).mCustomerNo);
				startBookDownloadActivity();
			} else {
				showErrorMessageBox(999);
			}

			return;
		}
		
		HttpJSONRequest req = new HttpJSONRequest(mContext);
		ArrayList<String> params = new ArrayList<String>();
		
		// The server reads these values by position: "U", customer number, device id, URL-encoded
		// push registration id, OS release, URL-encoded model, phone number, and a flag that is
		// "1" when the phone number is empty. An encoding failure adds "" or "unknown" in place,
		// so the count stays fixed.
		params.add("U");
		params.add(String.valueOf(mCustomerNo));	
		params.add(CommonUtil.getDeviceId(mContext));
		try {
			params.add(URLEncoder.encode(Preferences.getGCMRegistrationId(mContext), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			params.add("");
			e.printStackTrace();
		}

		params.add(Build.VERSION.RELEASE);

		try {
			params.add(URLEncoder.encode(Build.MODEL, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			params.add("unknown");
			e.printStackTrace();
		}

		String phoneNumber = CommonUtil.getPhoneNumber(mContext);
		params.add(phoneNumber);

		params.add(phoneNumber.isEmpty() ? "1" : "0");

		req.requestRegi(mHandler, params.toArray(new String[0]), REQUEST_ID_REGI);
	}
	
	/**
	 * Returns true only when some saved account has this number; a null or empty list gives false.
	 */
	private boolean checkCustomer(int customerNo) {
		boolean isContain = false;
		
		if(mCustomerList == null)
			return false;
		
		if(mCustomerList.size() > 0) {
			for(DatabaseData.LoginCustomer customerPref : mCustomerList) {
				if(customerPref.mCustomerNo == customerNo) {
					isContain = true;
					break;
				}
			}
		}
		return isContain;
	}
	
	
	/**
	 * Main reply router. what 200 means the request got a response and arg1 names the request; 201
	 * means it failed. The chain runs LOGIN to REGI to APP_LIST, then either the use-agreement
	 * dialog or the next activity, with DEVICE_INFO after consent. Each failure dismisses the
	 * progress dialog and shows a coded message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e(TAG, "handleMessage what : "+msg.what);
			
			JSONArray array = null;
			JSONObject object = null;
			JSONObject object2 = null;
			int result = 0;
			
			switch(msg.what) {
				case 200 : { //요청 성공
					Log.k("devlog", msg.obj.toString());
					if(msg.arg1 == REQUEST_ID_LOGIN) {
						try {
							object = (JSONObject)msg.obj;
							// out2 is the result code. 1 is success; -6 also continues, but only
							// for a typed login or in launcher mode. A saved-account auto login
							// that gets -6 falls to the failure branch, and dismissing its message
							// removes that account.
							result = object.getInt("out2");

							/** 정상 로그인, 또는 -6 결과 중 직접 입력한 로그인이나 런처 모드이면 로그인 처리를 계속한다. */
							if (result == 1 || (result == -6 && (!mIsAutoLogin || ServiceCommon.IS_LAUNCHER)))
							{
								// The first out1 entry supplies the customer number, name and
								// udid; an empty array resets them to 0 and "".
								array = object.getJSONArray("out1");
								
								if(array.length() > 0) {
									object2 = array.getJSONObject(0);
									
									mCustomerNo = object2.getInt("customer_no");
									mCustomerName = object2.getString("customer_name");
									mUdid = object2.getString("udid");
									object2.getString("device_type");
									
									/** 로그인 성공 시 복귀를 위한 전역변수 설정 */
									ServiceCommon.CUSTOMER_ID = mId;
									// The global customer fields hold the credentials that were
									// just sent, the password hash included.
									ServiceCommon.CUSTOMER_PW = mPassword;
									ServiceCommon.CUSTOMER_NO = mCustomerNo;
									ServiceCommon.CUSTOMER_NAME = mCustomerName;
								} else {
									mCustomerNo = 0;
									mCustomerName = "";
									mUdid = "";
                                    Log.e(TAG, "login result error");
								}
								
								/** 단말의 고유 ID를 가져온다. */
								ServiceCommon.DEVICE_ID = CommonUtil.getDeviceId(mContext);
								/** 단말이 등록하려는 단말이 맞는지 udid 비교 */
								if(!mUdid.equals(ServiceCommon.DEVICE_ID) && !mUdid.isEmpty()) {
									// A non-empty udid that differs from this device's id means
									// the account is bound to another device. The saved copy is
									// deleted, the screen is rebuilt without a guide, and 777
									// offers to deregister; an empty udid is accepted.
									mDatabaseUtil.deleteCustomer(mCustomerNo);
									mCustomerList = mDatabaseUtil.selectLoginCustomer();
									setLoginData(false);
									
                                    showProgressDialog(false);
                                    showErrorMessageBox(777);
                                    return;
                                }
								
								/** 로그인 성공하면 단말 등록 요청 */
								requestRegi();
							} else {
								/** 로그인 실패 시 결과 코드에 따라 저장된 계정 정보를 정리한다. */
								if (result == 0){
									// Result 0 deletes the saved copy of the returned customer, if
									// there is one, so a failed saved login does not stay in the
									// list.
									array = object.getJSONArray("out1");
									if (array.length()>0) {
										object2 = array.getJSONObject(0);
										if (checkCustomer(object2.getInt("customer_no"))) {
											mDatabaseUtil.deleteCustomer(object2.getInt("customer_no"));
										}
									}
								} else if (result == -6){
									array = object.getJSONArray("out1");
									if(array.length() > 0) {
										object2 = array.getJSONObject(0);
										// For -6, the customer number is kept so that
										// onDialogDismiss can delete that saved account after the
										// message closes.
										mCustomerNo = object2.getInt("customer_no");
									}
								}
								showProgressDialog(false);
								showErrorMessageBox(result);
							}
						} catch(JSONException e) {
							CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
							e.printStackTrace();
							showProgressDialog(false);
						}
					}
					else if(msg.arg1 == REQUEST_ID_REGI) {
						try {
							object = (JSONObject)msg.obj;
							result = object.getInt("out2");
							
							// A REGI out2 of 0 stores the account: a typed login inserts a new
							// row, a saved one is updated, and the app list is requested next. Any
							// other code shows out1 as the message text.
							if(result == 0) {
								if(mSelectCustomer == -1){
									/** 새로 로그인한 계정 정보를 db에 저장한다. */
									mDatabaseUtil.insertCustomer(mCustomerNo, mId, mPassword, mCustomerName);
									
									// The saved customer number is what launcherLogin later uses
									// to pick the account.
									Preferences.setCustomerNo(mContext, mCustomerNo);
									requestAppList();
								} else {
									/** 저장된 계정 정보를 db에서 갱신한다. */
									mDatabaseUtil.updateCustomer(mCustomerNo, mId, mPassword, mCustomerName);
									
									Preferences.setCustomerNo(mContext, mCustomerList.get(mSelectCustomer).mCustomerNo);
									requestAppList();
								}
							} else {
								showProgressDialog(false);
								String message = object.getString("out1");
								showErrorMessageBox(message);
							}
						} catch(JSONException e) {
							CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
							e.printStackTrace();
							showProgressDialog(false);
						}	
					}
					else if(msg.arg1 == REQUEST_ID_DEREGI) {
						// A successful deregistration after the 777 confirm runs the whole login
						// again.
						login();
					}
					else if(msg.arg1 == REQUEST_ID_APP_LIST) {
						try {
							object = (JSONObject)msg.obj;
							result = object.getInt("out2");
							
							if(result == 0) {
								array = object.getJSONArray("out1");
								EtcData etcData = EtcData.getInstance();
								// The family app list is cleared and rebuilt, and each entry is
								// marked installed according to whether its package is on the
								// device. A non-zero result or an empty list is only logged, and
								// the flow still goes on.
								etcData.mFamilyApp.clear();
								for(int i = 0; i < array.length(); i++) {
									object2 = array.getJSONObject(i);
									
									EtcData.FamilyApp fam = new EtcData.FamilyApp();
									fam.mAppName = object2.getString("app_name");
									fam.mPackageName = object2.getString("app_package_name");
									fam.mAppUrl = object2.getString("app_url"); 
									
									if(CommonUtil.checkInstalledPackage(mContext, fam.mPackageName)) {
										fam.mInstall = true;
									} else {
										fam.mInstall = false;
									}
									
									etcData.mFamilyApp.add(fam);
								}

								if(array.length() == 0) Log.e(TAG, "app_list result error");
							} else {
								Log.e(TAG, "app_list result error");
							}

							// The agreement dialog appears only while the preference is unset;
							// showUseAgreeDialog sets it right away, so the dialog is shown once.
							if(Preferences.getIsShowUseAgree(mContext)) {
								startBookDownloadActivity();
							} else {
								showUseAgreeDialog();
							}
						} catch(JSONException e) {
							CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
							e.printStackTrace();
						}
					}
					else if(msg.arg1 == REQUEST_ID_DEVICE_INFO) {
						try {
							object = (JSONObject)msg.obj;
							result = object.getJSONObject("result").getInt("code");
							// Any result code, 200 or not, moves on to the next screen; only a
							// JSON parse error stops the flow here.
							if(result == 200){
								startBookDownloadActivity();
							} else {
								CommonUtil.sendLog(mContext, mLogger, "device_info  result error");
								startBookDownloadActivity();
							}
						} catch(JSONException e) {
							CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
							e.printStackTrace();
						}
					}

					break;
				}
				case 201 : { //요청 실패
					showProgressDialog(false);

					// A failed device info request still moves on. For other requests, a
					// saved-account login continues offline and a typed login shows 998.
					if(msg.arg1 == REQUEST_ID_DEVICE_INFO) {
						CommonUtil.sendLog(mContext, mLogger, "device_info  result error");
						startBookDownloadActivity();
					} else if(mSelectCustomer != -1 && mCustomerList.size() != 0) {
						Preferences.setCustomerNo(mContext, mCustomerList.get(mSelectCustomer).mCustomerNo);
						startBookDownloadActivity();
					} else {
						showErrorMessageBox(998);
					}
						
					break;
				}
				default : {
					super.handleMessage(msg);
					break;
				}
			}
		}
	};

	/**
	 * Shows server-supplied text with no id and no dismiss listener, so closing it does not
	 * trigger onDialogDismiss.
	 */
	public void showErrorMessageBox(String errorMsg) {
		showProgressDialog(false);

		if (mSelectCustomer == -1 || mCustomerList.size() == 0) {
			mMsgBox = new MessageBox(this, 0, errorMsg);
			mMsgBox.setConfirmText(R.string.string_common_confirm);
			mMsgBox.show();
		}
		else {
			mMsgBox = new MessageBox(this, 0, errorMsg);
			mMsgBox.setConfirmText(R.string.string_common_confirm);
			mMsgBox.show();
		}
	}
	/**
	 * Maps a code to a message and shows it with the code as the dialog id, so onDialogDismiss can
	 * act on it. Codes 0 and -1 share the mismatch message and guide b_02; 222 adds a one-week
	 * checkbox; 777 also gets a cancel button.
	 */
	public void showErrorMessageBox(int code) {
		int stringId = 0;
		int oneweekStringId = 0;


		if(code == 0 || code == -1) {
			stringId = R.string.string_msg_does_not_match;
			guidePlay(R.raw.b_02);
		} else {
			switch (code) {
				case -5 :
					stringId = R.string.string_msg_already_registered_other_device;
					break;
				case -6:
					stringId = R.string.string_msg_already_not_registered_device;
					break;
				case -9:
					stringId = R.string.string_msg_bm_error;
					break;
				case 222:
					stringId = R.string.string_msg_model_error;
					oneweekStringId = R.string.string_popup_checkbox_oneweek_noshow;
					break;
				case 777:
					stringId = R.string.string_msg_already_registered_other_device;
					break;
				case 888:
					stringId = R.string.string_msg_id_password_is_empty;
					break;
				case 889:
					stringId = R.string.string_msg_id_password_is_empty;
					break;
				case 999:
					// 999 plays guide b_03 and then falls through to share 998's message.
					guidePlay(R.raw.b_03);
				case 998:
					stringId = R.string.string_msg_id_not_registerd;
					break;
				case 990: {
					stringId = R.string.string_settings_user_addition_msg;
					break;
				}
				case 991: {
					stringId = R.string.string_msg_homesbadmin_auth_error;
					break;
				}
				default : {
					Log.e(TAG, "unknown error : " + code);
					stringId = R.string.string_msg_unknown_error;
					break;	
				}
			}
		}

		if(code == 222) {
			mMsgBox = new MessageBox(this, 0, stringId, oneweekStringId);
		} else {
			mMsgBox = new MessageBox(this, 0, stringId);
		}
		
		mMsgBox.setConfirmText(R.string.string_common_confirm);
		mMsgBox.setId(code);
		mMsgBox.setOnDialogDismissListener(this);

		if(code == 777) {
			mMsgBox.setCancelText(R.string.string_common_cancel);
		}

		mMsgBox.show();
	}
	
	/**
	 * Marks the agreement as shown before the dialog opens; the confirm or cancel choice is
	 * handled in onDialogDismiss under DIALOG_ID_USE_AGREE.
	 */
	private void showUseAgreeDialog() {
		Preferences.setIsShowUseAgree(mContext, true);
		mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_use_agree));
		mMsgBox.setId(DIALOG_ID_USE_AGREE);
		mMsgBox.setConfirmText(R.string.string_use_agree);
		mMsgBox.setOnDialogDismissListener(this);
		mMsgBox.setCancelText(R.string.string_use_disagree);
		mMsgBox.show();
	}
	
	/**
	 * Hiding clears the field only when the dialog is showing; a dialog that has already closed
	 * stays referenced.
	 */
	public void showProgressDialog(boolean visible) {
		if(visible) {
			mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_logging);
		}
		else {
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}
	
	@Override
	public void onDialogDismiss(int button, int id) {
		// Code 0 (ID and password do not match) with saved accounts present reloads the list from
		// the database, refreshes the easy slots and switches to the base tab.
		if(id == 0 && mCustomerList.size() != 0) {
			mCustomerList.clear();
			mCustomerList = mDatabaseUtil.selectLoginCustomer();
			
			if(mCustomerList.size() > 0)
				setEasyLoginData();
			
			setLoginType(true, 0);
		}
		
		// In launcher mode there is no login form to return to, so these codes clear study data,
		// send the logout event and finish; -6 also removes the saved account.
		if (ServiceCommon.IS_LAUNCHER && (id == -1 || id == -5 || id == 777 || id == 990 || id == -6)) {
			if(id == -6)
			{
				mDatabaseUtil.deleteCustomer(mCustomerNo);
			}

			StudyData.clear();
			sendLogOutEvent2();

			finish();
		}
		
		// Codes outside this set run their own actions and return; those inside it fall through to
		// clear both fields and handle 777. Ids such as 888, 889, 998 and 991 take the first path
		// and do nothing more.
		if(	id != 0 &&
			id != -1 &&
			id != -5 && 
			id != -9 &&
			id != 777 &&
			id != 990) {
			
			// 999 opens Wi-Fi settings with a close button, and mExitInBackground is set to false
			// before the screen is left.
			if(id == 999) {
				mExitInBackground = false;
				Intent intent = new Intent("android.settings.WIFI_SETTINGS");
				intent.putExtra("extra_prefs_show_button_bar", true);
				intent.putExtra("extra_prefs_set_next_text", "");
				intent.putExtra("extra_prefs_set_back_text", getString(R.string.string_common_close));

				startActivity(intent);
				return;
			} else if(id == -6) {
				mDatabaseUtil.deleteCustomer(mCustomerNo);
				mCustomerList = mDatabaseUtil.selectLoginCustomer();
				
				setLoginData(false);
				return;
			} else if(id == 222) {
				if(!ServiceCommon.IS_LAUNCHER) {
					requestRegi();
				}else{
					requestAppList();
				}
			} else {
				// Confirming saves consent and sends device info, and the DEVICE_INFO reply then
				// opens the next screen; declining saves refusal and opens it at once.
				if(id == DIALOG_ID_USE_AGREE) {
					if(button == BaseDialog.DIALOG_CONFIRM) {
						Preferences.setUseAgree(mContext, true);
						requestDeviceInfo(true);
					} else if(button == BaseDialog.DIALOG_CANCEL) {
						Preferences.setUseAgree(mContext, false);
						startBookDownloadActivity();
					}
				}
			}
			
			return;
		}
		
		mPasswordEditText.setText("");
		mIdEditText.setText("");
		
		if(mIdEditText.isFocusable() && !mIdEditText.isFocused()) {
			mIdEditText.requestFocus();
		}
		
		// Confirming 777 deregisters this customer, and the REQUEST_ID_DEREGI reply runs login()
		// again; cancelling signs out and finishes.
		if(id == 777) {
			if(button == BaseDialog.DIALOG_CONFIRM)
				new HttpJSONRequest(mContext).requestDeRegi(mHandler, mCustomerNo, REQUEST_ID_DEREGI);
			else if(button == BaseDialog.DIALOG_CANCEL) {
				StudyData.clear();

				sendLogOutEvent2();

				finish();
			}
		}
	}	
	
	/**
	 * After any edit, each clear icon shows only while its field has text, and the login button is
	 * enabled only when both fields are non-empty.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			 mIdCancel.setVisibility(mIdEditText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
			 mPasswordCancel.setVisibility(mPasswordEditText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
			 
			 mLoginButton.setEnabled((mIdEditText.getText().length() != 0) && (mPasswordEditText.getText().length() != 0));
		}
		
	};
	
	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed first; the receiver is then unregistered once and set
		// to null, and any exception is logged instead of thrown.
		showProgressDialog(false);
		super.onDestroy();
		try {
			if(mFinishEventReceiver != null) {
				unregisterReceiver(mFinishEventReceiver);
				mFinishEventReceiver = null;
			}
		} catch(Exception e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}
		
		//화면전환 애니메이션 없음
		overridePendingTransition(0, 0);
	}

	/**
	 * Plain network error message with no id and no dismiss listener.
	 */
	public void showNetworkErrorPopup(){
		mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_can_not_connect));
		mMsgBox.setConfirmText(R.string.string_common_confirm);
		mMsgBox.show();

	}
	
	/**
	 * arg1 echoes the request id passed to isAvailableNetwork. 260 sends the login with the
	 * current mId and mPassword; 261 hides the progress dialog and applies the same offline
	 * fallback as requestRegi.
	 */
	public Handler mNetworkCheckHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
				int responseCode = msg.arg1;
				switch(msg.what) {
					case 260: //네트워크 사용 가능
						if(msg.arg1 == REQUEST_ID_LOGIN) {
							new HttpJSONRequest(mContext).requestLogin(mHandler, mId, mPassword, REQUEST_ID_LOGIN);
						}
						break;
					case 261: //네트워크 사용 불가
						if(responseCode == REQUEST_ID_LOGIN){
							showProgressDialog(false);
							/** 저장된 계정으로 로그인 중이면 오프라인으로 진행하고, 아니면 오류 메시지를 띄운다. */
							if(mSelectCustomer != -1 && mCustomerList.size() != 0) {
								// Offline use is allowed only for a saved account, whose customer
								// number is saved before moving on.
								Preferences.setCustomerNo(mContext, mCustomerList.get(mSelectCustomer).mCustomerNo);
								startBookDownloadActivity();
							} else {
								showErrorMessageBox(999);
							}
						}
						break;
				}
		}
	};
}
