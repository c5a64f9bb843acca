/*
 * Sets the smart-study title layout, hands setup to the base class with the smart-study type, logs
 * a Crashlytics breadcrumb and then starts the marker animation. It also declares a phone-state
 * listener type bound to this activity whose call-state callback does nothing.
 */
package com.zalravan.hssb.student.standard.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.base.TitlePaperBaseActivity;

/**
 * Title screen for the smart study step, set up with initTitlePaper(TP_TYPE_SMART_STUDY).
 */
public class SmartStudyTitlePaperActivity extends TitlePaperBaseActivity {
	private PhoneStateCheckListener phoneCheckListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.new_smart_title_paper);

		initTitlePaper(TP_TYPE_SMART_STUDY);

		FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_SmartStudyTitlePaperActivity));

		// befly_moving must hold an AnimationDrawable in this layout, or the cast throws.
		AnimationDrawable anim = (AnimationDrawable)((ImageView)findViewById(R.id.befly_moving)).getDrawable();
		anim.start();
	}

	public class PhoneStateCheckListener extends PhoneStateListener  {
		SmartStudyTitlePaperActivity mainActivity;
		/**
		 * Keeps a reference to the owning activity for the listener's lifetime.
		 */
		PhoneStateCheckListener(SmartStudyTitlePaperActivity m) {
			mainActivity = m;
		}

		/**
		 * Call state changes are received but ignored.
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		}

	}
}
