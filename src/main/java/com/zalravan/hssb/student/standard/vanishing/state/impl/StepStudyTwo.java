/*
 * Second study pass on top of StepStudyOne: labelled step 2, it fades the positions of groups 1
 * and 2 and starts the countdown, whose end starts the inherited recording player. Recording end
 * leads to StepStudyTwoComplete, or to StepStudyThree when skip was pressed.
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

import java.util.ArrayList;
import java.util.Map;

public class StepStudyTwo extends StepStudyOne{

    public StepStudyTwo(Context context, VanishingView view, VanishingWord word, int duration) {
        super(context, view, word, duration);
    }

    /**
     * Replaces the parent Init rather than calling it, so the layout, label, skip button and word
     * set are all set here.
     */
    public void Init() {

        mView.findViewById(R.id.text_linear).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.text_speaker).setVisibility(View.GONE);
        mView.setStepInfo(mView.getQuestionCnt() + " 학습 Step.2");
        mView.showToolTip(View.VISIBLE);

        // Uses the same skip condition as StepStudyOne; when it fails, mSkip stays null for this
        // fresh step and no listener is set.
        if(ServiceCommon.IS_CONTENTS_TEST ||
                (StudyData.getInstance().mIsVIPSkip && StudyData.getInstance().mStudyUnitCode.contains("V"))) {
            mSkip = (Button) mView.findViewById(R.id.vanishing_cloze_skip_btn);
            mSkip.setOnClickListener(this);
            mSkip.setEnabled(true);
            mSkip.setVisibility(View.VISIBLE);

        }

        Map<Integer, ArrayList<Integer>> map = mWord.getMapList();
        // Groups 1 and 2 in a list of their own; the word's map keeps its groups.
        ArrayList<Integer> arrayWords = new ArrayList<Integer>(map.get(1));
        arrayWords.addAll(map.get(2));

        mView.showVanishingFadeOut(arrayWords);
        mView.setCountDownTimer();


    }

    /**
     * A skipped pass jumps past StepStudyTwoComplete's audio replay straight to StepStudyThree.
     */
    @Override
    public void reocordComplete() {
        if(mIsSkip){
            ((VanishingExamActivity)mContext).changeState(new StepStudyThree(mContext, mView, mWord, mDuration));
        } else {
            ((VanishingExamActivity) mContext).changeState(new StepStudyTwoComplete(mContext, mView, mWord, mDuration));
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.vanishing_cloze_skip_btn:
                mSkip.setEnabled(false);
                mView.showToolTip(View.INVISIBLE);
                // mIsSkip is set before stopping the recording, so any later reocordComplete goes
                // to StepStudyThree.
                mIsSkip = true;
                // Without a recording in progress the step changes at once.
                if(mIsRecording){
                    mView.stopRecordPlay();
                } else {
                    ((VanishingExamActivity) mContext).changeState(new StepStudyThree(mContext, mView, mWord, mDuration));
                }
                break;
        }

    }


}
