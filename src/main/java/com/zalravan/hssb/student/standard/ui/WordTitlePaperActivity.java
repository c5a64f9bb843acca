/*
 * Shows the word-study title paper by loading its layout, setting it up through the base class
 * with TP_TYPE_WORD and starting the moving animation. It also declares a phone-state listener
 * whose call-state handler does nothing.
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
 * Title screen for word study. It uses title paper type TP_TYPE_WORD and plays the moving animation.
 */
public class WordTitlePaperActivity extends TitlePaperBaseActivity {
	
	private PhoneStateCheckListener phoneCheckListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_word_title_paper);
		initTitlePaper(TP_TYPE_WORD);
		
		ImageView befly_moving = (ImageView)findViewById(R.id.befly_moving);
		// The image's drawable must be an AnimationDrawable, otherwise this cast throws.
		AnimationDrawable animation = (AnimationDrawable)befly_moving.getDrawable();
		animation.start();

		FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_WordTitlePaperActivity));
	}

	public class PhoneStateCheckListener extends PhoneStateListener {

		WordTitlePaperActivity mainActivity;

		PhoneStateCheckListener(WordTitlePaperActivity mainActivity) {
			super();
			this.mainActivity = mainActivity;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		}
	}
}
