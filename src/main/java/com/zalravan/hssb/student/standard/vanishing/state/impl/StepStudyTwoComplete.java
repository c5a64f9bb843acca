/*
 * Replay step after the second pass: it keeps StepStudyOneComplete's screen, skip and audio
 * replay, but playback end leads to StepStudyThree.
 */
package com.zalravan.hssb.student.standard.vanishing.state.impl;

import android.content.Context;

import com.zalravan.hssb.student.standard.vanishing.VanishingExamActivity;
import com.zalravan.hssb.student.standard.vanishing.data.VanishingWord;
import com.zalravan.hssb.student.standard.vanishing.layout.VanishingView;

public class StepStudyTwoComplete extends StepStudyOneComplete {

    public StepStudyTwoComplete(Context context, VanishingView view, VanishingWord word, int duration) {
        super(context, view, word, duration);
    }

    /**
     * The only override; the duration of this replay goes to StepStudyThree.
     */
    @Override
    public void playerComplete(int duration) {
        ((VanishingExamActivity)mContext).changeState(new StepStudyThree(mContext, mView, mWord, duration));
    }

}
