/*
 * Shows up to three related apps from the EtcData family app list, each as an icon with its name.
 * Tapping an app either launches it if it is installed or, when the network is available, opens
 * its market details page. The restart button clears StudyData, opens NewHomeActivity and finishes
 * this screen. A background thread can download an APK into the update folder and reports back
 * through mHandler with code 9999 for success or 9998 for failure. Either code dismisses the
 * loading dialog on the activity's thread.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.EtcData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.control.CornerRoundImageView;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NewFamilyAppActivity extends BaseActivity {

	/**
	 * Folder for downloaded APKs. appUpdate creates it if needed, and before each download it
	 * deletes every earlier file whose name contains UPDATE_FILE_POSTFIX.
	 */
	private static final String UPDATE_PATH = ServiceCommon.CONTENTS_PATH + "update/";
	private static final String UPDATE_FILE_POSTFIX = "_family.apk";

	/**
	 * Written by the download thread as UPDATE_PATH + package + UPDATE_FILE_POSTFIX. For package
	 * "a.b" it ends in "update/a.b_family.apk". It is set before the response code is checked, so
	 * it holds the path even when the download then fails.
	 */
	private String mUpdateFullPath = "";
	private LoadingDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_family_app);
		findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudyData.clear();
                Intent intent = new Intent(NewFamilyAppActivity.this, NewHomeActivity.class);
                startActivity(intent);
                finish();
            }
        });
		// The list size selects a case below. A count of 0 or more than 3 matches no case, so all
		// three item layouts stay hidden.
		final EtcData edata = EtcData.getInstance();
		int familyCount = edata.mFamilyApp.size();
		// All slots start hidden, so only the matching case makes slots visible.
		findViewById(R.id.first_item_layout).setVisibility(View.GONE);
		findViewById(R.id.second_item_layout).setVisibility(View.GONE);
		findViewById(R.id.third_item_layout).setVisibility(View.GONE);
		switch (familyCount) {
		case 1: {

			findViewById(R.id.first_item_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.second_item_layout).setVisibility(View.GONE);
			findViewById(R.id.third_item_layout).setVisibility(View.GONE);

			// A name containing "4-SKILL" replaces the icon from the layout with the skill menu
			// image.
			if (edata.mFamilyApp.get(0).mAppName.contains("4-SKILL")) {
				((CornerRoundImageView) findViewById(R.id.family_app_1)).setImageDrawable(getResources().getDrawable(
						R.drawable.img_main_menu_skill));
			}

			((TextView) findViewById(R.id.first_app_name)).setText(edata.mFamilyApp.get(0).mAppName);

			// An empty package name leaves the icon without a click listener, so tapping it does
			// nothing.
			if (edata.mFamilyApp.get(0).mPackageName.length() > 0) {
				findViewById(R.id.family_app_1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener looks up index 0 in the shared list again at click time
						// rather than copying the package name now.
						launchApp(edata.mFamilyApp.get(0).mPackageName, "market://details?id=" + edata.mFamilyApp.get(0).mPackageName);
					}
				});
			}
		}
			break;
		// Same per-slot setup as case 1, applied to indices 0 and 1 with the first two slots
		// visible.
		case 2: {

			findViewById(R.id.first_item_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.second_item_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.third_item_layout).setVisibility(View.GONE);

			if (edata.mFamilyApp.get(0).mAppName.contains("4-SKILL")) {
				((CornerRoundImageView) findViewById(R.id.family_app_1)).setImageDrawable(getResources().getDrawable(
						R.drawable.img_main_menu_skill));
			}

			if (edata.mFamilyApp.get(1).mAppName.contains("4-SKILL")) {
				((CornerRoundImageView) findViewById(R.id.family_app_2)).setImageDrawable(getResources().getDrawable(
						R.drawable.img_main_menu_skill));
			}

			((TextView) findViewById(R.id.first_app_name)).setText(edata.mFamilyApp.get(0).mAppName);
			((TextView) findViewById(R.id.second_app_name)).setText(edata.mFamilyApp.get(1).mAppName);
			if (edata.mFamilyApp.get(0).mPackageName.length() > 0) {
				findViewById(R.id.family_app_1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchApp(edata.mFamilyApp.get(0).mPackageName, "market://details?id=" + edata.mFamilyApp.get(0).mPackageName);
					}
				});
			}

			if (edata.mFamilyApp.get(1).mPackageName.length() > 0) {
				findViewById(R.id.family_app_2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchApp(edata.mFamilyApp.get(1).mPackageName, "market://details?id=" + edata.mFamilyApp.get(1).mPackageName);
					}
				});
			}
		}
			break;

		// Same per-slot setup for indices 0, 1 and 2 with all three slots visible.
		case 3: {

			findViewById(R.id.first_item_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.second_item_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.third_item_layout).setVisibility(View.VISIBLE);

			if (edata.mFamilyApp.get(0).mAppName.contains("4-SKILL")) {
				((CornerRoundImageView) findViewById(R.id.family_app_1)).setImageDrawable(getResources().getDrawable(
						R.drawable.img_main_menu_skill));
			}

			if (edata.mFamilyApp.get(1).mAppName.contains("4-SKILL")) {
				((CornerRoundImageView) findViewById(R.id.family_app_2)).setImageDrawable(getResources().getDrawable(
						R.drawable.img_main_menu_skill));
			}

			if (edata.mFamilyApp.get(2).mAppName.contains("4-SKILL")) {
				((CornerRoundImageView) findViewById(R.id.family_app_3)).setImageDrawable(getResources().getDrawable(
						R.drawable.img_main_menu_skill));
			}

			((TextView) findViewById(R.id.first_app_name)).setText(edata.mFamilyApp.get(0).mAppName);
			((TextView) findViewById(R.id.second_app_name)).setText(edata.mFamilyApp.get(1).mAppName);
			((TextView) findViewById(R.id.third_app_name)).setText(edata.mFamilyApp.get(2).mAppName);
			if (edata.mFamilyApp.get(0).mPackageName.length() > 0) {
				findViewById(R.id.family_app_1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchApp(edata.mFamilyApp.get(0).mPackageName, "market://details?id=" + edata.mFamilyApp.get(0).mPackageName);
					}
				});
			}

			if (edata.mFamilyApp.get(1).mPackageName.length() > 0) {
				findViewById(R.id.family_app_2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchApp(edata.mFamilyApp.get(1).mPackageName, "market://details?id=" + edata.mFamilyApp.get(1).mPackageName);
					}
				});
			}

			if (edata.mFamilyApp.get(2).mPackageName.length() > 0) {
				findViewById(R.id.family_app_3).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchApp(edata.mFamilyApp.get(2).mPackageName, "market://details?id=" + edata.mFamilyApp.get(2).mPackageName);
					}
				});
			}
		}
			break;
		}
	}

	private void launchApp(final String packageName, final String url) {
		if (CommonUtil.checkInstalledPackage(mContext, packageName)) {
			startApp(packageName);
		} else {
			if (CommonUtil.isAvailableNetwork(NewFamilyAppActivity.this, false)) {
				if (url.contains("market://")) {
					Uri uri = Uri.parse("market://details?id=" + packageName);
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
				}
			}
		}
	}

	/**
	 * Runs the download on a new thread named "appUpdate", so the network and file I/O stay off
	 * the calling thread. The result goes back only as a message to mHandler.
	 */
	private void appUpdate(final String app_package, final String app_url) {
		Thread appUpdateThread = new Thread("appUpdate") {
			@Override
			public void run() {

				FileOutputStream fos = null;
				InputStream is = null;
				HttpURLConnection conn = null;
				try {
					URL url = new URL(app_url);
					conn = (HttpURLConnection) url.openConnection();
					// No request body is sent, so the connection makes a plain fetch.
					conn.setDoOutput(false);
					conn.connect();

					File dir = new File(UPDATE_PATH);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					// 기존 파일 삭제
					String existFiles[] = dir.list();
					// This removes every file containing "_family.apk", not only the one for
					// app_package, so at most one downloaded APK from this code remains
					// afterwards.
					for (int i = 0; i < existFiles.length; i++) {
						Log.i("", "updateFileName " + i + " => " + existFiles[i]);
						if (existFiles[i].contains(UPDATE_FILE_POSTFIX)) {
							File delFile = new File(dir, existFiles[i]);
							delFile.delete();
						}
					}

					File file = new File(dir, app_package + UPDATE_FILE_POSTFIX);
					mUpdateFullPath = UPDATE_PATH + app_package + UPDATE_FILE_POSTFIX;

					// The response code is read only after old files are deleted, so a failed
					// request still leaves the folder without earlier APKs.
					int responseCode = conn.getResponseCode();
					Log.i("", "appUpdateThread responseCode => " + responseCode);

					if (HttpURLConnection.HTTP_OK == responseCode) {
						fos = new FileOutputStream(file);
						is = conn.getInputStream();

						byte[] buf = new byte[1024];
						int length = -1;
						// Copies the stream in 1024-byte chunks until read returns -1 at the end
						// of the stream.
						while ((length = is.read(buf)) != -1) {
							fos.write(buf, 0, length);
						}
						// Posts the success code; mHandler handles it on the thread it was created
						// on, not on this download thread.
						mHandler.sendEmptyMessage(9999);
					} else {
						mHandler.sendEmptyMessage(9998);
					}
				} catch (Exception e) {
					// Any exception, such as a malformed URL or an I/O error, is logged through
					// CommonUtil.sendLog and reported as failure code 9998.
					CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
					Log.i("", "appUpdate Exception !");
					e.printStackTrace();
					mHandler.sendEmptyMessage(9998);
				} finally {
					// The finally block runs on both success and failure. It closes the file
					// stream before the input stream, and the connection is disconnected
					// afterwards.
					try {
						if (fos != null)
							fos.close();
						if (is != null)
							is.close();
					} catch (IOException e) {
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
					}

					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		};
		appUpdateThread.start();
	}

	private void showLoading() {
		// Keeps a reference to the dialog so hideLoading can dismiss it later.
		mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_downloding);
	}

	private void hideLoading() {
		// When no dialog is showing, the call does nothing. After a dismiss, the field is cleared
		// so a second call is also a no-op.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Created as a field while the activity is being constructed, so messages run on that thread's
	 * looper. Codes 9999 and 9998 both only dismiss the loading dialog. Any other code falls
	 * through to the default handling.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.i("", "handleMessage what : " + msg.what);

			switch (msg.what) {
			case 9999: {
				hideLoading();
			}
				break;

			case 9998: {
				hideLoading();
			}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Checks the installation again, then copies the component from the package's launch intent
	 * into a new MAIN/LAUNCHER intent. That intent starts in a new task, resetting the task if
	 * needed, and sendLogOutEvent2 is called afterwards.
	 */
	private void startApp(final String packageName) {
		if (CommonUtil.checkInstalledPackage(mContext, packageName)) {
			Intent preIntent = getPackageManager().getLaunchIntentForPackage(packageName);
			String className = preIntent.getComponent().getClassName();
			String pkgName = preIntent.getComponent().getPackageName();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName(pkgName, className));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
			sendLogOutEvent2();
		} else {
			// Reached when the package is not installed at the moment of the call.
			Toast.makeText(this, "앱이" + getString(R.string.string_app_not_installed), Toast.LENGTH_SHORT).show();
		}
	}

}
