/*
 * Replay step after the first pass: with only the speaker panel shown, the timer is reset and the
 * word's audio plays again. Playback end moves on to StepStudyTwo with the duration just reported.
 * StepStudyTwoComplete extends this class and only changes that target.
 */
package com.zalravan.hssb.student.standard.vanishing.state.impl;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.vanishing.VanishingExamActivity;
import com.zalravan.hssb.student.standard.vanishing.data.VanishingWord;
import com.zalravan.hssb.student.standard.vanishing.layout.VanishingView;
import com.zalravan.hssb.student.standard.vanishing.state.VanishingState;

public class StepStudyOneComplete implements View.OnClickListener, VanishingState {

    protected Button mSkip;

    protected Context mContext;
    protected VanishingView mView;
    protected VanishingWord mWord;
    protected int mState;

    protected boolean mIsSkip = false;
    protected int mDuration;

    public StepStudyOneComplete(Context context, VanishingView view, VanishingWord word, int duration){
        this.mContext = context;
        this.mView = view;
        this.mWord = word;
        this.mDuration = duration;
    }

    @Override
    public void Init() {
        mView.findViewById(R.id.text_linear).setVisibility(View.GONE);
        mView.findViewById(R.id.text_speaker).setVisibility(View.VISIBLE);

        // Uses the same skip condition as the study steps; the button is wired to this step's
        // onClick, which replaces the previous step's listener.
        if(ServiceCommon.IS_CONTENTS_TEST ||
                (StudyData.getInstance().mIsVIPSkip && StudyData.getInstance().mStudyUnitCode.contains("V"))) {
            mSkip = (Button) mView.findViewById(R.id.vanishing_cloze_skip_btn);
            mSkip.setOnClickListener(this);
            mSkip.setEnabled(true);
            mSkip.setVisibility(View.VISIBLE);
        }

        mView.initTimer();
        mView.setAudioPlay(mWord.getAudioPath());
    }

    @Override
    public void Destory() {

    }


    @Override
    public void endTimeCounter() {

    }

    /**
     * The next step receives the duration of the latest playback rather than the one this step was
     * built with.
     */
    @Override
    public void playerComplete(int duration) {
        ((VanishingExamActivity)mContext).changeState(new StepStudyTwo(mContext, mView, mWord, duration));
    }

    @Override
    public void reocordComplete() {

    }

    @Override
    public void echoComplete() {

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.vanishing_cloze_skip_btn:
                // Skip only disables the button and stops the audio; it changes no state itself
                // and leaves the next step to playerComplete.
                mSkip.setEnabled(false);
                mView.stopAudioPlay();
                break;
        }

    }
}
