/*
 * Sets the sentence title layout, lets the base class set up the screen for the sentence type,
 * starts the marker animation and leaves a Crashlytics breadcrumb. super.onCreate runs before the
 * layout is set. It declares a phone-state listener type that keeps a reference to this activity
 * but reacts to no call states.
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
 * Title screen for the sentence test; initTitlePaper(TP_TYPE_SENTENCE) picks its step.
 */
public class SentenceTitlePaperActivity extends TitlePaperBaseActivity {
    private PhoneStateCheckListener phoneCheckListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_sentence_title_paper);
        initTitlePaper(TP_TYPE_SENTENCE);

        // befly_moving must hold an AnimationDrawable in this layout, or the cast throws.
        AnimationDrawable anim = (AnimationDrawable) ((ImageView) findViewById(R.id.befly_moving)).getDrawable();
        anim.start();

        FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_SentenceTitlePaperActivity));
    }

    public class PhoneStateCheckListener extends PhoneStateListener {
        SentenceTitlePaperActivity mainActivity;

        /**
         * Keeps a reference to the owning activity for the listener's lifetime.
         */
        PhoneStateCheckListener(SentenceTitlePaperActivity m) {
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
