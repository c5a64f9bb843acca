package com.zalravan.hssb.student.standard.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.EtcData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.ui.adapter.FamilyAppListAdapter;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.data.FamilyAppListItem;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FamilyAppActivity extends BaseActivity implements View.OnClickListener, FamilyAppListItem.OnAppItemClickListener {
	private static final String TAG = "[FamilyAppActivity]";

	/**
	 * Swipe limits compared against raw MotionEvent pixel distances and the fling velocity in
	 * pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * True while the flipper layout is the one shown; onClick flips it together with the two
	 * layouts' visibility and the toggle button's background.
	 */
	private boolean mFlipMode = true;
	private GestureDetector mGestureScanner;
	private ViewFlipper mViewFlipper;
	private LinearLayout mFamilyAppFlipper;
	private Button mPrev;
	private Button mNext;
	private TextView mQuit;
	private Button mToggleButton;
	private LinearLayout mPageMark;
	/**
	 * Index of the highlighted page dot, kept equal to the flipper's displayed child; the install
	 * button also reads it as the index of the app to launch.
	 */
	private int mPrevPosition;
	private View mView;
	private LayoutInflater mInflater;

	private LoadingDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		super.overridePendingTransition(0, 0);
		setContentView(R.layout.family_app);
		super.setTitlebarText(getString(R.string.string_family_app_list));
		super.showTitlebarSettingMenu();
		// Fed only from onTouchEvent, so it sees touches that no child view consumed.
		mGestureScanner = new GestureDetector(this, mGestureListener);
		setPreferencesCallback();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume rather than once, so install status is rechecked after the user
		// returns from the store or the package installer.
		initLayout();
	}

	private void initLayout() {
		mListView = (ListView) findViewById(R.id.family_app_listview);
		// The adapter holds mInfoList itself; initListView later clears and refills that same list
		// in place.
		mListAdapter = new FamilyAppListAdapter(this, this, mInfoList);
		mListView.setAdapter(mListAdapter);

		mToggleButton = (Button) findViewById(R.id.family_app_view_mode);
		mQuit = (TextView) findViewById(R.id.btn_quit);
		mToggleButton.setOnClickListener(this);
		mQuit.setOnClickListener(this);

		mFamilyAppList = (LinearLayout) findViewById(R.id.family_app_list_layout);
		mFamilyAppFlipper = (LinearLayout) findViewById(R.id.family_app_flipper_layout);
		mViewFlipper = (ViewFlipper) findViewById(R.id.family_app_flipper);
		mNext = (Button) findViewById(R.id.btn_next);
		mPrev = (Button) findViewById(R.id.btn_prev);
		mNext.setOnClickListener(this);
		mPrev.setOnClickListener(this);
		mPageMark = (LinearLayout) findViewById(R.id.page_mark);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// initViewFlipper must run before initListView because it refreshes each app's mInstall
		// flag, which initListView copies.
		initViewFlipper();
		initListView();
	}

	/**
	 * true loads slide_in_right with slide_out_left; false uses the platform slide_in_left and
	 * slide_out_right.
	 */
	private void setAnimation(boolean state) {
		Animation inFromLeft = null;
		if (state) {
			inFromLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
			mViewFlipper.setOutAnimation(this, R.anim.slide_out_left);
		} else {
			inFromLeft = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
			mViewFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
		}
		mViewFlipper.setInAnimation(inFromLeft);
	}

	/**
	 * Dims the old dot, lights the one for the displayed child and records it. The dot count and
	 * the page count both come from mFamilyApp's size, so the indexes line up; ViewFlipper wraps,
	 * e.g. showNext on the last of 3 pages goes back to index 0.
	 */
	private void currentPageMarker() {
		mPageMark.getChildAt(mPrevPosition).setBackgroundResource(R.drawable.timer_buble_dis);
		mPageMark.getChildAt(mViewFlipper.getDisplayedChild()).setBackgroundResource(R.drawable.timer_buble);
		mPrevPosition = mViewFlipper.getDisplayedChild();
	}

	/**
	 * Inflates one page per app in list order. Every page's install button gets this activity as
	 * listener, so onClick cannot tell the buttons apart and relies on mPrevPosition instead.
	 */
	private void initViewFlipper() {
		mViewFlipper.removeAllViews();
		for (int i = 0; i < mEtcData.mFamilyApp.size(); i++) {
			EtcData.FamilyApp app = mEtcData.mFamilyApp.get(i);
			mView = mInflater.inflate(R.layout.layout_family_app_item, null);
			CommonUtil.setGlobalFont(mContext, mView);
			mViewFlipper.addView(mView);

			ImageView imageView = (ImageView) mView.findViewById(R.id.app_icon);
			TextView appName = (TextView) mView.findViewById(R.id.app_name);
			TextView appStatusMessage = (TextView) mView.findViewById(R.id.app_status);
			TextView btnInstall = (TextView) mView.findViewById(R.id.btn_install);
			btnInstall.setOnClickListener(this);

			// Stored on the shared EtcData entry, so launchApp and initListView use this fresh
			// value.
			if(CommonUtil.checkInstalledPackage(mContext, app.mPackageName)) {
				app.mInstall = true;
			}else {
				app.mInstall = false;
			}

			appName.setText(app.mAppName);
			// Pages for apps that are not installed keep the layout's default status and button
			// texts.
			if (app.mInstall) {
				appStatusMessage.setText(this.getString(R.string.string_app_installed));
				btnInstall.setText(this.getString(R.string.string_app_launch));
			}

			try {
				// Uninstalled packages throw NameNotFoundException here, so they get the default
				// icon.
				android.content.pm.ApplicationInfo ai = this.getPackageManager().getApplicationInfo(app.mPackageName, PackageManager.GET_META_DATA);
				imageView.setImageDrawable(ai.loadIcon(this.getPackageManager()));
			} catch (PackageManager.NameNotFoundException e) {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.appicon_def));
				e.printStackTrace();
			}
		}

		// With zero or one app the arrow buttons are disabled; flings are still handled.
		if(mEtcData.mFamilyApp.size() <= 1) {
			mNext.setEnabled(false);
			mPrev.setEnabled(false);
		}
		initPageMark();

	}

	private FamilyAppListAdapter mListAdapter = null;
	private LinearLayout mFamilyAppList;
	private ListView mListView;

	private ArrayList<FamilyAppListItem.ItemInfo> mInfoList = new ArrayList<FamilyAppListItem.ItemInfo>();

	/**
	 * Copies name, package and install flag of each app into list rows, in the same order as
	 * mFamilyApp, so a row position is also an index into it.
	 */
	private void initListView() {
		mInfoList.clear();
		FamilyAppListItem.ItemInfo item;
		for (int i = 0; i < mEtcData.mFamilyApp.size(); i++) {
			EtcData.FamilyApp app = mEtcData.mFamilyApp.get(i);
			item = new FamilyAppListItem.ItemInfo();
			item.mAppName = app.mAppName;
			item.mAppPackage = app.mPackageName;
			item.mInstall = app.mInstall;
			mInfoList.add(item);
		}
	}

	/**
	 * One dot per app with 15 px side margins, the first highlighted; mPrevPosition is reset to 0
	 * to match the freshly rebuilt flipper, which shows its first child.
	 */
	private void initPageMark() {
		EtcData etcData = EtcData.getInstance();

		if(mPageMark != null) {
			mPageMark.removeAllViews();
		}

		for (int i = 0; i < etcData.mFamilyApp.size(); i++) {
			ImageView pointImg = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(15, 0, 15, 0);
			pointImg.setLayoutParams(params);

			if (i == 0) {
				pointImg.setBackgroundResource(R.drawable.timer_buble);
			} else {
				pointImg.setBackgroundResource(R.drawable.timer_buble_dis);
			}
			mPageMark.addView(pointImg);
		}

		mPrevPosition = 0;
	}

	GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling that moves more than 250 px vertically is ignored whatever its horizontal
			// travel.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// Example: e1.x=400, e2.x=200 gives 200 > 120, and velocityX=-900 has magnitude above
			// 200, so this branch runs with animation mode true.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				setAnimation(true);
				mViewFlipper.showPrevious();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				setAnimation(false);
				mViewFlipper.showNext();
			}
			// Runs even when neither branch moved the flipper; the marker then stays on the same
			// page.
			currentPageMarker();
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	};

	/**
	 * Clears StudyData, opens NewHomeActivity and finishes this screen so it leaves the back
	 * stack.
	 */
	private void goNextStatus() {
		StudyData.clear();
		Intent intent = new Intent(this, NewHomeActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.mGestureScanner.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_quit:
			this.goNextStatus();
			break;
		case R.id.family_app_view_mode:
			if (mFlipMode) {
				mFlipMode = false;
				mFamilyAppList.setVisibility(View.VISIBLE);
				mFamilyAppFlipper.setVisibility(View.GONE);
				mToggleButton.setBackgroundResource(R.drawable.family_toggle_l);
			} else {
				mFlipMode = true;
				mFamilyAppList.setVisibility(View.GONE);
				mFamilyAppFlipper.setVisibility(View.VISIBLE);
				mToggleButton.setBackgroundResource(R.drawable.family_toggle_t);
			}
			break;

		case R.id.btn_next:
			setAnimation(false);
			mViewFlipper.showNext();
			currentPageMarker();
			break;

		case R.id.btn_prev:
			setAnimation(true);
			mViewFlipper.showPrevious();
			currentPageMarker();
			break;

		// Acts on the page tracked by mPrevPosition, i.e. the one currently shown.
		case R.id.btn_install:
			this.launchApp(mPrevPosition);
			break;

		default:
			break;
		}
	}

	/**
	 * Downloaded packages are saved here as <package>_family.apk.
	 */
	private static final String UPDATE_PATH = ServiceCommon.CONTENTS_PATH + "update/";
	private static final String UPDATE_FILE_POSTFIX = "_family.apk";

	/**
	 * Runs the download off the UI thread. Order: connect, make sure the directory exists, delete
	 * every file whose name contains the postfix so only the new download remains, set
	 * mUpdateFullPath, then copy the body in 1 KB chunks on HTTP 200. Every path posts either
	 * COMPLETE or FAIL, so the loading dialog shown by launchApp is always hidden.
	 */
	private void appUpdate(final String appPackage, final String appUrl) {
		new Thread("appUpdate") {
			public void run() {
				URL url = null;
				HttpURLConnection conn = null;
				FileOutputStream fileOut = null;
				InputStream is = null;
				try {
					url = new URL(appUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setDoOutput(false);
					conn.connect();

					File updateFileDir = new File(UPDATE_PATH);

					if (!updateFileDir.exists()) {
						updateFileDir.mkdirs();
					}
					File file = null;

					// File.list returns null if the directory could not be created; the exception
					// that follows reaches the catch block and reports failure.
					String[] updateFileList = updateFileDir.list();

					int loop = updateFileList.length;

					// remove previously downloaded family app packages
					for (int index = 0; index < loop; index++) {
						Log.i("", "updateFileName " + index + " => " + updateFileList[index]);

						if (updateFileList[index].contains(UPDATE_FILE_POSTFIX)) {
							file = new File(updateFileDir, updateFileList[index]);
							file.delete();
						}
					}

					file = new File(updateFileDir, appPackage + UPDATE_FILE_POSTFIX);
					// Written on this worker thread before the completion message is posted; the
					// handler reads it on the UI thread after receiving that message.
					mUpdateFullPath = UPDATE_PATH + appPackage + UPDATE_FILE_POSTFIX;

					int responseCode = conn.getResponseCode();

					Log.e(TAG, "appUpdateThread responseCode => " + responseCode);

					if (HttpURLConnection.HTTP_OK == responseCode) {
						fileOut = new FileOutputStream(file);
						is = conn.getInputStream();
						byte[] buf = new byte[1024];
						int readCount = 0;

						while ((readCount = is.read(buf)) != -1) {
							fileOut.write(buf, 0, readCount);
						}

						mHandler.sendEmptyMessage(HANDLER_MESSAGE_FAMILY_APP_UPDATE_COMPLETE);
					} else {
						mHandler.sendEmptyMessage(HANDLER_MESSAGE_FAMILY_APP_UPDATE_FAIL);
					}

				} catch (Exception e) {
					// Any failure, including a malformed URL or a write error, is logged, sent
					// through CommonUtil.sendLog and reported to the handler as FAIL.
					CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
					Log.e(TAG, "appUpdate Exception !");
					e.printStackTrace();
					mHandler.sendEmptyMessage(HANDLER_MESSAGE_FAMILY_APP_UPDATE_FAIL);
				} finally {
					try {
						if (fileOut != null) {
							fileOut.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
					}

					if (conn != null) {
						conn.disconnect();
					}
				}

			}
		}.start();
	}

	/**
	 * Rechecks installation, then rebuilds an explicit MAIN/LAUNCHER intent from the component of
	 * the package's launch intent. FLAG_ACTIVITY_NEW_TASK starts it in its own task, and
	 * sendLogOutEvent2 runs only after a launch.
	 */
	private void startFamilyApp(String appPackage, String appName) {
		if (CommonUtil.checkInstalledPackage(mContext, appPackage)) {

			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);
			String clsName = launchIntent.getComponent().getClassName();
			String pkgName = launchIntent.getComponent().getPackageName();

			Intent learningApp = new Intent("android.intent.action.MAIN");

			learningApp.addCategory("android.intent.category.LAUNCHER");
			learningApp.setComponent(new ComponentName(pkgName, clsName));
			learningApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			startActivity(learningApp);
			this.sendLogOutEvent2();
		} else {
			// NOT INSTALLED
			Toast.makeText(this, appName + " 앱이" + this.getString(R.string.string_app_not_installed) , Toast.LENGTH_SHORT).show();
		}
	}

	private void showLoading() {
		mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_downloding);
	}

	/**
	 * mProgressDialog is cleared only when a showing dialog is dismissed.
	 */
	private void hideLoading() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	/**
	 * List-row callback from the adapter; it returns early when singleProcessChecker() reports
	 * true, otherwise the row's position is used as the app index.
	 */
	@Override
	public void onItemClick(View view) {
		if(singleProcessChecker()) {
			return;
		}

		int prevPosition = mListView.getPositionForView(view);

		this.launchApp(prevPosition);
	}

	private void launchApp(int position) {
		EtcData.FamilyApp app = mEtcData.mFamilyApp.get(position);
		if (app.mInstall) {
			this.startFamilyApp(app.mPackageName, app.mAppName);
		} else {
			if (app.mAppUrl.contains("market://")) {
				Uri uri = Uri.parse("market://details?id=" + app.mPackageName);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
			} else {
				this.showLoading();
				this.appUpdate(app.mPackageName, app.mAppUrl);
			}
		}
	}

	/**
	 * Created on the UI thread along with the activity, so messages posted by the download thread
	 * are handled on that thread. COMPLETE hides the dialog and installs the APK at
	 * mUpdateFullPath; FAIL only hides the dialog.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.e(TAG, "handleMessage what : " + msg.what);

			switch (msg.what) {
			case HANDLER_MESSAGE_FAMILY_APP_UPDATE_COMPLETE:
				hideLoading();
				CommonUtil.installApk(mContext, mUpdateFullPath);
				break;

			case HANDLER_MESSAGE_FAMILY_APP_UPDATE_FAIL:
				hideLoading();
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Message codes that only this activity's handler and download thread use.
	 */
	private static final int HANDLER_MESSAGE_FAMILY_APP_UPDATE_COMPLETE = 0x270f;
	private static final int HANDLER_MESSAGE_FAMILY_APP_UPDATE_FAIL = 0x270e;

	/**
	 * Shared singleton; this activity overwrites the mInstall flag of its mFamilyApp entries.
	 */
	private EtcData mEtcData = EtcData.getInstance();
	private String mUpdateFullPath = "";
	String[] mList = {"4-Skill Befly","베플워즈","노개명수학","기타...","4-Skill Befly","베플워즈","노개명수학","기타..."};

}
