/*
 * First study pass: the sentence is shown, the word positions in group 1 fade out, and a countdown
 * runs. When the countdown ends, the learner's recording player starts with the audio duration
 * received from StepInit. When recording ends, the step moves to StepStudyOneComplete, or straight
 * to StepStudyTwo if skip was pressed. StepStudyTwo and StepStudyThree extend this class and reuse
 * its fields, endTimeCounter and skip handling.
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

import java.util.ArrayList;

public class StepStudyOne implements View.OnClickListener, VanishingState{

    protected Button mSkip;

    protected Context mContext;
    protected VanishingView mView;
    protected VanishingWord mWord;

    /**
     * Set only once the countdown ends; it tells a skip click whether a recording must be stopped
     * first.
     */
    protected boolean mIsRecording = false;
    protected boolean mIsSkip = false;
    protected int mDuration;



    public StepStudyOne(Context context, VanishingView view, VanishingWord word, int duration){
        this.mContext = context;
        this.mView = view;
        this.mWord = word;
        this.mDuration = duration;
    }

    @Override
    public void Init() {

        mView.findViewById(R.id.text_linear).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.text_speaker).setVisibility(View.GONE);

        mView.setStepInfo(mView.getQuestionCnt() + " 학습 Step.1");
        mView.showToolTip(View.VISIBLE);
        // The skip button is shown only in a contents-test build, or when the VIP skip flag is set
        // and the unit code contains "V"; otherwise mSkip stays null and no click listener is set.
        if(ServiceCommon.IS_CONTENTS_TEST ||
                (StudyData.getInstance().mIsVIPSkip && StudyData.getInstance().mStudyUnitCode.contains("V"))) {
            mSkip = (Button) mView.findViewById(R.id.vanishing_cloze_skip_btn);
            mSkip.setOnClickListener(this);
            mSkip.setEnabled(true);
            mSkip.setVisibility(View.VISIBLE);
        }
        // Key 1 of the word's map holds the positions faded in this first pass; later steps add
        // keys 2 and 3.
        ArrayList<Integer> arrayWords = mWord.getMapList().get(1);
        mView.showVanishingFadeOut(arrayWords);
        mView.setCountDownTimer();


    }

    @Override
    public void Destory() {

    }

    @Override
    public void endTimeCounter() {

        mIsRecording = true;
        mView.showToolTip(View.INVISIBLE);
        mView.setRecordPlayer(mWord.getRecodePath().trim(), mDuration);

    }

    @Override
    public void playerComplete(int duration) {

    }

    @Override
    public void reocordComplete() {
        if(mIsSkip){
            ((VanishingExamActivity)mContext).changeState(new StepStudyTwo(mContext, mView, mWord, mDuration));
        } else {

            ((VanishingExamActivity) mContext).changeState(new StepStudyOneComplete(mContext, mView, mWord, mDuration));
        }

    }

    @Override
    public void echoComplete() {

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.vanishing_cloze_skip_btn:
                mSkip.setEnabled(false);
                mView.showToolTip(View.INVISIBLE);
                // mIsSkip is set before the recording is stopped, so any later reocordComplete
                // takes the StepStudyTwo branch instead of StepStudyOneComplete.
                mIsSkip = true;
                // Before the countdown ends nothing is recording, so the step can change at once.
                if(mIsRecording){
                    mView.stopRecordPlay();
                } else {
                    ((VanishingExamActivity) mContext).changeState(new StepStudyTwo(mContext, mView, mWord, mDuration));
                }
                break;
        }

    }
}
