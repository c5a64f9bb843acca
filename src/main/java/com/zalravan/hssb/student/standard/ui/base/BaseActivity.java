/*
 * Shared base for the app's screens. It sets up fullscreen immersive windows, fonts, title-bar
 * buttons and media-button handling, and registers three broadcast receivers (log-out, home-key,
 * push message) in onCreate that onDestroy unregisters. Back presses go through an
 * OnBackPressedCallback: in normal mode it asks for a second press within an interval, writes a
 * study log and closes the whole task. On resume, certain screens repeat a network login whose
 * reply, handled in mHandler, can open a dialog that clears local data and broadcasts the log-out
 * action so every open subclass finishes. Subclasses must call setContentView before onResume,
 * since mContext and mIndicator are bound there.
 */
package com.zalravan.hssb.student.standard.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.zalravan.hssb.student.standard.MediaButtonReceiver;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.IntroActivity;
import com.zalravan.hssb.student.standard.ui.NewSettingActivity;
import com.zalravan.hssb.student.standard.ui.control.Indicator;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log4jHelper;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the close button and the two setting image views can share
 * onClick; only the close button id has an action in this class.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * One action string serves both registration of mFinishEventReceiver and every sendLogOutEvent
	 * variant, so a single broadcast reaches all live subclasses at once.
	 */
	public static final String ACTIVITY_LOG_OUT_EVENT = "ACTIVITY_LOG_OUT_EVENT_STANDARD";

	/**
	 * Extra key and values of ACTION_CLOSE_SYSTEM_DIALOGS read by the home-key receiver; only the
	 * home-key reason triggers any work.
	 */
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	protected Context mContext = null;

	/**
	 * Static, so the two fonts are loaded from assets on the first setContentView and then shared
	 * by every later instance.
	 */
	public static Typeface mTypeface;
	public static Typeface mTypeface2;

	/**
	 * When false, the back callback consumes the press and does nothing.
	 */
	private boolean mIsCancelable = true;

	private Indicator mIndicator = null;

	private boolean mIsBackKeyDoublePress = true;
	protected boolean mIsRequestEnd = true;
	/**
	 * Zero means no earlier press. Example with the 2000 ms interval: a press at 10000 sets
	 * mPrevTime, a press at 11500 (gap 1500) exits, but a press at 12500 (gap 2500) only shows the
	 * toast again and restarts the timing.
	 */
	private long mPrevTime = 0;
	private long mDoublePressInterval = 2000;

	protected boolean mExitInBackground = true;

	protected MessageBox mMsgBox = null;
	
	protected MediaPlayer mGuidePlayer = null;
	/**
	 * Raw resource id queued by setGuideMsg; onResume plays it once and resets it to 0.
	 */
	protected int mGuideMsg = 0;

	/**
	 * Debounce flag set by singleProcessChecker and cleared by a timer 500 ms later.
	 */
	protected boolean mIsProcess = false;
	
	protected boolean mIsReStart = true;

	/**
	 * Set by the home-key receiver and cleared at the start of each onResume.
	 */
	protected boolean mIsHomeKey = false;
	
	private Toast mToast = null;

	private AudioManager mAudioManager;
	private ComponentName mRemoteControlResponder;

	/**
	 * Passed to HttpJSONRequest and returned in msg.arg1, so mHandler can tell login replies from
	 * deregistration replies.
	 */
	private static final int REQUEST_ID_LOGIN = 100;
	private static final int REQUEST_ID_DEREGI = 101;
	
	protected BroadcastReceiver mFinishEventReceiver = null;
	private BroadcastReceiver mHomeKeyEventReceiver = null;
	protected SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefChangeListener = null;

	/**
	 * Registered in onCreate with this activity as lifecycle owner, so it is active only while the
	 * activity is started.
	 */
	private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {

			if(!mIsCancelable)
				return;

			if(mIsBackKeyDoublePress) {
				// Experience and review modes skip the timing and logging. Because the
				// finishAffinity branch below also excludes them, they end in default back
				// handling.
				if (!ServiceCommon.IS_EXP && !(ServiceCommon.IS_REVIEW)) {
					long now = System.currentTimeMillis();
					// A first press, or a press after a gap longer than the interval, only warns
					// and records the time. The press is consumed.
					if (0 >= mPrevTime
							|| mDoublePressInterval < now - mPrevTime) {
						if(!ServiceCommon.IS_CONTENTS_TEST) {
							mToast = Toast.makeText(BaseActivity.this,
									getString(R.string.string_backkey_toast_message), Toast.LENGTH_SHORT);
							if (mToast != null) {
								mToast.show();
							}
						}
						mPrevTime = now;
						return;
					} else {
						// On the confirming press, logs the exit with code "02". Minutes are
						// converted to seconds and milliseconds to seconds, e.g. mAudioTotalMin 3
						// gives 180 and mAudioStudyTime 45000 gives 45. StudyData is then cleared.
						if (!ServiceCommon.IS_EXP && !ServiceCommon.IS_CONTENTS_TEST) {
							StudyData data = StudyData.getInstance();
							DatabaseUtil.getInstance(mContext).insertStudyLog(data.mCustomerNo, data.mProductNo,
									data.mStudyUnitCode, data.mStudyUnitNo, data.mReStudyCnt, data.mCurrentStatus,
									CommonUtil.getCurrentDateTime(), 0, (data.mAudioTotalMin * 60), (data.mAudioStudyTime / 1000),
									"02", 0, 0, 0, 0, 0, 0, 0);
							StudyData.clear();
						}
					}
				}

				cancelStudyingFlag();
				// In normal mode, closes every activity of the task rather than only this one.
				if(!ServiceCommon.IS_CONTENTS_TEST && !ServiceCommon.IS_EXP && !ServiceCommon.IS_REVIEW) {
					if (mToast != null)
						mToast.cancel();
					finishAffinity();
					return;
				}
			}
			// Disabling the callback first makes the dispatcher use default handling (finishing
			// the activity) instead of calling this callback again; re-enabling keeps it ready for
			// the next press.
			setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
			setEnabled(true);
		}
	};

	/**
	 * The logger is named after the runtime subclass, not BaseActivity.
	 */
	protected Logger mLogger = Log4jHelper.getLogger(getClass().getSimpleName());
	protected List<String> mLogList = new ArrayList<String>();
	
	/**
	 * Besides inflating the layout, applies fonts and size scaling to the whole decor view, binds
	 * mIndicator and mContext, and attaches listeners only to views the layout actually contains.
	 */
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// 폰트 적용 부분
		if( mTypeface == null )
			mTypeface = Typeface.createFromAsset( getAssets(), "fonts/nanumsquareroundeb.ttf" );
		if( mTypeface2 == null )
			mTypeface2 = Typeface.createFromAsset( getAssets(), "fonts/nanumsquareroundb.ttf" );

		CommonUtil.setGlobalFont(this, getWindow().getDecorView());

		CommonUtil.setSizeLayout(this, getWindow().getDecorView());

		// Null when the layout lacks the view; every title-bar helper below then returns without
		// effect.
		mIndicator = (Indicator) findViewById(R.id.ganji_titlebar);
		mContext = this;
		if(findViewById(R.id.titlebar_btn_setting_new) != null) {
			((ImageView) findViewById(R.id.titlebar_btn_setting_new)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only this button is blocked in review mode; iv_go_setting below opens
					// settings in every mode.
					if(ServiceCommon.IS_REVIEW) {
						Toast.makeText(mContext,"복습(Review)에서는 사용할 수 없는 메뉴입니다.",Toast.LENGTH_SHORT).show();
						return;
					}
					startActivity(new Intent(mContext, NewSettingActivity.class));
				}
			});
		}
		if(findViewById(R.id.iv_go_setting) != null) {
			((ImageView) findViewById(R.id.iv_go_setting)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(mContext, NewSettingActivity.class));
				}
			});
		}
		// These route to this class's onClick, whose switch acts only on the close button, so they
		// do nothing unless a subclass overrides onClick.
		if(findViewById(R.id.setting_result) != null){
			((ImageView)findViewById(R.id.setting_result)).setOnClickListener(this);
		}
		if(findViewById(R.id.setting_base) != null){
			((ImageView)findViewById(R.id.setting_base)).setOnClickListener(this);
		}
	}

	/**
	 * Diagonal in inches from pixels per axis divided by that axis's dpi. Example: 1200x1920 px at
	 * 240 dpi on both axes gives 5 by 8 inches, so sqrt(25+64) ≈ 9.43.
	 */
	protected double getScreenInch() {
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;

		float wi = width/getResources().getDisplayMetrics().xdpi;
		float hi = height/getResources().getDisplayMetrics().ydpi;
		double screenInches = Math.sqrt(Math.pow(wi, 2)+Math.pow(hi, 2));
		Log.i("", "screen inch => "+screenInches);
		return screenInches;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.titlebar_btn_close:					// 닫기 버튼 클릭
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screen is kept on except when the YS25 check is true.
		if( !CommonUtil.isYS25Device())
			keepScreen(true);
		super.onCreate(savedInstanceState);
		getOnBackPressedDispatcher().addCallback(this, mBackPressedCallback);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		applyImmersiveMode();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mRemoteControlResponder = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
		// Media button events go to MediaButtonReceiver while this activity lives; onDestroy
		// unregisters the same component.
		mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
		setMediaVolumeOnly();
		setLogOutReceiver();
		setHomeKeyEventReceiver();
		// From API 34 an explicit export flag is required. The push receiver is exported so other
		// apps' broadcasts reach it, while the log-out and home-key receivers are not.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(mPushReceiver, new IntentFilter("com.zalravan.hssb.student.standard.PUSH_MESSAGE"), Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(mPushReceiver, new IntentFilter("com.zalravan.hssb.student.standard.PUSH_MESSAGE"));
		}
	}
	
	/**
	 * Re-hides the system bars whenever focus returns, because swipes and dialogs can bring them
	 * back.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			applyImmersiveMode();
		}
	}

	protected void applyImmersiveMode() {
		Window window = getWindow();
		WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
		// Bars hidden this way reappear briefly on a swipe and then hide again.
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		controller.hide(WindowInsetsCompat.Type.systemBars());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// isEndApp is static and consumed once: the first activity to resume with it set clears
		// it, shows the toast and finishes itself.
		if( ServiceCommon.isEndApp && !((Activity)mContext).isFinishing()) {
			Log.e("appdev01","appdev01 isEndApp finish()");
			ServiceCommon.isEndApp = false;
			Toast.makeText(mContext,mContext.getString(R.string.string_msg_same_url_request),Toast.LENGTH_LONG).show();
			((Activity)mContext).finish();
		}


		mIsHomeKey = false;
		// A queued guide message plays on the first resume after it was set, and only then.
		if (0 < mGuideMsg) {
			guidePlay(mGuideMsg);
			mGuideMsg = 0;
		}
		if(ServiceCommon.IS_LAUNCHER) {
			// Intro is excluded so that it does not restart itself in a loop when the customer
			// differs.
			if (isCustomerChange() && !mContext.getClass().getName().contains("IntroActivity")) {
				cancelStudyingFlag();
				StudyData.clear();
				startActivity(new Intent(this, IntroActivity.class));
				finish();
			}
		}

		// 진입 후 화면들만 체크하도록 한다
		if((mContext.getClass().getName().contains("NewHomeActivity") || mContext.getClass().getName().contains("StudyOutcomeActivity") || mContext.getClass().getName().contains("TitlePaperActivity") || mContext.getClass().getName().contains("NewFamilyAppActivity"))) {
			checkLogin();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsReStart = true;
	}

	/**
	 * Returns false when the provider call fails or returns null, so an unreachable provider
	 * counts as no change. Otherwise true when the provider's number is non-positive or differs
	 * from the stored one: provider 0 gives true, 42 vs stored 42 gives false, 42 vs 17 gives
	 * true.
	 */
	public boolean isCustomerChange() {
        Uri uri = Uri.parse("content://com.zalravan.hssb.login/sbm_customer_login");
        Bundle bundle = null;
        try {
            bundle = getContentResolver().call(uri, "getCustomer()", null, null);
        } catch (Exception e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }
        if (bundle == null) {
            return false;
        }
        return bundle.getInt("mCustomerNo") <= 0 || bundle.getInt("mCustomerNo") != Preferences.getCustomerNo(this);
    }

	private void checkLogin() {
		// Without a network nothing is sent; a sent request's reply reaches mHandler tagged with
		// REQUEST_ID_LOGIN.
		if (CommonUtil.isAvailableNetwork(this, false)) {
			HttpJSONRequest req = new HttpJSONRequest(mContext);
			req.requestLogin(mHandler, ServiceCommon.CUSTOMER_ID, ServiceCommon.CUSTOMER_PW, REQUEST_ID_LOGIN);
		}
	}

	public void showErrorMessageBox()
	{
		// Dismisses any showing box first so that only one box is on screen.
		if(mMsgBox != null && mMsgBox.isShowing())
			mMsgBox.dismiss();
		mMsgBox = new MessageBox(mContext, 0,
				R.string.string_msg_unregistered_device);
		mMsgBox.setConfirmText(R.string.string_common_confirm);
		// Closing the box deletes the local customer row, clears study data, closes the database
		// and broadcasts log-out so all activities finish.
		mMsgBox.setOnDialogDismissListener(new BaseDialog.OnDialogDismissListener() {
			@Override
			public void onDialogDismiss(int dialogResult, int id) {
				DatabaseUtil.getInstance(mContext).deleteCustomer(ServiceCommon.CUSTOMER_NO);
				StudyData.clear();
				DatabaseUtil.closeInstance();

				sendLogOutEvent2();
			}
		});
		if (mContext != null)
			mMsgBox.show();
	}

	/**
	 * Same flow as showErrorMessageBox, except the local customer row is kept.
	 */
	public void showInvalidDeviceMessageBox() {
		if(mMsgBox != null && mMsgBox.isShowing())
			mMsgBox.dismiss();
		mMsgBox = new MessageBox(this, 0, R.string.string_msg_invalid_device);
		mMsgBox.setConfirmText(R.string.string_common_confirm);
		mMsgBox.setOnDialogDismissListener(new BaseDialog.OnDialogDismissListener() {
			@Override
			public void onDialogDismiss(int dialogResult, int id) {
                StudyData.clear();
                DatabaseUtil.closeInstance();

				sendLogOutEvent2();
			}
		});
		if (mContext != null)
			mMsgBox.show();
	}

	private void requestDeleteUser()
	{
		// The reply is handled in mHandler under REQUEST_ID_DEREGI.
		if(CommonUtil.isAvailableNetwork(mContext)) {
			HttpJSONRequest req = new HttpJSONRequest(mContext);
            req.requestDeRegi(mHandler, ServiceCommon.CUSTOMER_NO, REQUEST_ID_DEREGI);
		}

	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		mIsReStart = false;
	}
	
	protected void keepScreen(boolean keep) {
		// The flag is set on the content view, so it applies only while that view is attached to
		// the window.
		findViewById(android.R.id.content).setKeepScreenOn(keep);
	}
	
	/**
	 * Returns early when a listener already exists, so repeated calls register only once. Call it
	 * only after setContentView with a layout holding the indicator, because mIndicator is used
	 * without a null check.
	 */
	protected void setPreferencesCallback() {
		if( mSharedPrefChangeListener != null )
			return;
		
		mSharedPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if( key == null )
					return;
				// Ignores every key except the two that affect the signal icon.
				if( !"WifiLevel".equals(key) && !"NetworkType".equals(key))
					return;

				int level = Preferences.getWifiSignalLevel(sharedPreferences);
				mIndicator.setSensitiveIcon(true, level);
			}
			
		};
		
		SharedPreferences preferences = Preferences.getPref(this);
		if( preferences != null ) {
			preferences.registerOnSharedPreferenceChangeListener(mSharedPrefChangeListener);
			// Registration reports only later changes, so the listener is run once per key to show
			// the current state at once.
			mSharedPrefChangeListener.onSharedPreferenceChanged(preferences, "WifiLevel");
			mSharedPrefChangeListener.onSharedPreferenceChanged(preferences, "NetworkType");
		}
		mIndicator.reflectChangeStatus();
	}
	
	protected void unsetPreferencesCallback() {
		if( mSharedPrefChangeListener == null )
			return;
		
		SharedPreferences preferences = Preferences.getPref(this);
		// The listener reference is cleared only when preferences are available; otherwise it
		// stays set and setPreferencesCallback keeps returning early.
		if( preferences != null ) {
			preferences.unregisterOnSharedPreferenceChangeListener(mSharedPrefChangeListener);
			mSharedPrefChangeListener = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
		unsetPreferencesCallback();
		
		// With mContext null, mHandler drops replies that arrive after destruction and
		// singleProcessChecker reports busy.
		if( mContext != null )
			mContext = null;
		// Unregister failures are caught and logged instead of aborting the rest of teardown.
		try {
			if( mFinishEventReceiver != null ) {
				unregisterReceiver(mFinishEventReceiver);
				mFinishEventReceiver = null;
			}
			if(mHomeKeyEventReceiver != null) {
				unregisterReceiver(mHomeKeyEventReceiver);
				mHomeKeyEventReceiver = null;
			}
			unregisterReceiver(mPushReceiver);

		}catch( Exception e ) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}
		
		if( isShowingMsgBox() ) {
			mMsgBox.dismiss();
			mMsgBox.setOnDialogDismissListener(null);
			mMsgBox = null;
		}
		
		// Releases any guide player so no audio outlives the activity.
		guideStop();
	}

	private void setHomeKeyEventReceiver() {
		mHomeKeyEventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
					if(reason != null) {
						// The home key writes a study log with code "03" and sets mIsHomeKey; the
						// recent-apps reason does nothing.
						if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
							StudyData data = StudyData.getInstance();
							DatabaseUtil.getInstance(mContext).insertStudyLog(data.mCustomerNo, data.mProductNo,
									data.mStudyUnitCode, data.mStudyUnitNo, data.mReStudyCnt, data.mCurrentStatus,
									CommonUtil.getCurrentDateTime(), 0, (data.mAudioTotalMin * 60), (data.mAudioStudyTime / 1000),
									"03", 0, 0, 0, 0, 0, 0, 0);
							mIsHomeKey = true;
						} else if(reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {

						}
					}
				}
			}
		};

	 	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
	}
	
	protected void setLogOutReceiver() {
		mFinishEventReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Compared case-insensitively; on a match every activity in the task is finished,
				// not only this one.
				if( intent.getAction().equalsIgnoreCase(ACTIVITY_LOG_OUT_EVENT) )
					finishAffinity();
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(mFinishEventReceiver, new IntentFilter(ACTIVITY_LOG_OUT_EVENT), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mFinishEventReceiver, new IntentFilter(ACTIVITY_LOG_OUT_EVENT));
		}
	}
	
	protected void sendLogOutEvent() {
		Intent intent = new Intent(ACTIVITY_LOG_OUT_EVENT);
		// From API 34 the package is set so the broadcast reaches this app's non-exported
		// receivers registered above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			intent.setPackage("com.zalravan.hssb.student.standard");
		}
		sendBroadcast(intent);
	}
	
	protected void sendLogOutEvent2() {
		Intent intent = new Intent(ACTIVITY_LOG_OUT_EVENT);
		// The log-out receiver in this class never reads this extra, so here it behaves like
		// sendLogOutEvent.
		intent.putExtra("finishall", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			intent.setPackage("com.zalravan.hssb.student.standard");
		}
		if (!ServiceCommon.IS_EXP && !ServiceCommon.IS_CONTENTS_TEST) {
			/**
			 * 푸시에서 호출할때 정리해야되는 부분
			 * 체험하기와 BaseActivity에선 logout을 하지 않는다.
			 */
		}
		sendBroadcast(intent);
	}

	/**
	 * Sends the same broadcast as sendLogOutEvent, but callable from outside subclasses.
	 */
	public void sendLogOutEvent3() {
		Intent intent = new Intent(ACTIVITY_LOG_OUT_EVENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			intent.setPackage("com.zalravan.hssb.student.standard");
		}
		sendBroadcast(intent);
	}
	
	public boolean isShowingMsgBox() {
		return mMsgBox != null && mMsgBox.isShowing() ? true : false;
	}

	/**
	 * Shows the pushed text in a new MessageBox, replacing the mMsgBox reference without
	 * dismissing an earlier box.
	 */
	private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.zalravan.hssb.student.standard.PUSH_MESSAGE")) {
				//공지사항 팝업 만들기
				String message = intent.getStringExtra("message");
				mMsgBox = new MessageBox(context, 0, message);
				mMsgBox.setConfirmText(R.string.string_common_confirm);
				mMsgBox.show();
				// For an ordered broadcast, this stops lower-priority receivers from getting the
				// same message.
				abortBroadcast();
			}
		}
	};

	/**
	 * Returns true when the caller should skip its action. Only the first call in a 500 ms window
	 * returns false: calls at 0, 200 and 600 ms return false, true, false. It also returns true
	 * when mContext is null.
	 */
	protected boolean singleProcessChecker() {
		if (mIsProcess)
			return true;
		if( mContext == null )
			return true;
		
		mIsProcess = true;

		TimerTask ttIsProcess = new TimerTask() {
			@Override
			public void run() {
				mIsProcess = false;
			}
		};
		
		// The timer runs the reset on its own thread, not the main thread.
		Timer timer = new Timer();
		timer.schedule(ttIsProcess, 500);
		
		return false;
	}

	private void cancelStudyingFlag() {
		try {
			// The write runs on a background thread and the caller does not wait, so steps such as
			// finishAffinity may run before the flag is stored.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Preferences.setStudying(BaseActivity.this, false);
				}
			}).start();
		} catch (Exception e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}
	}

	protected void setMediaVolumeOnly() {
		// if set volume mute, must set 'AudioManager.STREAM_VOICE_CALL'
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	protected void guidePlay(int msgId) {
		if (null != mGuidePlayer)
			guideStop();

		// create returns null when the resource cannot be prepared, and then nothing plays.
		mGuidePlayer = MediaPlayer.create(getBaseContext(), msgId);
		if (null != mGuidePlayer)
			mGuidePlayer.start();
	}

	/**
	 * Same as guidePlay, but the listener is attached before start so it fires when playback ends.
	 */
	protected void guidePlay(int msgId, MediaPlayer.OnCompletionListener listener) {
		if (null != mGuidePlayer)
			guideStop();

		mGuidePlayer = MediaPlayer.create(getBaseContext(), msgId);
		if (null != mGuidePlayer) {
			mGuidePlayer.setOnCompletionListener(listener);
			mGuidePlayer.start();
		}
	}

	/**
	 * Returns at once when no player exists, so repeated calls and the call from onDestroy do
	 * nothing extra.
	 */
	protected void guideStop() {
		if (null == mGuidePlayer)
			return;

		if (mGuidePlayer.isPlaying())
			mGuidePlayer.stop();

		mGuidePlayer.release();
		mGuidePlayer = null;
	}

	protected void setGuideMsg(int msgId) {
		mGuideMsg = msgId;
	}

	@Override
	public void finish() {
		// Sets the exit animation before finishing, replacing the default transition.
		overridePendingTransition(0, R.anim.slide_in_right);
		super.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the key-down keeps these media keys from their default action, so onKeyUp can
		// use them as volume keys.
		if ( keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS )
			return true;

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 미디어 다음/이전 키로 음량을 조절한다
		switch( keyCode ) {
			// Media next raises and media previous lowers the music stream, each showing the
			// volume UI.
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				return true;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				AudioManager audio2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audio2.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				return true;
			default:
				break;
		}
		return super.onKeyUp(keyCode, event);
	}

	protected void setCancelable(boolean cancel) {
		mIsCancelable = cancel;
	}

	/**
	 * With false, the back callback skips the confirming second press and logging and uses default
	 * back handling.
	 */
	protected void setBackKeyDoublePress(boolean doublePress) {
		mIsBackKeyDoublePress = doublePress;
	}

	protected void setDoublePressInterval(long interval) {
		mDoublePressInterval = interval;
	}

	public void setTitlebarText(String strId) {
		if (mIndicator == null)
			return;
		if (strId != null)
			mIndicator.setTitle(strId);
	}
	public void setTitlebarCategory(String strId) {
	}
	public void showTitlebarHomeMenu(View.OnClickListener listener) {
		if (mIndicator == null)
			return;
		mIndicator.showHomeButton(true, listener);

	}

	public void showTitlebarHomeMenu() {
		if (mIndicator == null)
			return;
		mIndicator.showHomeButton(true, null);

	}

	public void showTitlebarSettingMenu(View.OnClickListener listener) {
		if (mIndicator == null)
			return;
		mIndicator.showSettingButton(true, listener);
	}

	public void showTitlebarSettingMenu() {
		if (mIndicator == null)
			return;
		mIndicator.showSettingButton(true, null);
	}
	public void hideTitlebarSettingMenu() {
		if (mIndicator == null)
			return;
		mIndicator.showSettingButton(false, null);
	}
	public void showTitlebarCloseMenu() {
		if (mIndicator == null)
			return;
		// Passing this routes the close button to onClick, which calls finish.
		mIndicator.showCloseButton(true, this);

	}
	
	public void showTitlebarCloseMenu(View.OnClickListener listener) {
		if (mIndicator == null)
			return;
		mIndicator.showCloseButton(true, listener);
	}

	public void showUserName()
	{
	}

	protected int getCorrectKeyCode(int originalCode){
		// On the Q7 check, KEYCODE_UNKNOWN is reported as fast-forward; every other code is
		// returned unchanged.
		if(CommonUtil.isQ7Device() && originalCode == KeyEvent.KEYCODE_UNKNOWN)
			return KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
		else
			return originalCode;
	}

	/**
	 * Launches another installed app through its launcher component in a new task, passing the
	 * customer number, name, id and password as extras. A toast appears when no launch component
	 * resolves, and an install-request box appears when the package is missing.
	 */
	protected void start4SkillLogin() {
		if(CommonUtil.checkInstalledPackage(this, "com.zalravan.fourskillbefly")) {
			String packageName = null;
			String className = null;

			Intent dev_intent = this.getPackageManager().getLaunchIntentForPackage("com.zalravan.fourskillbefly");
			if(dev_intent != null) {
				className = dev_intent.getComponent().getClassName();
				packageName = dev_intent.getComponent().getPackageName();
			}

			if(className == null) {
				Toast.makeText(this, "윤선생평가 앱 구동에 실패하였습니다.", Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			intent.setComponent(new ComponentName(packageName, className));
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			bundle.putInt("CustomerNo", ServiceCommon.CUSTOMER_NO);
			bundle.putString("CustomerName", ServiceCommon.CUSTOMER_NAME);
			bundle.putString("mId", ServiceCommon.CUSTOMER_ID);
			bundle.putString("mPassword", ServiceCommon.CUSTOMER_PW);
			intent.putExtras(bundle);
			startActivity(intent);
		}else{
			mMsgBox = new MessageBox(this, 0,
					"윤선생평가 앱의 설치가 필요합니다.\n\n구글 플레이 스토어에서 '윤선생평가' 로" +
							"\n검색하셔서 앱을 설치하여 주십시오.");
			mMsgBox.setConfirmText(R.string.string_common_confirm);
			mMsgBox.show();
		}

	}

	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			// Replies arriving after onDestroy (mContext null) are ignored.
			if( mContext == null )
				return;

			// what 200 carries replies told apart by arg1, 201 is ignored, and other values go to
			// the default handler.
			switch (msg.what) {
				case 200:
					if (REQUEST_ID_LOGIN == msg.arg1) {

						try {
							// out2 of -6 or -5 opens the error box, 1 checks the device, and any
							// other value opens the invalid-device box.
							int retVal = ((JSONObject) msg.obj).getInt("out2");
							if (retVal == -6) {
								showErrorMessageBox();
								return;
							} else if (retVal == -5) {
								showErrorMessageBox();
								return;
							} else if (retVal == 1) {
								JSONArray array = ((JSONObject) msg.obj).getJSONArray("out1"); // 반환된 아이디 배열이 없으면 length() = 0
								// The device matches only when the first entry's udid equals this
								// device's id and is non-empty; an empty out1 makes
								// getJSONObject(0) throw, which the catch below swallows.
								if(array.getJSONObject(0).getString("udid").equals(CommonUtil.getDeviceId(mContext)) && !array.getJSONObject(0).getString("udid").isEmpty()) {
									// 등록된 기기와 일치
								} else {
									showErrorMessageBox();
								}
							} else {
								showInvalidDeviceMessageBox();
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if ( msg.arg1 == REQUEST_ID_DEREGI ) {
							// Deregistration replies remove local data and log out without looking
							// at the reply body.
							DatabaseUtil.getInstance(mContext).deleteCustomer(ServiceCommon.CUSTOMER_NO);
							StudyData.clear();

							sendLogOutEvent2();
					}

					break;
				case 201:
					break;
				default:
					super.handleMessage(msg);
					break;
			}

		}
	};
}
