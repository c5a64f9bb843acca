/*
 * Holds miscellaneous shared app state in one lazily created instance; clear() drops it so the
 * next getInstance() call starts over from the field defaults.
 */
package com.zalravan.hssb.student.standard.data;

import java.util.ArrayList;

public class EtcData {

	private static final String TAG = "[EtcData]";

	private static EtcData mEtcData;

	public ArrayList<FamilyApp> mFamilyApp = new ArrayList<FamilyApp>();
	public boolean mIsLTE = false;
	public boolean mIsOffline = false;
	public boolean mIsSettingPage = false;			// 오프라인 버튼을 통한 설정 페이지 이동시

	public static EtcData getInstance() {

		if (mEtcData == null) {
			mEtcData = new EtcData();
		}

		return mEtcData;
	}

	/**
	 * References to the old instance held elsewhere keep their values; only later getInstance()
	 * calls see a fresh object.
	 */
	public static void clear() {
		mEtcData = null;
	}

	public static class FamilyApp {
		public String mPackageName = "";
		public String mAppName = "";
		public String mAppUrl = "";
		public boolean mInstall = false;
	}
}
