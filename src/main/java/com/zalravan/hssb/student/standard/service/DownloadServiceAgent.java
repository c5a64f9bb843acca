/*
 * Runs a one-at-a-time download queue on a Handler's looper. Requests arrive as broadcasts on the
 * service-agent action and results go out on the receive-event action. The queue is loaded from
 * the database as download contents, each holding unit files, and a cursor (mInxContent, mInxUnit)
 * walks through it. One DownTask at a time fetches the current unit, and onPostExecute advances
 * the cursor and schedules the next unit. Per-UID traffic is sampled and added to database
 * counters, and network, storage and preference changes start or stop downloading. registReceiver
 * must run before requests are received; unregistReceiver clears mMainService, after which every
 * Response method and checkTraffic return early.
 */
package com.zalravan.hssb.student.standard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.db.DatabaseData.DownloadContent;
import com.zalravan.hssb.student.standard.db.DatabaseData.DownloadContent.UnitFile;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Log4jHelper;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.StorageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Handler messages drive the work: AgentEvent.BASE carries a download command in arg1, and
 * AgentEvent.CHECK_TRAFFIC triggers a periodic traffic sample.
 */
@SuppressWarnings("deprecation")
public class DownloadServiceAgent extends Handler implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String LOG_TAG = "[DownloadService]";

	/**
	 * Delay before a scheduled DOWNLOAD_START message is handled, 100 ms.
	 */
	private static final int MSG_DELAY_MILLIS = 100; 
	/**
	 * Traffic sampling period while connected: 1000 * 10 = 10,000 ms.
	 */
	private static final int MSG_TRAFFIC_INTERVAL = 1000 * 10; 
	/**
	 * 1024 * 1024 * 40 = 41,943,040 bytes (40 MiB) must be free before a unit is fetched.
	 */
	private static final int MINIMUM_FREE_SPACE = 1024 * 1024 * 40; 

	/**
	 * Static, so it is shared by every instance; it is set in the constructor and nulled in
	 * unregistReceiver.
	 */
	private static DownloadService mMainService = null;
	private DatabaseUtil mDbUtil = null;
	private WifiManager mWifiMgr = null;

	/**
	 * Set only by stop() and cleared only by start(), so network and preference events cannot
	 * restart a download the user stopped.
	 */
	private boolean mUserCanceled = false;
	/**
	 * Set true when the scheduled DOWNLOAD_START message is handled; ResponseStart broadcasts only
	 * while this is false.
	 */
	private boolean mIsDownloading = false;

	/**
	 * Non-null from the moment a task is created until onPostExecute or cancel() clears it;
	 * isRunningDownTask checks nothing else.
	 */
	private DownTask mDownTask = null;

	int mUID = android.os.Process.myUid();
	/**
	 * Traffic baselines; -1 equals TrafficStats.UNSUPPORTED and means no baseline has been taken
	 * yet.
	 */
	long mTX = -1;
	long mRX = -1;
	long mMobileTX = -1;
	long mMobileRX = -1;
	private final int NET_TRAFFIC_NONE = 0x00;
	private final int NET_TRAFFIC_ALL = 0x01;
	private final int NET_TRAFFIC_MOBILE = 0x02;
	/**
	 * Bit flags; with both set, total usage and mobile-only usage are each recorded.
	 */
	private int mNetTrafficType = NET_TRAFFIC_ALL | NET_TRAFFIC_MOBILE;
	/**
	 * Network type from the last connectivity broadcast, or -1 when there is no active network or
	 * its type is not handled.
	 */
	private int mNetType = -1;
	private NetworkInfo.State mNetState =  NetworkInfo.State.UNKNOWN;

	/**
	 * Units are downloaded in list order; next() treats a leading run of contents with mPriority
	 * as a group that is dropped once finished.
	 */
	private ArrayList<DownloadContent> mList = new ArrayList<DownloadContent>();
	/**
	 * The cursor is -1/-1 when the queue is empty; hasDownloadContent is true only when it points
	 * at an existing unit.
	 */
	private int mInxContent = -1;
	private int mInxUnit = -1;
	/**
	 * Last unit returned by getCurrent; it keeps its old value when the cursor is out of range.
	 */
	private UnitFile mCurrUnit = null;

	/**
	 * With 1, a failed unit is tried once more before DOWNLOAD_FAIL is broadcast.
	 */
	private final int MAX_RETRY_COUNT = 1;
	private int mRetryCount = 0;

	/**
	 * Unit counts used for progress: total units and the 1-based position of the current unit.
	 */
	public class CountInfo {
		public int total=0;
		public int curr=0;
		public CountInfo() {}
		public CountInfo(int totalCount, int currCount) {
			total = totalCount;
			curr = currCount;
		}
	}

	/**
	 * Each receiver is null while it is not registered, which lets registReceiver and
	 * unregistReceiver be called repeatedly.
	 */
	protected NetworkChangeReceiver mNetChangeReceiver = null;
	protected WifiStateReceiver mWifiSeateReceiver = null;
	protected StorageStateReceiver mStorageStateReceiver = null;
	protected RequestAgentEventReceiver mRequestAgentEvent = null;
	private Logger mLogger;

	/**
	 * Sends a request broadcast that RequestAgentEventReceiver maps to start(); a null context
	 * sends nothing.
	 */
	public static void RequestStart(Context context) {
		if (context != null) {
			Intent intent =
					DownloadServiceAgent.getIntent(AgentEvent.DOWNLOAD_START, true);
			context.sendBroadcast(intent);
		}
	}

	public static void RequestStop(Context context) {
		if (context != null) {
			Intent intent =
					DownloadServiceAgent.getIntent(AgentEvent.DOWNLOAD_STOP, true);
			context.sendBroadcast(intent);
		}
	}

	public static void RequestUpdate(Context context) {
		if (context != null) {
			Intent intent =
					DownloadServiceAgent.getIntent(AgentEvent.CONTENTS_UPDATE, true);
			context.sendBroadcast(intent);
		}
	}

	public static void RequestState(Context context) {
		if (context != null) {
			Intent intent =
					DownloadServiceAgent.getIntent(AgentEvent.DOWNLOAD_STATE, true);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Skipped while already downloading, so repeated startDownload calls during a transfer do not
	 * repeat the start event.
	 */
	private void ResponseStart() {
		if (mMainService != null && !IsDownloading()) {
			Intent intent =
					DownloadServiceAgent.getIntent(AgentEvent.DOWNLOAD_START, false);
			mMainService.sendBroadcast(intent);
		}
	}

	private void ResponseStop() {
		if (mMainService == null) {
			return;
		}
		// The notification is hidden only when the queue has no current unit, so a stop with work
		// remaining keeps it shown.
		if (!hasDownloadContent()) {
			setNotification(false);
		}

		Intent intent =
				DownloadServiceAgent.getIntent(AgentEvent.DOWNLOAD_STOP, false);
		mMainService.sendBroadcast(intent);
	}

	private void ResponseStartLearning() {
		if (mMainService == null) {
			return;
		}

		Intent intent =
				DownloadServiceAgent.getIntent(AgentEvent.START_LEARNING, false);
		mMainService.sendBroadcast(intent);
	}

	private void ResponseUpdate() {
		if (mMainService == null) {
			return;
		}

		Intent intent =
				DownloadServiceAgent.getIntent(AgentEvent.CONTENTS_UPDATE, false);
		mMainService.sendBroadcast(intent);
	}

	private void ResponseDownloadComplete() {
		if (mMainService == null) {
			return;
		}

		Intent intent =
				DownloadServiceAgent.getIntent(AgentEvent.DOWNLOAD_COMPLETE, false);
		mMainService.sendBroadcast(intent);
	}

	/**
	 * Reports a failure and hides the notification; onPostExecute calls it only after the retry
	 * allowance is used up.
	 */
	private void ResponseFail(int reason, int responseCode, String responseInfo) {
		if (mMainService == null) {
			return;
		}
		setNotification(false);

		Intent intent =
				DownloadServiceAgent.getIntent(AgentEvent.DOWNLOAD_FAIL, false);

		intent.putExtra("fail_reason", reason);
		// response code details are only sent for server response failures
		if (AgentEvent.REASON_NET_ERROR == reason) {
			intent.putExtra("response_code", responseCode);
			intent.putExtra("response_info", responseInfo);
		}
		mMainService.sendBroadcast(intent);
	}

	/**
	 * Broadcasts two progress pairs: one over the whole queue and one over the leading priority
	 * contents only.
	 */
	private void ResponseState() {
		if (mMainService == null) {
			return;
		}

		CountInfo totalState = getDownloadState(false);
		CountInfo priorityState = getDownloadState(true);

		Intent intent =
				DownloadServiceAgent.getIntent(AgentEvent.DOWNLOAD_STATE, false);

		intent.putExtra("total_position", totalState.curr);
		intent.putExtra("total_count", totalState.total);
		intent.putExtra("priority_position", priorityState.curr);
		intent.putExtra("priority_count", priorityState.total);

		mMainService.sendBroadcast(intent);
	}

	/**
	 * Tells listeners to check the LTE connection, then stops the transfer without setting
	 * mUserCanceled, so later network events can resume it.
	 */
	private void ResponseLTE() {
		if (mMainService == null) {
			return;
		}

		Intent intent =
				DownloadServiceAgent.getIntent(AgentEvent.CHECK_LTE,false);

		mMainService.sendBroadcast(intent);

		stopDownload();
	}

	/**
	 * bServiceAgent true builds a request that this agent handles; false builds an event for other
	 * listeners. From Android 14 on, the intent is limited to the app package.
	 */
	private static Intent getIntent(int event, boolean bServiceAgent) {

		Intent intent=null;

		if (bServiceAgent) {
			intent = new Intent("com.zalravan.hssb.student.standard.service.ACTION_SERVICE_AGENT");
		} else {
			intent = new Intent("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT");
		}

		intent.putExtra("event_type", event);

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
			intent.setPackage("com.zalravan.hssb.student.standard");
		}


		return intent;
	}

	/**
	 * Guards run in this order: a current unit must exist, the user must not have cancelled, and a
	 * network must be available. Calling removeMessages first collapses repeated calls into one
	 * pending DOWNLOAD_START, which is handled 100 ms later in agentEventProc.
	 */
	private void startDownload() {
		removeMessages(AgentEvent.BASE);
		Log.w(LOG_TAG,"startDownload()");

		if (!hasDownloadContent()) {

			Log.w(LOG_TAG,"has not download content!");
			mIsDownloading = false;
			return;
		}
		if (mUserCanceled) {

			Log.e(LOG_TAG,"mUserCanceled:"+mUserCanceled);
			mIsDownloading = false;
			return;
		}

		// Only a missing network is reported as a failure; an empty queue or a user cancel returns
		// without notice.
		if (!CommonUtil.isAvailableNetwork(mMainService, false)) {

			Log.e(LOG_TAG,"not exist activate network");
			mIsDownloading = false;
			ResponseFail(AgentEvent.REASON_NOT_AVAILABLE_NETWORKS, 0, "");
			return;
		}

		if (!isRunningDownTask()) {
			sendMessageDelayed(obtainMessage(AgentEvent.BASE, AgentEvent.DOWNLOAD_START, 0, null), MSG_DELAY_MILLIS);
			ResponseStart();
		}else   Log.e(LOG_TAG, "mDownTask is Running!!!");
	}

	/**
	 * Cancels any running task and reports the stop, but leaves mUserCanceled alone. That is the
	 * difference from stop().
	 */
	private void stopDownload() {
		removeMessages(AgentEvent.BASE);
		Log.w(LOG_TAG,"stopDownload()");

		if (isRunningDownTask()) {
			mDownTask.cancel();
		}

		mIsDownloading = false;
		ResponseStop();
	}

	/**
	 * Called after a unit succeeds, with a valid cursor. Example: queue [A(priority, 2 units),
	 * B(not priority)] with the cursor at A unit 1. Because 1 + 1 is not below 2 and B is not
	 * priority, indices 0..0 are removed and mInxContent becomes 0, pointing at B. The completion
	 * and learning events are sent and mInxUnit resets to 0. On the last unit of the last content,
	 * removeAll empties the queue.
	 */
	private void next() {
		if(mList != null) { 
			DownloadContent content =null;
			int size = mList.size();

			if(mInxContent < size) { 

				content = mList.get(mInxContent);

				if(mInxUnit + 1 < content.mUnitFileList.size()) {
					mInxUnit++;
				} else {
					if(mInxContent + 1 < size) {
						boolean isPriority = false;
						if(content.mPriority) {
							// Looks ahead at the next content; only a priority-to-normal boundary
							// removes the finished priority group.
							content = mList.get(mInxContent+1);
							if(!content.mPriority) {
								try {
									// Removes backwards from the current index down to 0, so
									// earlier indices stay valid while removing.
									for(int i=mInxContent; 0<=i; i--)
										mList.remove(i);
									mInxContent = 0;
									isPriority = true;
								} catch(Exception e) {
									CommonUtil.writeLog(mMainService.getApplicationContext(), mLogger, e.fillInStackTrace().toString());
									e.printStackTrace();
								}
								ResponseDownloadComplete(); 
								ResponseStartLearning();
							}
						}
						// After the removal, index 0 already points at the next content, so the
						// index is not incremented.
						if(!isPriority)
							mInxContent++;
						mInxUnit = 0;
					} else { 
						ResponseDownloadComplete(); 
						if (content.mPriority) 
							ResponseStartLearning(); 
						removeAll();
					}
				}
				return;
			}
		} 
	}

	/**
	 * Stops any transfer, then empties every content's unit list and the queue and resets the
	 * cursor to -1. After this, hasDownloadContent is false.
	 */
	private void removeAll() {
		stopDownload();

		if(mList == null)
			return;

		for (int i=0; i< mList.size(); i++) {
			DownloadContent content = mList.get(i);
			if (content != null) {
				content.mUnitFileList.clear();
			}
		}
		mList.clear();
		mInxContent = -1;
		mInxUnit = -1;
		mCurrUnit = null;
		mIsDownloading = false;
	}

	/**
	 * Counts the current unit as done. Example: [A(priority, 2), B(priority, 3), C(normal, 4)]
	 * with the cursor at B unit 0. With isLearning true, the loop stops at C, giving total 5 and
	 * curr 2 + 1 = 3. With isLearning false, it gives total 9 and curr 3.
	 */
	private CountInfo getDownloadState(boolean isLearning) {
		int total=0;
		int curr=0;

		DownloadContent content = null;

		int inxContent = 0;
		for(Iterator<DownloadContent> iter=mList.iterator(); iter.hasNext();) {
			content = iter.next();
			if(false!=isLearning && !content.mPriority)
				break; 
			total += content.mUnitFileList.size();
			if(inxContent == mInxContent) {
				curr += mInxUnit +1;
			} else if(inxContent < mInxContent) {
				curr += content.mUnitFileList.size();
			}

			inxContent++;
		}
		return new CountInfo(total, curr);
	}

	/**
	 * Updates mCurrUnit only when the cursor is in range; otherwise it returns the previously
	 * cached unit, which is null after removeAll.
	 */
	private UnitFile getCurrent() {
		if(mList == null )
			return null;

		if(0 <= mInxContent && mInxContent < mList.size()) {
			DownloadContent content = mList.get(mInxContent);
			if(0 <= mInxUnit && mInxUnit < content.mUnitFileList.size()) {
				mCurrUnit = content.mUnitFileList.get(mInxUnit);
			}
		}

		return mCurrUnit;
	}

	private boolean hasDownloadContent() {
		if(mList == null )
			return false;

		if(0 <= mInxContent && mInxContent < mList.size()) {
			DownloadContent content = mList.get(mInxContent);
			if(0 <= mInxUnit && mInxUnit < content.mUnitFileList.size()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A user start clears the retry count and the cancel flag, so guarded restarts are allowed
	 * again.
	 */
	private void start() {
		mRetryCount = 0;
		mUserCanceled = false; 
		startDownload();
	}

	/**
	 * A user stop sets mUserCanceled, which blocks every later startDownload until start() runs.
	 */
	private void stop() {
		mUserCanceled = true; 
		stopDownload();
	}

	/**
	 * Drops the current queue, stopping any transfer, and reloads it from the database. The cursor
	 * is set only when the first content has at least one unit; otherwise it stays -1 and no
	 * download can start. The state is broadcast in both cases.
	 */
	private void update() {

		removeAll();

		mDbUtil = DatabaseUtil.getInstance(mMainService);
		if(mDbUtil == null) {
			return;
		}

		mList = mDbUtil.selectDownloadContent(); 

		if(mList.size() > 0) {
			if(mList.get(0).mUnitFileList.size() > 0) {
				mInxContent = 0;
				mInxUnit = 0;
				ResponseState();
				ResponseUpdate(); 
				return;
			}
		}

		ResponseState(); 
	}

	/**
	 * The database helper is taken here only when external storage is mounted; update() fetches it
	 * again.
	 */
	public DownloadServiceAgent(Looper looper, DownloadService mainService) {
		super(looper);
		mLogger = Log4jHelper.getLogger(getClass().getSimpleName());

		mMainService = mainService;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mDbUtil = DatabaseUtil.getInstance(mMainService);
		}

		mWifiMgr = (WifiManager) mMainService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiMgr.startScan();
	}

	public boolean IsDownloading() {
		return mIsDownloading;
	}

	private boolean isRunningDownTask() {
		return ((null != mDownTask) ? true : false);
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
			case AgentEvent.BASE: // agent event
				agentEventProc(msg.arg1);
				break;

			case AgentEvent.CHECK_TRAFFIC: // periodic traffic check
				checkTraffic(mNetType, mNetState, true);
				break;

			default:
				Log.e(LOG_TAG, "handleMessage:" + msg.what);
				break;
		}
	}

	/**
	 * DOWNLOAD_START creates a task only when none is running and the cursor yields a unit.
	 * DOWNLOAD_STOP only clears the flag.
	 */
	private void agentEventProc(int what) {
		switch (what) {
			case AgentEvent.DOWNLOAD_START:
				mIsDownloading = true;

				Log.w(LOG_TAG, "agentEventProc=AGENT_EVENT_START");
				if (!isRunningDownTask()) {
					UnitFile unitFile = getCurrent();
					if (unitFile != null) {
						mDownTask = new DownTask();
						mDownTask.execute(unitFile);
					}
				}
				break;

			case AgentEvent.DOWNLOAD_STOP:
				mIsDownloading = false;
				Log.w(LOG_TAG, "agentEventProc=AGENT_EVENT_STOP");
				break;
		}
	}

	/**
	 * Each receiver is registered once, guarded by its null field. The request receiver is not
	 * exported from Android 13 on, so only this app can send it commands. The connectivity, media
	 * and Wi-Fi receivers pass RECEIVER_EXPORTED from Android 14 on, because those actions come
	 * from the system.
	 */
	protected void registReceiver() {
		if (mMainService != null) {

			if (null == mNetChangeReceiver) {
				mNetChangeReceiver = new NetworkChangeReceiver();
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					mMainService.registerReceiver(mNetChangeReceiver,
							new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),Context.RECEIVER_EXPORTED);
				}
				else{
					mMainService.registerReceiver(mNetChangeReceiver,
							new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				}
			}

			if (null == mStorageStateReceiver) {
				mStorageStateReceiver = new StorageStateReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				filter.addAction(Intent.ACTION_MEDIA_EJECT);
				filter.addAction(Intent.ACTION_MEDIA_REMOVED);
				// Media broadcasts carry a file: URI, so without this scheme the filter would not
				// match them.
				filter.addDataScheme("file");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					mMainService.registerReceiver(mStorageStateReceiver, filter,Context.RECEIVER_EXPORTED);
				}
				else{
					mMainService.registerReceiver(mStorageStateReceiver, filter);
				}
			}

			if (null == mRequestAgentEvent) {
				mRequestAgentEvent = new RequestAgentEventReceiver();

				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
					mMainService.registerReceiver(mRequestAgentEvent,
							new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_SERVICE_AGENT"),
							Context.RECEIVER_NOT_EXPORTED);
				}
				else{
					mMainService.registerReceiver(mRequestAgentEvent,
							new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_SERVICE_AGENT"));
				}
			}

			SharedPreferences pref = Preferences.getPref(mMainService);
			if (null != pref) {

				pref.registerOnSharedPreferenceChangeListener(this);
			}

			if (null == mWifiSeateReceiver) {
				IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);

				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				mWifiSeateReceiver = new WifiStateReceiver();
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					mMainService.registerReceiver(mWifiSeateReceiver, filter,Context.RECEIVER_EXPORTED);
				}
				else{
					mMainService.registerReceiver(mWifiSeateReceiver, filter);
				}

			}
		}
	}

	/**
	 * Unregisters whichever receivers are present and the preference listener, then clears
	 * mMainService last, because the calls above still need it.
	 */
	protected void unregistReceiver() {
		if (mMainService == null) {
			return;
		}

		if (null != mNetChangeReceiver) {
			mMainService.unregisterReceiver(mNetChangeReceiver);
			mNetChangeReceiver = null;
		}

		if (null != mStorageStateReceiver) {
			mMainService.unregisterReceiver(mStorageStateReceiver);
			mStorageStateReceiver = null;
		}

		if (null != mRequestAgentEvent) {
			mMainService.unregisterReceiver(mRequestAgentEvent);
			mRequestAgentEvent = null;
		}

		if (null != mWifiSeateReceiver) {
			mMainService.unregisterReceiver(mWifiSeateReceiver);
			mWifiSeateReceiver = null;
		}

		SharedPreferences pref = Preferences.getPref(mMainService);
		if (null != pref) {

			pref.unregisterOnSharedPreferenceChangeListener(this);
		}

		mMainService = null;
	}

	/**
	 * Takes one final sample with the timer off, so the periodic CHECK_TRAFFIC message is removed
	 * and not rescheduled.
	 */
	protected void stopCheckingTraffic() {
		checkTraffic(mNetType, mNetState, false);
	}

	/**
	 * While connected, the first call records baselines and later calls add the difference since
	 * the last sample. Example: mTX 1000 → 1500 and mRX 2000 → 2600 gives 1100 bytes. When the
	 * database write fails, the baselines are restored so those bytes are counted next time. When
	 * not connected, a final difference is recorded and the baselines reset to UNSUPPORTED.
	 * Synchronized so the handler and the receivers never interleave baseline updates.
	 */
	private synchronized void checkTraffic(int netType, NetworkInfo.State netState, boolean bStartTimer) {
		// Any pending periodic sample is dropped first, so at most one timer message exists.
		removeMessages(AgentEvent.CHECK_TRAFFIC);
		if (NET_TRAFFIC_NONE == mNetTrafficType) {

			return;
		}

		if (null == mMainService) {
			return;
		}

		if (NetworkInfo.State.CONNECTED == netState) {

			long usedBytes = 0;
			long currTX = -1;
			long currRX = -1;
			long nextTX = TrafficStats.getUidTxBytes(mUID);
			long nextRX = TrafficStats.getUidRxBytes(mUID);

			if (0 < (mNetTrafficType & NET_TRAFFIC_ALL)) {
				currTX = mTX;
				if (TrafficStats.UNSUPPORTED == mTX) {
					mTX = nextTX;

				} else {
					if (TrafficStats.UNSUPPORTED != nextTX) {
						usedBytes += (nextTX - currTX);
						mTX = nextTX;
					} else {
						currTX = TrafficStats.UNSUPPORTED;
					}
				}

				currRX = mRX;

				if (TrafficStats.UNSUPPORTED == mRX) {
					mRX = nextRX;

				} else {
					if (TrafficStats.UNSUPPORTED != nextRX) {
						usedBytes += (nextRX - currRX);
						mRX = nextRX;
					} else {
						currRX = TrafficStats.UNSUPPORTED;
					}
				}

				// A zero or negative difference (for example, after counters reset) is not
				// written.
				if (0 < usedBytes && null != mDbUtil) {

					Log.w(LOG_TAG,"usedBytes(all):"+usedBytes);
					if (!mDbUtil.addNetworkUsed((int) usedBytes, false)) {

						mTX = currTX;
						mRX = currRX;
					}
				}
			}

			if (0 < (mNetTrafficType & NET_TRAFFIC_MOBILE)) {
				// Mobile usage is counted only while the active network is mobile, using baselines
				// separate from the total ones.
				if (ConnectivityManager.TYPE_MOBILE == netType) {
					usedBytes = 0;

					if (TrafficStats.UNSUPPORTED == mMobileTX) {
						mMobileTX = nextTX;

					} else {
						if (TrafficStats.UNSUPPORTED != nextTX) {
							currTX = mMobileTX;
							usedBytes += (nextTX - currTX);
							mMobileTX = nextTX;
						}
					}

					if (TrafficStats.UNSUPPORTED == mMobileRX) {
						mMobileRX = nextRX;

					} else {
						if (TrafficStats.UNSUPPORTED != nextRX) {
							currRX = mMobileRX;
							usedBytes += (nextRX - currRX);
							mMobileRX = nextRX;
						}
					}

					if (0 < usedBytes && null != mDbUtil) {
						Log.w(LOG_TAG,"usedBytes(mobile):"+usedBytes);

						if (!mDbUtil.addNetworkUsed((int) usedBytes)) {
							mMobileTX = currTX;
							mMobileRX = currRX;
						}
					}
				}
			}

			// The timer is re-armed only in the connected branch, so sampling pauses until the
			// network connects again.
			if (bStartTimer) {
				sendEmptyMessageDelayed(AgentEvent.CHECK_TRAFFIC, MSG_TRAFFIC_INTERVAL);
			}
		} else {
			long usedBytes = 0;
			long currTX = -1;
			// A 0 here means the counter has not been read yet in this call; the mobile block
			// below reads it only in that case.
			long nextTX = 0;
			long currRX = -1;
			long nextRX = 0;

			if (0 < (mNetTrafficType & NET_TRAFFIC_ALL)) {
				currTX = mTX;
				if (-1 != mTX) {
					nextTX = TrafficStats.getUidTxBytes(mUID);
					if (TrafficStats.UNSUPPORTED != nextTX) {
						usedBytes += (nextTX - currTX);
					} else {
						currTX = TrafficStats.UNSUPPORTED;
					}
					mTX = TrafficStats.UNSUPPORTED;
				}

				currRX = mRX;

				if (-1 != mRX) {
					nextRX = TrafficStats.getUidRxBytes(mUID);
					if (TrafficStats.UNSUPPORTED != nextRX) {
						usedBytes += (nextRX - currRX);
					} else {
						currRX = TrafficStats.UNSUPPORTED;
					}
					mRX = TrafficStats.UNSUPPORTED;
				}

				if (0 < usedBytes && null != mDbUtil) {
					if (!mDbUtil.addNetworkUsed((int) usedBytes, false)) {
						Log.w(LOG_TAG,"usedBytes(all):"+usedBytes);

						mTX = currTX;
						mRX = currRX;
					}
				}
			}

			if (0 < (mNetTrafficType & NET_TRAFFIC_MOBILE)) {
				usedBytes = 0;

				if (-1 != mMobileTX) {
					if (0 == nextTX) {
						nextTX = TrafficStats.getUidTxBytes(mUID);
					}

					if (TrafficStats.UNSUPPORTED != nextTX) {
						currTX = mMobileTX;
						usedBytes += (nextTX - currTX);
					}
					mMobileTX = TrafficStats.UNSUPPORTED;
				}

				if (-1 != mMobileRX) {
					if (0 == nextRX) {
						nextRX = TrafficStats.getUidRxBytes(mUID);
					}

					if (TrafficStats.UNSUPPORTED != nextRX) {
						currRX = mMobileRX;
						usedBytes += (nextRX - currRX);
					}
					mMobileRX = TrafficStats.UNSUPPORTED;
				}

				if (0 < usedBytes && null != mDbUtil) {
					if (!mDbUtil.addNetworkUsed((int) usedBytes)) {
						Log.w(LOG_TAG,"usedBytes(mobile):"+usedBytes);

						mMobileTX = currTX;
						mMobileRX = currRX;
					}
				}
			}
		}
	}

	/**
	 * Maps event_type to commands; a missing extra yields 0, which matches no case.
	 */
	public class RequestAgentEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (null == action) {
				return;
			} else if (action.equalsIgnoreCase("com.zalravan.hssb.student.standard.service.ACTION_SERVICE_AGENT")) {
				int eventType = intent.getIntExtra("event_type", 0);
				switch (eventType) {
					case AgentEvent.DOWNLOAD_START:
						start();
						break;
					case AgentEvent.DOWNLOAD_STOP:
						stop();
						break;
					case AgentEvent.CONTENTS_UPDATE:
						update();
						break;
					case AgentEvent.DOWNLOAD_STATE:
						ResponseState();
						break;
					case AgentEvent.CHECK_LTE:
						ResponseLTE();
					default:
						break;
				}
			}
		}
	}

	/**
	 * Samples traffic on every connectivity change, then starts downloading when Wi-Fi, Ethernet
	 * or mobile connects. On a disconnect, it stops only if no other network is available. The
	 * stored network type is -1 unless the state is CONNECTED.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				return;
			}

			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// With no network info, mNetState keeps its previous value; only the type is reset.
			if (null == info) {
				mNetType = -1;
				Preferences.setNetworkType(mMainService, mNetType);

				Log.e(LOG_TAG,"[NetworkChangeReceiver] None Active Network!!!");

				return;
			}

			mNetType = info.getType();
			mNetState = info.getState();

			checkTraffic(mNetType, mNetState, true);

			Log.e(LOG_TAG,"[NetworkChangeReceiver] type : " + mNetType + " netState : " + mNetState);

			switch (mNetType) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_ETHERNET:
					if (NetworkInfo.State.CONNECTED == mNetState) {
						startDownload();
					} else if (NetworkInfo.State.DISCONNECTED == mNetState || NetworkInfo.State.DISCONNECTING == mNetState) {
						if(!CommonUtil.isAvailableNetwork(mMainService, true)) {
							stopDownload();
						}
					}
					break;

				case ConnectivityManager.TYPE_MOBILE:
					if (NetworkInfo.State.CONNECTED == mNetState) {
						startDownload();
					} else if (NetworkInfo.State.DISCONNECTED == mNetState || NetworkInfo.State.DISCONNECTING == mNetState) {
						if(!CommonUtil.isAvailableNetwork(mMainService, true)) {
							stopDownload();

						}
					}
					break;

				default:
					mNetType = -1;
					break;
			}

			if (NetworkInfo.State.CONNECTED == mNetState) {
				Preferences.setNetworkType(mMainService, mNetType);
			} else {
				Preferences.setNetworkType(mMainService, -1);
			}
		}
	}

	/**
	 * Fetches one unit per execution. doInBackground returns 0 on success and -1 on any failure,
	 * with mFailReason, mResCode and mResInFo describing the failure for ResponseFail.
	 */
	private class DownTask extends AsyncTask<UnitFile, Integer, Integer> {

		private final int CONN_TIMEOUT = 1000*10;
		private final int READ_TIMEOUT = 1000*10;

		private boolean mIsCanceled = false;
		private File mFile = null;
		private UnitFile mUnit = null;
		private int mFailReason = AgentEvent.REASON_NO_ERROR;
		private int mResCode = 200;
		private String mResInFo = "";

		/**
		 * Acquires the service lock and shows the notification; the lock is released in
		 * onPostExecute, or in cancel(), since a cancelled AsyncTask does not call onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			if (null != mMainService) {
				mMainService.LockAcquire();
				setNotification(true);
			}
		}

		@Override
		protected Integer doInBackground(UnitFile... params) {
			if (1 > params.length) {
				mFailReason = AgentEvent.REASON_UNKNOWN_ERROR;
				return -1;
			}

			mUnit = params[0];

			String externalStorageState = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

				Log.e(LOG_TAG,"ExternalStorageState : MEDIA_UNMOUNTED");
				mFailReason = AgentEvent.REASON_UNMOUNTED_STORAGE;
				return -1;
			}

			Log.e(LOG_TAG,"Download URL : " + mUnit.mDownloadUrl);
			Log.e(LOG_TAG,"Download file : " + mUnit.mSavePath);

			// Any earlier file at the save path is removed before the space check, so a partial
			// file does not count against free space.
			File delFile = new File(mUnit.mSavePath);
			if(delFile.exists())
				delFile.delete();

			String storageDirectoryPath = StorageUtil.getStorageDirectoryPath(StorageUtil.INTERNAL_STORAGE);
			long freeSpace = StorageUtil.getStorageFreeSpace(storageDirectoryPath);
			if (0 >= freeSpace) {
				// A free-space result of 0 means no room, and a negative result is treated as
				// unmounted storage.
				mFailReason = (0 == freeSpace) ? AgentEvent.REASON_NOT_ENOUGH_SPACE : AgentEvent.REASON_UNMOUNTED_STORAGE;
				return -1;
			} else if (MINIMUM_FREE_SPACE > freeSpace) {
				mFailReason = AgentEvent.REASON_NOT_ENOUGH_SPACE;
				return -1;
			}

			HttpURLConnection conn = null;
			InputStream inStream = null;
			BufferedInputStream bufin = null;
			FileOutputStream os = null;

			try {
				// The URL string is passed as the scheme-specific part of a URI, so illegal
				// characters such as spaces get quoted and toASCIIString encodes non-ASCII
				// characters.
				URL url = new URL(new URI(null, mUnit.mDownloadUrl, null).toASCIIString());
				conn = (HttpURLConnection) url.openConnection();

				if (null == conn) {
					mFailReason = AgentEvent.REASON_NET_ERROR;
				} else {
					conn.setConnectTimeout(CONN_TIMEOUT);
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setUseCaches(false);
					conn.setDoOutput(false);

					// getResponseCode sends the request; any code other than 200 is a network
					// failure, and for 404 the URL is kept as the response info.
					mResCode = conn.getResponseCode();

					if (HttpURLConnection.HTTP_OK != mResCode) {
						Log.i(LOG_TAG,"RESPONSE CODE:" + mResCode);

						conn.disconnect();
						mFailReason = AgentEvent.REASON_NET_ERROR;
						if (HttpURLConnection.HTTP_NOT_FOUND == mResCode) {
							mResInFo = mUnit.mDownloadUrl;
						}

						return -1;
					}

					inStream = conn.getInputStream();
					bufin = new BufferedInputStream(inStream);

					// Creates the parent directories of the save path before the file is opened.
					mkdirs(mUnit.mSavePath);
					if (mIsCanceled)
						return -1;

					int len = 0;
					byte[] buf = new byte[1024*2];

					mFile = new File(mUnit.mSavePath);
					os = new FileOutputStream(mFile);

					// Copies in 2 KiB chunks until end of stream or until cancel() sets
					// mIsCanceled.
					while (!mIsCanceled) {
						len = bufin.read(buf);
						if (len == -1) {
							break;
						}
						os.write(buf, 0, len);
					}

					Log.e(LOG_TAG,"mIsCanceled : " + mIsCanceled);
					if (mIsCanceled) {
						return -1;
					}

					// Flushes and syncs to disk before the database row is deleted, so a unit is
					// removed from the queue only after its data is written.
					os.flush();
					os.getFD().sync();
					os.close();

					mFile = null;

					// Deleting the download record keeps the next database reload from queuing
					// this unit again.
					mDbUtil.deleteDownloadContent(mUnit.mDownloadId);
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();

				// Removes the partial file so a failed unit never leaves a truncated copy.
				File f = new File(mUnit.mSavePath);
				if (f.exists()) {
					f.delete();
				}

				CommonUtil.writeLog(mMainService.getApplicationContext(), mLogger, e.fillInStackTrace().toString());
				ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, e);

			} finally {
				// The streams close in any outcome, and the inner finally disconnects even when a
				// close throws.
				try {
					if (bufin != null)		bufin.close();
					if (inStream != null)	inStream.close();
					if (os != null)			os.close();
				} catch (IOException e) {
					e.printStackTrace();
					CommonUtil.writeLog(mMainService.getApplicationContext(), mLogger, e.fillInStackTrace().toString());
				} finally {
					if (null != conn) {
						conn.disconnect();
					}
				}
			}

			return -1;
		}

		/**
		 * mDownTask is cleared first so startDownload can schedule a new task. On success, the
		 * cursor advances and the next unit is scheduled, or the download stops when the queue is
		 * done. On failure, it retries once while a unit remains: the first failure retries and
		 * the second broadcasts DOWNLOAD_FAIL.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (null != mMainService) {
				mMainService.LockRelease();
			}
			mDownTask = null;

			if (result.equals(0)) {
				mRetryCount = 0;
				next();
				ResponseState();
				if(hasDownloadContent()) {
					startDownload(); 
				} else {
					stopDownload();
				}
			} else if (mRetryCount < MAX_RETRY_COUNT && hasDownloadContent()) {
				++mRetryCount;
				Log.i(LOG_TAG,"RETRY COUNT:"+mRetryCount);

				startDownload(); 
			} else {
				mRetryCount = 0;
				ResponseFail(mFailReason, mResCode, mResInFo);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Sets the flag that the read loop checks, cancels the AsyncTask and deletes any partial
		 * file. Then it reports the stop and releases the lock, since onPostExecute will not run.
		 */
		protected void cancel() {

			mIsCanceled = true;
			if (!mDownTask.isCancelled()) {
				super.cancel(true);

				try {
					if (mFile != null && mFile.exists()) {
						mFile.delete();
						mFile = null;
					}
				} catch(Exception e) {
					CommonUtil.writeLog(mMainService.getApplicationContext(), mLogger, e.fillInStackTrace().toString());
					e.printStackTrace();
				}
			}

			ResponseStop();

			if (null != mMainService) {

				mMainService.LockRelease();
			}
			mDownTask = null;
			mIsDownloading = false;
		}
	}

	/**
	 * Turning either data-network setting off stops the download and turning it on restarts it,
	 * subject to startDownload's guards. When Studying becomes false, the download restarts;
	 * becoming true changes nothing. AllowDownloadingOfStudying has no effect here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
		if (null == key) {
			return;
		}else if ("UseDataNetwork".equals(key)) {
			if (!Preferences.getUseDataNetwork(sharedPref)) { 
				stopDownload();
			} else {
				startDownload(); 
			}
		} else if ("DownloadOnUseDataNetwork".equals(key)) {
			if (!Preferences.getDownloadOnDataNetwork(sharedPref)) { 
				stopDownload();
			} else {
				startDownload(); 
			}
		} else if ("Studying".equals(key)) {
			if (!Preferences.getStudying(sharedPref)) { 

				startDownload(); 
			}
		} else if ("AllowDownloadingOfStudying".equals(key)) {

		}
	}

	/**
	 * Builds the directory part of a path from its segments. Example: "/sdcard/app/unit1/file.mp4"
	 * gives "/sdcard/app/unit1", while "/a/b/dir" is kept whole because its last segment has no
	 * dot. Returns true if the directory exists or was created.
	 */
	boolean mkdirs(String path) {
		if (null == path)
			return false;

		StringBuffer useSD = new StringBuffer();

		List<String> urlList = Uri.parse(path).getPathSegments();
		int urlListCnt = urlList.size();
		for (int inx = 0; inx < urlListCnt; inx++) {
			String dir = urlList.get(inx);

			// the last segment is skipped when it looks like a file name
			if (inx == (urlListCnt - 1)) {
				if (!dir.contains(".")) {
					useSD.append(File.separator).append(dir);	
				}
			} else {
				useSD.append(File.separator).append(dir);	
			}
		}

		if (0 >= useSD.length()) {
			return false;
		}

		File f = new File(useSD.toString());
		if (f.exists())
			return true;

		return f.mkdirs();
	}

	/**
	 * A mount of the internal storage directory restarts the download. An unmount whose URI
	 * contains "/mnt/sdcard" stops DownloadService and broadcasts a logout event. Eject is
	 * ignored.
	 */
	public class StorageStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (null == strAction)
				return;

			Log.w(LOG_TAG,"strAction:"+strAction);
			if (strAction.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
				Uri uri = intent.getData();
				if (null != uri) {
					String path = StorageUtil.getStorageDirectoryPath(StorageUtil.INTERNAL_STORAGE);
					if (null != path) {
						// Compares the mounted URI's path with the storage directory, ignoring
						// case, so other volumes do not trigger a restart.
						if (path.equalsIgnoreCase(uri.getPath())) {
							startDownload();
						}

					}
				}
			} else if (strAction.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {

			} else if (strAction.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)) {
				if (null != mMainService) {
					if (intent.getData().toString().contains("/mnt/sdcard")) {

						mMainService.stopService(new Intent(mMainService, DownloadService.class));

						Intent notityIntent = new Intent("ACTIVITY_LOG_OUT_EVENT_STANDARD");
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
							notityIntent.setPackage("com.zalravan.hssb.student.standard");
						}

						mMainService.sendBroadcast(notityIntent);
					}
				}
			}

			return;
		}
	}

	/**
	 * Forwards to the service, and does nothing once unregistReceiver has cleared it.
	 */
	public void setNotification(boolean bStart) {
		if (null == mMainService) {
			return;
		}

		mMainService.setNotification(bStart);
	}

	/**
	 * Stores a signal-level preference: 0 when there is no available network, 4 when Wi-Fi is
	 * connected, -1 when mobile is connected, and 0 when mobile is not connected. Only the
	 * connectivity action is handled, although the filter also lists the Wi-Fi state action.
	 */
	public class WifiStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (mMainService == null) {
				return;
			}

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

				NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (info == null || !info.isAvailable()) {
					Preferences.setWifiSignalLevel(mMainService, 0);

				} else {
					if (ConnectivityManager.TYPE_WIFI == info.getType()) {

						ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						boolean isConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
						if (isConnected) {
							Preferences.setWifiSignalLevel(mMainService, 4);
						} else {
							Preferences.setWifiSignalLevel(mMainService, 0);
						}

					} else if (ConnectivityManager.TYPE_MOBILE == info.getType()) {

						Preferences.setWifiSignalLevel(mMainService, (NetworkInfo.State.CONNECTED == info.getState()) ? -1 : 0);
					}
				}
			}
		}

		/**
		 * Requires a nonzero IP address, a non-null SSID and a supplicant state of COMPLETED. It
		 * then accepts the derived detailed state only when it is OBTAINING_IPADDR or CONNECTED.
		 */
		public boolean isValidWifi() {
			if (null == mWifiMgr) {
				return false;
			}

			WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
			if (null == wifiInfo) {
				return false;
			} else if (0 == wifiInfo.getIpAddress()) {
				return false;
			} else if (null == wifiInfo.getSSID()) {
				return false;
			} else {
				if (!wifiInfo.getSupplicantState().toString().equals("COMPLETED")) {
					return false;
				} else {
					NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
					if (NetworkInfo.DetailedState.OBTAINING_IPADDR == state) {
						return true;
					} else if (NetworkInfo.DetailedState.CONNECTED == state) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
	}

}
