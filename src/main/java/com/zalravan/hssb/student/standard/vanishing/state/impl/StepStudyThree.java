/*
 * Final study pass built on StepStudyOne: the positions of groups 1 to 3 are marked and faded, and
 * the countdown, recording player and skip handling are inherited. The skip button is hidden, and
 * recording end always leads to StepStudyThreeComplete whatever mIsSkip holds.
 */
package com.zalravan.hssb.student.standard.vanishing.state.impl;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.vanishing.VanishingExamActivity;
import com.zalravan.hssb.student.standard.vanishing.data.VanishingWord;
import com.zalravan.hssb.student.standard.vanishing.layout.VanishingView;

import java.util.ArrayList;
import java.util.Map;

public class StepStudyThree extends StepStudyOne{

    public StepStudyThree(Context context, VanishingView view, VanishingWord word, int duration) {
        super(context, view, word, duration);

    }

    /**
     * Does not call the parent Init; it redoes the layout with its own label and word set.
     */
    public void Init(){
        mView.findViewById(R.id.text_linear).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.text_speaker).setVisibility(View.GONE);

        mView.setStepInfo(mView.getQuestionCnt() + " 학습 Step.3");
        mView.showToolTip(View.VISIBLE);

        // Hidden here, so unlike steps 1 and 2 this pass offers no skip button.
        mSkip = (Button) mView.findViewById(R.id.vanishing_cloze_skip_btn);
        mSkip.setVisibility(View.GONE);


        Map<Integer, ArrayList<Integer>> map  = mWord.getMapList();
        // Groups 1 to 3 in a list of their own; the word's map keeps its groups.
        ArrayList<Integer> arrayWords = new ArrayList<Integer>(map.get(1));
        arrayWords.addAll(map.get(2));
        arrayWords.addAll(map.get(3));
        // The positions get showRedLineTextBlack's marking before they fade;
        // StepStudyThreeComplete later marks the same set with showRedLineTextRed.
        mView.showRedLineTextBlack(arrayWords);
        mView.showVanishingFadeOut(arrayWords);
        mView.setCountDownTimer();
    }

    @Override
    public void reocordComplete() {
        ((VanishingExamActivity)mContext).changeState(new StepStudyThreeComplete(mContext, mView, mWord));
    }
}
