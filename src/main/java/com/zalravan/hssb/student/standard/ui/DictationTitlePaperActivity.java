/*
 * Shows the dictation title screen by initializing the base title paper for the dictation type and
 * starting its animation. It also registers a call-state listener in onCreate and unregisters it
 * in onDestroy.
 */
package com.zalravan.hssb.student.standard.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.base.TitlePaperBaseActivity;

public class DictationTitlePaperActivity extends TitlePaperBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_dic_title_paper);
		
		initTitlePaper(TP_TYPE_DICTATION);
		
		ImageView befly = (ImageView)findViewById(R.id.befly_moving);
		AnimationDrawable anime = (AnimationDrawable)befly.getDrawable();      
		anime.start();

		FirebaseCrashlytics.getInstance().log( getString( R.string.string_crash_DictationTitlePaperActivity ) );


		// 전화상태 체크 리스너 생성		
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneCheckListener = new PhoneStateCheckListener(this);
        telephonyManager.listen(phoneCheckListener, PhoneStateListener.LISTEN_CALL_STATE);		
		
	}

	// 전화상태 체크 리스너	
		private PhoneStateCheckListener phoneCheckListener = null;

		/**
		 * Setting LISTEN_NONE stops the callbacks, and clearing the field makes a repeated call
		 * skip unregistering.
		 */
		@Override
		protected void onDestroy() {
			if (phoneCheckListener != null) {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				telephonyManager.listen(phoneCheckListener, PhoneStateListener.LISTEN_NONE);
				phoneCheckListener = null;
			}
			super.onDestroy();
		}

		/**
		 * Every branch only breaks, so call-state changes have no effect on this screen, unlike
		 * the dictation screen, which finishes on a ringing call.
		 */
		public class PhoneStateCheckListener extends PhoneStateListener {
			
			DictationTitlePaperActivity mainActivity;
	        PhoneStateCheckListener(DictationTitlePaperActivity mainActivity) {
	           	this.mainActivity = mainActivity;
	        }
	        public void onCallStateChanged(int state, String incomingNumber) {
	           	
	           	switch(state) {
	           	case TelephonyManager.CALL_STATE_IDLE:
	           			//대기
	           			break;
	           	case TelephonyManager.CALL_STATE_OFFHOOK:
	           			//통화하는중
	           			break;
	           	case TelephonyManager.CALL_STATE_RINGING:
	           			//전화오는중
	           			break;
	           	}
	        } 
	    }; 
	
}
