/*
 * Shows the title screen of the vanishing step: it sets its layout, sets up the base title paper
 * with the vanishing type, and starts a frame animation.
 */
package com.zalravan.hssb.student.standard.vanishing;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.widget.ImageView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.base.TitlePaperBaseActivity;

public class VanishingTitlePaperActivity extends TitlePaperBaseActivity {
    private PhoneStateCheckListener phoneCheckListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_vip_title_paper);
        initTitlePaper(TP_TYPE_VANISHING);

        ImageView befly = (ImageView) findViewById(R.id.befly_moving);
        // The cast requires the image's drawable to be an AnimationDrawable, or onCreate throws.
        AnimationDrawable frameAnimation = (AnimationDrawable) befly.getDrawable();
        frameAnimation.start();
    }

    public class PhoneStateCheckListener extends PhoneStateListener {
        VanishingTitlePaperActivity mainActivity;

        PhoneStateCheckListener(VanishingTitlePaperActivity activity){
            mainActivity = activity;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber){
        }
    }
}
