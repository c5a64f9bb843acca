/*
 * Drives the sync-and-download screen: it checks connectivity, runs an upload screen, removes old
 * recordings, syncs database tables up and down, prunes old content folders, queues content for
 * the download service and leaves for the home screen once the service reports no priority items.
 * Control moves as a chain of numbered messages on mHandler, where each step's worker thread,
 * callback or sync job posts the next code, and the progress bar is set to fixed percentages along
 * the way. Download progress and failures arrive as broadcasts through mDownloadReceiver. Dialog
 * results come back through onDialogDismiss, keyed by the message box id.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.data.EtcData;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseSync;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.service.AgentEvent;
import com.zalravan.hssb.student.standard.service.DownloadService;
import com.zalravan.hssb.student.standard.service.DownloadServiceAgent;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.ContentsUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class BookDownloadActivity extends BaseActivity implements BaseDialog.OnDialogDismissListener 
{
	public static final String TAG = "[BookDownloadActivity]";

	private TextView mDownloadProgressText = null;
	/**
	 * Set on the first call to startHomeActivity so later calls from dialogs or broadcasts do
	 * nothing, even when that first call did not launch the home screen.
	 */
	private boolean mIsStartSudyBookSelect = false;
	/**
	 * Set when the DownloadService binding connects and cleared on disconnect; onDestroy unbinds
	 * only while it is non-null.
	 */
	private DownloadServiceAgent mServiceAgent = null;
	private ProgressBar mProgressBar = null;
	private TextView mInfoText = null;
	
	/**
	 * Raised just before opening Wi-Fi settings so that onResume re-runs checkNetwork exactly once
	 * when the user returns.
	 */
	private boolean mIsWifiSetting = false;
	/**
	 * Chooses the extra content list over the regular one in makeDownloadContentList, and while
	 * true stops a zero-count DOWNLOAD_STATE from opening the home screen.
	 */
	private boolean mExtraDownload = false;
	
	/**
	 * The two ids tell onDialogDismiss which message box was closed.
	 */
	private int MSGBOX_ID_SYNC_UPDOWN_NETWORK_ERROR = 0;
	private int MSGBOX_ID_LTE_NETWORK_USE = 1;
	
	private ImageView mLinearBackground;
	private int mLoginCnt;
	private final int LOADING_BG_COUNT = 4;
	private static final int REQUESTCODE_UPLOAD = 128;
	private List<String> mLogList = new ArrayList<>();
	/**
	 * Read from the "fromSetting" extra; while true startHomeActivity never launches the home
	 * screen.
	 */
	private boolean mIsFromSetting = false;
	
	@Override protected void onCreate(Bundle arg0) 
	{
		// mContext and the views must be set before showLoadingBG and checkNetwork below, which
		// use both.
		setContentView(R.layout.book_download);
		mContext = this;
		setCancelable(false);

		Intent intent = getIntent();
		mIsFromSetting = intent.getBooleanExtra("fromSetting", false);

		mDownloadProgressText = (TextView) findViewById(R.id.download_progress_textview);
		mProgressBar = (ProgressBar)findViewById(R.id.progress);		
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);
		mInfoText = (TextView) findViewById(R.id.info_textview);
		
		mLinearBackground = (ImageView) findViewById(R.id.loading_bg);

        // On API 33 and up the receiver is registered with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from this app reach it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	registerReceiver(mDownloadReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDownloadReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"));
        }
		
		super.onCreate(arg0);

		showLoadingBG();
			
		// Starts the message chain; everything after this point is driven by mHandler messages and
		// the dialogs it may show.
		checkNetwork();
		
		if(mServiceAgent == null) {
			// On API 34 and up an extra flag value is ORed into the bind flags.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				bindService(new Intent(this, DownloadService.class), serviceConnection, BIND_AUTO_CREATE | 512);				
			} else {
				bindService(new Intent(this, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);				
			}
		}
		FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_BookDownloadActivity));
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Clearing the flag first keeps a later resume from re-checking unless the user is sent to
		// settings again.
		if(mIsWifiSetting) {
			mIsWifiSetting = false;			
			checkNetwork();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUESTCODE_UPLOAD == requestCode) {
			Log.i("", "resultCode:" + resultCode);
			// Cancelling the upload screen ends this screen; any other result continues with
			// message 250 (old record cleanup).
			if(resultCode == RESULT_CANCELED) {
				finish();
				return;
			}

			mHandler.sendEmptyMessage(250);
		}
	}


	/**
	 * Uploads with mHandler as the callback target, so the sync job reports back through the same
	 * message codes; with no network it records the error and shows the error dialog instead.
	 */
	public void syncUploadDatabaseTable() {
		if(CommonUtil.isAvailableNetwork(mContext, false)) {
			DatabaseSync databaseSync = new DatabaseSync(this);
			databaseSync.uploadSyncStart(mHandler);
		} else {
			ErrorData.setErrorMsg(ErrorData.ERROR_NOT_AVAILABLE_NETWORKS, "NOT_AVAILABLE_NETWORKS");
			showSyncUpDownNetworkErrorDialog();
		}
	}

	/**
	 * Downloads tables for the stored customer number, again reporting through mHandler.
	 */
	public void syncDownloadDatabaseTable() {
		if(CommonUtil.isAvailableNetwork(mContext, false)) {
			DatabaseSync databaseSync = new DatabaseSync(this);
			databaseSync.downloadSyncStart(mHandler, Preferences.getCustomerNo(this));
		} else {
			ErrorData.setErrorMsg(ErrorData.ERROR_NOT_AVAILABLE_NETWORKS, "NOT_AVAILABLE_NETWORKS");
			showSyncUpDownNetworkErrorDialog();
		}
	}
	
	@Override public void onDialogDismiss(int ConfirmButton, int id) 
	{
		if(id == MSGBOX_ID_SYNC_UPDOWN_NETWORK_ERROR) {
			// On SMT330 or LG devices either button goes home, matching the error dialog, which on
			// those devices offers no network-settings choice.
			if(ConfirmButton == BaseDialog.DIALOG_CONFIRM || CommonUtil.isSMT330Device() || CommonUtil.isLGDevice()) {
				startHomeActivity();
			} else {
				// mExitInBackground is cleared before the settings screen covers this one;
				// mIsWifiSetting makes onResume run checkNetwork again afterwards.
				mExitInBackground = false;
				mIsWifiSetting = true;
				// 네트워크 설정으로 이동
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				intent.putExtra("extra_prefs_show_button_bar", true);
				intent.putExtra("extra_prefs_set_next_text", "");
				intent.putExtra("extra_prefs_set_back_text", getString(R.string.string_common_close));
				startActivity(intent);
			}
		} else if(id == MSGBOX_ID_LTE_NETWORK_USE) {
			// On the Wi-Fi warning, cancel means go to Wi-Fi settings and confirm means continue
			// over the current connection with message 240.
			if(ConfirmButton == BaseDialog.DIALOG_CANCEL) {
				mExitInBackground = false;
				mIsWifiSetting = true;
				// 네트워크 설정으로 이동
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				intent.putExtra("extra_prefs_show_button_bar", true);
				intent.putExtra("extra_prefs_set_next_text", "");
				intent.putExtra("extra_prefs_set_back_text", getString(R.string.string_common_close));
				startActivity(intent);
			} else {
				mHandler.sendEmptyMessage(240);
			}			
		}
	}
	
	/**
	 * Checks the network with the flag true first, then false: the first path may stop for the
	 * Wi-Fi warning or else opens the upload screen (240), the second skips the upload screen and
	 * starts at record cleanup (250), and no network marks the sync as failed.
	 */
	private void checkNetwork() {
		if(CommonUtil.isAvailableNetwork(this, true)) {			
			if(EtcData.getInstance().mIsLTE) {
				showLTEWarningDialog();
			} else {
				mHandler.sendEmptyMessage(240);				
			}
		} else if(CommonUtil.isAvailableNetwork(this, false)) {
			mHandler.sendEmptyMessage(250);				
		} else {
			Preferences.setSyncSuccess(mContext, false);
			ErrorData.setErrorMsg(ErrorData.ERROR_NOT_AVAILABLE_NETWORKS, "NOT_AVAILABLE_NETWORKS");			
			showSyncUpDownNetworkErrorDialog();
		}
	}
	
	private void showLTEWarningDialog() 
	{
		mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_wifi_is_not_connected));
		mMsgBox.setId(MSGBOX_ID_LTE_NETWORK_USE);
		mMsgBox.setConfirmText(R.string.string_common_start);
		mMsgBox.setOnDialogDismissListener(this);		
		mMsgBox.setCancelText(R.string.string_wifi_setting);
		mMsgBox.show();
	}
	
	private void showSyncUpDownNetworkErrorDialog() 
	{
		// Skipped while finishing so a late broadcast or sync failure does not show a dialog on a
		// closing activity.
		if(!isFinishing() && mContext != null) {
			// Only one message box is kept; an open one is dismissed so mMsgBox always refers to
			// the visible dialog.
			if(mMsgBox != null && mMsgBox.isShowing()) {
				mMsgBox.dismiss();
			}
			// The text is chosen from the last ErrorData entry: file-not-found first, then a fixed
			// offline text on SMT330/LG devices, then a storage text for the storage reasons set
			// in mDownloadReceiver, else the generic text with the error message appended and a
			// network-settings button.
			if(ErrorData.getErrorCode() == ErrorData.ERROR_HTTP_FILE_NOT_FOUND){
				mMsgBox = new MessageBox(mContext, 0, getString(R.string.string_msg_sync_updown_file_not_found));				
			}else {
				if(CommonUtil.isSMT330Device() || CommonUtil.isLGDevice()) {
					EtcData.getInstance().mIsOffline = true;
					mMsgBox = new MessageBox(mContext, 0, getString(R.string.string_msg_sync_updown_newwork_error3));
				} else {
					if(ErrorData.getErrorMsg().contains("UNMOUNTED_STORAGE") || ErrorData.getErrorMsg().contains("NOT ENOUGH SPACE")) {
						mMsgBox = new MessageBox(mContext, 0, getString(R.string.string_msg_not_exist_storage_or_using_usb_disk));
					} else {
						EtcData.getInstance().mIsOffline = true;
						mMsgBox = new MessageBox(mContext, 0, getString(R.string.string_msg_sync_updown_newwork_error2)+"\n"+ErrorData.getErrorMsg());
						mMsgBox.setCancelText(R.string.string_network_setting);
					}
				}
			}
			// Confirm text, id and listener are set in every branch, so onDialogDismiss always
			// sees MSGBOX_ID_SYNC_UPDOWN_NETWORK_ERROR from this dialog.
			mMsgBox.setConfirmText(R.string.string_common_confirm);
			mMsgBox.setId(MSGBOX_ID_SYNC_UPDOWN_NETWORK_ERROR);
			mMsgBox.setOnDialogDismissListener(this);
			if (mContext != null) {
				mMsgBox.show();
			}
		}
	}
		
	/**
	 * Runs on a worker thread because it reads and writes the database for every unit scheduled
	 * today; it always posts 230 at the end, which asks the download service to update.
	 */
	private void makeDownloadContentList()
	{
		Thread thread = new Thread("makeDownloadContentList") {
			@Override public void run() {
				if(mContext == null) {
					mHandler.sendEmptyMessage(230);
					return;
				}
				DatabaseUtil databaseUtil = DatabaseUtil.getInstance(mContext);
				ArrayList<DatabaseData.DownloadStudyUnit> studyUnitList = databaseUtil.selectTodayDownloadStudyUnit(Preferences.getCustomerNo(mContext)); 	
				for(int i=0; i<studyUnitList.size(); i++) {
					DatabaseData.DownloadStudyUnit downStudyUnit = studyUnitList.get(i);
					Map<String, String> contentsList;
					if(mExtraDownload)
						contentsList = ContentsUtil.getExtraDownloadContentList(downStudyUnit);
					else
						contentsList = ContentsUtil.getDownloadContentList(downStudyUnit);
					
					for(Map.Entry<String, String> contentsItem : contentsList.entrySet()) {
						// Each unit's content is keyed as series*1000 + book*100 + unit, so series
						// 3, book 2, unit 5 gives 3205; this stays unambiguous while book is below
						// 10 and unit below 100.
						int studyContentsNo = downStudyUnit.mSeriesNo * 1000 + downStudyUnit.mBookNo * 100 + downStudyUnit.mStudyUnitNo;
						databaseUtil.insertDownloadContent(studyContentsNo, contentsItem.getKey(), contentsItem.getValue(), downStudyUnit.mIsPriority);
					}
					// Page lists are added only on the regular pass, keyed by the real book number
					// with no unit part, e.g. series 3, real book 4 gives 3400.
					if(!mExtraDownload) {
				        Map<String, String> downloadList = ContentsUtil.getDownloadPageList(mContext, downStudyUnit, downStudyUnit.mRealBookNo);
						if(!downloadList.isEmpty()) {
							for(Map.Entry<String, String> contentsItem : downloadList.entrySet()) {
								int studyContentsNo = downStudyUnit.mSeriesNo * 1000 + downStudyUnit.mRealBookNo * 100;
								databaseUtil.insertDownloadContent(studyContentsNo, contentsItem.getKey(), contentsItem.getValue(), downStudyUnit.mIsPriority);
							}
						}
					}
				}
				mHandler.sendEmptyMessage(230);
			}
		};
		thread.start();
	}
	
	/**
	 * Returns true when any unit scheduled today is marked priority and has at least one extra
	 * content entry; a priority unit with an empty extra list does not count. It runs on the
	 * caller's thread.
	 */
	private boolean isDownloadContentList() 
	{
		DatabaseUtil databaseUtil = DatabaseUtil.getInstance(mContext);
		boolean downPriority = false;
		ArrayList<DatabaseData.DownloadStudyUnit> studyUnitList = databaseUtil.selectTodayDownloadStudyUnit(Preferences.getCustomerNo(mContext)); 	
		for(int i=0; i<studyUnitList.size(); i++) {
			DatabaseData.DownloadStudyUnit downStudyUnit = studyUnitList.get(i);
			Map<String, String> contentsList = ContentsUtil.getExtraDownloadContentList(downStudyUnit);
			for(Map.Entry<String, String> contentsItem : contentsList.entrySet()) {
				if(downStudyUnit.mIsPriority) {
					downPriority = true;
				}
			}
		}
		return downPriority;
	}
	
	/**
	 * Synchronized with the one-time flag so that concurrent triggers from a dialog and a
	 * broadcast open the home screen at most once.
	 */
	private synchronized void startHomeActivity () 
	{
		if(isFinishing()) {
			return;
		}
		if(mIsStartSudyBookSelect) {
			return;
		}
		mIsStartSudyBookSelect = true;
		// The home screen is opened only while the app is in the foreground and this screen was
		// not started from settings; otherwise the call just sets the flag and the screen stays
		// open.
		if(CommonUtil.isHSSBForeground(this) && !mIsFromSetting) {
			// APP 실행
			Intent intent = new Intent(this, NewHomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();	
		}
	}
	
	private void updateProgress(int percent) {
		mProgressBar.setProgress(percent);
		mDownloadProgressText.setText(String.valueOf(percent)+"%");
	}
	
	/**
	 * Integer percent of cur over total, e.g. 7 of 20 gives 700/20 = 35; callers must pass a
	 * non-zero total.
	 */
	private void updateProgress(int cur, int total) {
		int percent = (cur * 100) / total;
		mProgressBar.setProgress(percent);
		mDownloadProgressText.setText(String.valueOf(percent)+"%");
	}
	
	// 다운로드 서비스와 통신한다. 
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mServiceAgent = ((DownloadService.LocalBinder)service).getServiceHandler();
			Log.i(TAG, "onServiceConnected");
		}
		
		@Override public void onServiceDisconnected(ComponentName name)
		{
			mServiceAgent = null;		
		}
	};
	
	/**
	 * Created with the no-argument constructor during activity construction, so it runs on the
	 * main thread; worker threads post here and every view update happens on the UI thread.
	 */
	public Handler mHandler = new Handler()	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Codes 210, 211, 220, 221 and 223 are never sent inside this class; they arrive from
			// the sync jobs given this handler.
			case 210:
				// Download sync done: marks the session as not studying, starts content pruning
				// (which posts 225) and records a successful sync.
				updateProgress(90);
				
		        Preferences.setStudying(mContext, false);
		        
		        deleteOldContentsFile();
		        
		        Preferences.setSyncSuccess(mContext, true);
				break;
			case 240:
				// The upload screen returns through onActivityResult with REQUESTCODE_UPLOAD.
				startActivityForResult(new Intent(mContext, UploadActivity.class), REQUESTCODE_UPLOAD);
				break;
			case 230:
				// Last step of the chain; from here progress and completion come from the download
				// service's broadcasts.
				DownloadServiceAgent.RequestUpdate(mContext);
				mInfoText.setText(R.string.string_book_download_progress2);	
				break;
			case 225:
				updateProgress(100);
	        	// Builds the download queue on a worker thread, which posts 230.
	        	makeDownloadContentList();
				break;
			case 211:{
				showSyncUpDownNetworkErrorDialog();
				Preferences.setSyncSuccess(mContext, false);
			}break;
			case 221:
				showSyncUpDownNetworkErrorDialog();
				Preferences.setSyncSuccess(mContext, false);
				break;
			case 222:
				// Marks the session as studying before the upload sync; it is cleared again at 210
				// and in onDestroy.
				Preferences.setStudying(mContext, true);
				
				syncUploadDatabaseTable();
				break;
			case 251:
				// Record cleanup done; continues straight into the upload step.
				updateProgress(40);
				mHandler.sendEmptyMessage(222);
				break;
			case 250:{
				updateProgress(30);
				// The cleanup thread posts 251 when finished.
				deleteOldRecordFile();
			}break;
			case 220:
				updateProgress(50);
				mInfoText.setText(R.string.string_book_download_progress1);		
				// Upload sync done; starts the table download.
				syncDownloadDatabaseTable();
				break;	
			case 223:
				// arg1 carries the customer number to remove before returning to the login screen.
				int customerNo = msg.arg1;
				DatabaseUtil databaseUtil = DatabaseUtil.getInstance(mContext);
				databaseUtil.deleteCustomer(customerNo);
				
				Intent intent = new Intent(BookDownloadActivity.this , LoginActivity.class);
				startActivity(intent);
				Toast.makeText(mContext, "단말에 해지된 사용자가 있어 로그인 화면으로 이동합니다",Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() 
	{
		@Override public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT".equals(action)) {
				// 팝업 메시지가 화면에 출력중이면 메시지 처리를 패스한다.
				if(mMsgBox == null || !mMsgBox.isShowing()){
					switch(intent.getIntExtra("event_type", 0)) {
					case AgentEvent.START_LEARNING:{
						// When today's priority units have extra content, the running download is
						// stopped and the queue is rebuilt from the extra lists, which ends with a
						// new update request through 230.
						if(isDownloadContentList()) {
			        		DownloadServiceAgent.RequestStop(BookDownloadActivity.this);
			        		mExtraDownload = true;
							makeDownloadContentList();
						}else {
							mExtraDownload = false;
						}
						Log.e(TAG, "START_LEARNING");
					}break;	
					case AgentEvent.DOWNLOAD_START:{
						Log.e(TAG, "DOWNLOAD_START");
					}break;
					case AgentEvent.DOWNLOAD_STATE:{
						Log.e(TAG, "DOWNLOAD_STATE "+ String.format("Tot(%d/%d), Pri(%d/%d)", intent.getIntExtra("total_position", 0), intent.getIntExtra("total_count", 0),
																																intent.getIntExtra("priority_position", 0), intent.getIntExtra("priority_count", 0)));
						// Progress follows only the priority counters; a total of zero leaves the
						// bar unchanged, which also guards the division in updateProgress.
						int totalCnt = intent.getIntExtra("priority_count", 0);
						int totalCur = intent.getIntExtra("priority_position", 0);
						if(totalCnt != 0)
							updateProgress(totalCur, totalCnt);
					    // Zero priority items on the regular pass means nothing blocks study, so
					    // the home screen is opened.
					    if((totalCur == 0 && totalCnt == 0) && !mExtraDownload){	    
							startHomeActivity();
					    }
					}break;
					case AgentEvent.DOWNLOAD_FAIL:{
						Log.e(TAG, "DOWNLOAD_FAIL");
						int failReason = intent.getIntExtra("fail_reason", 0);
						switch(failReason) {
						// Each reason maps to a code and text that
						// showSyncUpDownNetworkErrorDialog branches on; an unknown reason leaves
						// the previous ErrorData in place.
						case AgentEvent.REASON_NOT_AVAILABLE_NETWORKS : 
							ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "NOT_AVAILABLE_NETWORKS");									
							break;
						case AgentEvent.REASON_NET_ERROR : 
							// This code makes the dialog show the file-not-found text.
							ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_NOT_FOUND, "resInfo");									
							break;   	
						case AgentEvent.REASON_UNMOUNTED_STORAGE : 
							ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "UNMOUNTED_STORAGE");									
							break;
						case AgentEvent.REASON_NOT_ENOUGH_SPACE : 
							ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "NOT ENOUGH SPACE");									
							break;
						}
						showSyncUpDownNetworkErrorDialog();
					}break;
					case AgentEvent.CONTENTS_UPDATE:{
						Log.e(TAG, "CONTENTS_UPDATE");
				        // A content update restarts the download service.
				        DownloadServiceAgent.RequestStart(BookDownloadActivity.this);
					}break;
					case AgentEvent.DOWNLOAD_COMPLETE:{
						Log.e(TAG, "DOWNLOAD_COMPLETE");
					}break;	
					case AgentEvent.DOWNLOAD_STOP:{
						Log.e(TAG, "DOWNLOAD_STOP");
					}break;
					}
				}
			}
		}
	};
	@Override 
	protected void onDestroy()
	{
		// Clears the studying mark set at 222 even when the screen closes mid-sync.
		Preferences.setStudying(this, false);		
		if(mServiceAgent != null)	{
			unbindService(serviceConnection );				
			mServiceAgent = null;
		}
		// Pairs with the registration in onCreate; the receiver is registered on every path
		// through it.
		unregisterReceiver(mDownloadReceiver);
		super.onDestroy();
	}
	
	/**
	 * 30일이 지난 녹음/백업 디렉터리를 삭제한다.
	 */
	private void deleteOldRecordFile()
	{
		// Removes dated subfolders of the record, exam and backup paths on a worker thread, then
		// posts 251 whether or not anything was deleted.
		Thread thread = new Thread("oldRecordFileDelete") {

			@Override	public void run() 
			{
				deleteOldRecordFile(ServiceCommon.AUDIO_RECORD_PATH);
				deleteOldRecordFile(ServiceCommon.EXAM_RECORD_PATH);
				deleteOldRecordFile(ServiceCommon.DB_BACK_UP_PATH);
				mHandler.sendEmptyMessage(251);
			}
			private void deleteOldRecordFile(String path)
			{
				File rootDir = new File(path);
				// Only direct subfolders are checked; loose files and deeper folders stay
				// untouched.
				if(rootDir.exists()) {
					File[] dirEntryList = rootDir.listFiles();
					if(dirEntryList != null) {
						for(File dirEntry : dirEntryList) {
							if(dirEntry.isDirectory()) {
								if(isOldAudioDir(dirEntry.getName())) {
									CommonUtil.deleteDirectory(dirEntry);
								}
							}
						}
					}
				}
			}

			// Both dates are parsed to midnight and the folder date is moved 30 days ahead, so a
			// folder named for day D is kept through D+30 and deleted from D+31. A name that fails
			// to parse is logged and the folder is kept.
			private boolean isOldAudioDir(String yyyymmdd)
			{
				// 현재날짜 
		    	String currDate = CommonUtil.getCurrentYYYYMMDD();
				SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar currDateCalendar = Calendar.getInstance();
				Calendar audioDateCalendar = Calendar.getInstance();
				try {
					currDateCalendar.setTime(transFormat.parse(currDate));
					audioDateCalendar.setTime(transFormat.parse(yyyymmdd));
				} catch (ParseException e) {
					CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
					e.printStackTrace();
					return false;
				}
				audioDateCalendar.add(Calendar.DATE, 30); 
				
				return (currDateCalendar.compareTo(audioDateCalendar) > 0);
				
			}
		};
		thread.start();		
	}
		
	/**
	 * 유효하지 않거나 학습 완료 후 30일이 지난 컨텐츠를 삭제한다.
	 */
	private void deleteOldContentsFile()
	{
		// Fetches the valid unit paths and the units finished over 30 days ago, prunes the content
		// tree against them and always posts 225, even when mContext is null and nothing is
		// checked.
		Thread thread = new Thread("oldContentsFileDelete") {
			
			private ArrayList<String> mValidUnitPathList = new ArrayList<String>();
			private ArrayList<String> mFinished30DaysUnitPathList = new ArrayList<String>();
			
			@Override	public void run() 
			{
				if(mContext != null){
					DatabaseUtil databaseUtil = DatabaseUtil.getInstance(mContext);
					mValidUnitPathList = databaseUtil.selectValidUnitPath();
					mFinished30DaysUnitPathList = databaseUtil.selectStudyFinished30DaysUnitPath();
					deleteOldContentPath(ServiceCommon.STUDY_CONTENT_PATH);
				}
				mHandler.sendEmptyMessage(225);
			}
			
			//oldRecordFileDelete와 다른 점-> 3단계 경로의 디렉터리까지 찾아가서 확인하고 일치하지 않으면 지우고 지운후에 빈 디렉터리가 남아있을까 검사해서 빈디렉터리들을 지운다.
			public void deleteOldContentPath(String path)
			{ 
				File dir = new File(path);
				if(dir.exists()) {
					File[] storageList = dir.listFiles();
					if(storageList != null) {
						for(File storageFile : storageList) {
							if(storageFile.isDirectory()) {
								// The root prefix is removed and the remainder split on slashes; a
								// remainder such as "/a/b" splits into three pieces ("", "a",
								// "b"), which marks a unit folder, while shorter remainders are
								// walked into recursively.
								String contentPath = storageFile.getPath().replace(ServiceCommon.STUDY_CONTENT_PATH,"");
								if(contentPath.split("[/]").length == 3) {
									boolean isValid = false;
									for(int i=0; i<mValidUnitPathList.size(); i++) {
										String validPath = mValidUnitPathList.get(i);
										// Matching is exact string equality against database
										// paths, so a path differing only in a trailing slash
										// counts as not valid and is deleted.
										if (storageFile.getPath().equals(validPath)) {
											isValid = true;
										}
									}
									boolean isFinished = false;
									for(int i=0; i<mFinished30DaysUnitPathList.size(); i++) {
										String finished30DaysPath = mFinished30DaysUnitPathList.get(i);
										if (storageFile.getPath().equals(finished30DaysPath)) {
											isFinished = true;
										}
									}
									
									// 유효하지 않거나 완료 후 30일이 지났으면 삭제처리
									if(!isValid || isFinished) {
										deleteDirectory(storageFile);
									}
								} else {
									deleteOldContentPath(storageFile.getPath());
								}
							}
						}
					}
				}
			}

			// After removing a unit folder, its parent and then grandparent are removed only if
			// they are left empty, so no empty branches remain.
			private void deleteDirectory(File file) {
				String path = file.getPath();
				String parentPath = path.substring(0, path.lastIndexOf("/"));
				String parentOtherPath = parentPath.substring(0, parentPath.lastIndexOf("/"));
				CommonUtil.deleteDirectory(file);
				deleteDirectory(parentPath);
				deleteDirectory(parentOtherPath);
			}
			
			// Returns false for a missing or non-empty folder and deletes only an empty one.
			public boolean deleteDirectory(String path) {
		        File delDirectory = new File(path);
				if(!delDirectory.exists()) return false;
		        if(delDirectory.listFiles().length != 0) return false;
		        return delDirectory.delete();
			}
		};
		thread.start();		
	}
	
	private void showLoadingBG()
	{
		// The stored count cycles through 0 to 3: any value above 3 resets to 0 and picks the
		// background drawable offset from loading_bg01, which requires the four background
		// drawables to have consecutive resource ids.
		mLoginCnt = Preferences.getLoginCnt(mContext);

		if(mLoginCnt > 3) {
			Preferences.setLoginCnt(mContext, 0);
			mLoginCnt = 0;
		}
		mLinearBackground.setBackgroundResource(R.drawable.loading_bg01+mLoginCnt);

		// Stored and switched on after incrementing, so the tips use cases 1 to 4; e.g. a stored 3
		// shows the fourth background, saves 4 and shows tip 4, and the next launch resets to 0.
		Preferences.setLoginCnt(mContext, ++mLoginCnt);
		LinearLayout parent_layout1 = findViewById(R.id.sync_ing_parent_layout1);
		LinearLayout parent_layout2 = findViewById(R.id.sync_ing_parent_layout2);
		// Large and bigger screens get 23dp text, smaller screens 18dp.
		boolean isLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		switch(mLoginCnt) {
			// Each tip is split into TextViews across two rows, with mTypeface on the emphasized
			// piece and mTypeface2 on the rest.
			case 1:
				TextView rect01_1 = new TextView(this);
				rect01_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect01_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect01_1.setTextColor(Color.parseColor("#333333"));
				rect01_1.setText("스마트베플리 학습을 모두 재미있게 마쳤나요?");
				rect01_1.setTypeface(mTypeface2);
				parent_layout1.addView(rect01_1);

				TextView rect01_2 = new TextView(this);
				rect01_2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect01_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect01_2.setTextColor(Color.parseColor("#333333"));
				rect01_2.setText("이제 평가로 자신의 ");
				rect01_2.setTypeface(mTypeface2);
				parent_layout2.addView(rect01_2);

				TextView rect01_3 = new TextView(this);
				rect01_3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect01_3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect01_3.setTextColor(Color.parseColor("#333333"));
				rect01_3.setText("실력을 확인");
				rect01_3.setTypeface(mTypeface);
				parent_layout2.addView(rect01_3);

				TextView rect01_4 = new TextView(this);
				rect01_4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect01_4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect01_4.setTextColor(Color.parseColor("#333333"));
				rect01_4.setText("해 보세요.");
				rect01_4.setTypeface(mTypeface2);
				parent_layout2.addView(rect01_4);
				break;
			case 2:
				TextView rect02_1 = new TextView(this);
				rect02_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect02_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect02_1.setTextColor(Color.parseColor("#333333"));
				rect02_1.setText("본 학습 완료 후에는 ");
				rect02_1.setTypeface(mTypeface2);
				parent_layout1.addView(rect02_1);

				TextView rect02_2 = new TextView(this);
				rect02_2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect02_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect02_2.setTextColor(Color.parseColor("#333333"));
				rect02_2.setText("단어 연습, 문장 연습, 문단 연습, 받아쓰기 ");
				rect02_2.setTypeface(mTypeface);
				parent_layout1.addView(rect02_2);

				TextView rect02_3 = new TextView(this);
				rect02_3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect02_3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect02_3.setTextColor(Color.parseColor("#333333"));
				rect02_3.setText("등");
				rect02_3.setTypeface(mTypeface2);
				parent_layout1.addView(rect02_3);

				TextView rect02_4 = new TextView(this);
				rect02_4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect02_4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect02_4.setTextColor(Color.parseColor("#333333"));
				rect02_4.setText("인공지능 기반의 다양한 반복 훈련으로 배운 내용을 내 것으로 만듭니다.");
				rect02_4.setTypeface(mTypeface2);
				parent_layout2.addView(rect02_4);
				break;
			case 3:
				TextView rect03_1 = new TextView(this);
				rect03_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect03_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect03_1.setTextColor(Color.parseColor("#333333"));
				rect03_1.setText("학습부터 평가까지 ");
				rect03_1.setTypeface(mTypeface2);
				parent_layout1.addView(rect03_1);

				TextView rect03_2 = new TextView(this);
				rect03_2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect03_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect03_2.setTextColor(Color.parseColor("#333333"));
				rect03_2.setText("1:1 맞춤형 완전 학습 시스템");
				rect03_2.setTypeface(mTypeface);
				parent_layout1.addView(rect03_2);
				break;
			case 4:
				TextView rect04_1 = new TextView(this);
				rect04_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect04_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect04_1.setTextColor(Color.parseColor("#333333"));
				rect04_1.setText("녹음활동에서는 먼저 원어민 발음을 잘 듣고 마이크 아이콘에");
				rect04_1.setTypeface(mTypeface2);
				parent_layout1.addView(rect04_1);

				TextView rect04_2 = new TextView(this);
				rect04_2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect04_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect04_2.setTextColor(Color.parseColor("#333333"));
				rect04_2.setText("불이 들어오면 따라 읽은 뒤 ");
				rect04_2.setTypeface(mTypeface2);
				parent_layout2.addView(rect04_2);

				TextView rect04_3 = new TextView(this);
				rect04_3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect04_3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect04_3.setTextColor(Color.parseColor("#333333"));
				rect04_3.setText("OK버튼");
				rect04_3.setTypeface(mTypeface);
				parent_layout2.addView(rect04_3);

				TextView rect04_4 = new TextView(this);
				rect04_4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rect04_4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLargeScreen ? 23 : 18);
				rect04_4.setTextColor(Color.parseColor("#333333"));
				rect04_4.setText("을 눌러야 올바르게 녹음됩니다.");
				rect04_4.setTypeface(mTypeface2);
				parent_layout2.addView(rect04_4);
				break;
		}
	}
}
