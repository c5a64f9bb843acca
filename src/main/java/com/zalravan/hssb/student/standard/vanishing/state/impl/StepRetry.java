/*
 * Replays the word's audio with only the speaker panel visible, labelled as step 3, and moves to
 * StepStudyThree once playback ends. The timer is reset but no countdown is started here, and the
 * other callbacks do nothing.
 */
package com.zalravan.hssb.student.standard.vanishing.state.impl;

import android.content.Context;
import android.view.View;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.vanishing.VanishingExamActivity;
import com.zalravan.hssb.student.standard.vanishing.data.VanishingWord;
import com.zalravan.hssb.student.standard.vanishing.layout.VanishingView;
import com.zalravan.hssb.student.standard.vanishing.state.VanishingState;

public class StepRetry implements VanishingState{
    private Context mContext;

    private VanishingView mView;
    private VanishingWord mWord;

    public StepRetry(Context context, VanishingView view, VanishingWord word){
        this.mContext  = context;
        this.mView = view;
        this.mWord = word;
    }
    @Override
    public void Init() {
        // The label reuses step 3's text, matching the StepStudyThree this step leads to.
        mView.setStepInfo(mView.getQuestionCnt() + " 학습 Step.3");
        mView.findViewById(R.id.text_linear).setVisibility(View.GONE);
        mView.findViewById(R.id.text_speaker).setVisibility(View.VISIBLE);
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
     * StepStudyThree gets the duration of this new playback, not one carried over from an earlier
     * step.
     */
    @Override
    public void playerComplete(int duration) {
        ((VanishingExamActivity)mContext).changeState(new StepStudyThree(mContext, mView, mWord, duration));
    }

    @Override
    public void reocordComplete() {

    }

    @Override
    public void echoComplete() {

    }
}
