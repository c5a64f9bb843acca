/*
 * First step for a sentence: puts the word into the view, shows the sentence text panel and plays
 * the word's audio, with no step number in the label. Its only transition comes at playback end,
 * when it hands the reported duration to StepStudyOne; the timer, recording and echo callbacks do
 * nothing here.
 */
package com.zalravan.hssb.student.standard.vanishing.state.impl;

import android.content.Context;
import android.view.View;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.vanishing.VanishingExamActivity;
import com.zalravan.hssb.student.standard.vanishing.data.VanishingWord;
import com.zalravan.hssb.student.standard.vanishing.layout.VanishingView;
import com.zalravan.hssb.student.standard.vanishing.state.VanishingState;

public class StepInit implements VanishingState {

    private Context mContext;

    private VanishingView mView;
    private VanishingWord mWord;

    public StepInit(Context context, VanishingView view, VanishingWord word){
        this.mContext = context;
        this.mView = view;
        this.mWord = word;

    }

    /**
     * setVanishingWord runs before setAudioPlay, so the sentence is already in the view when its
     * audio starts.
     */
    public void Init(){
        mView.setStepInfo("학습 준비");
        mView.setVanishingWord(mWord);
        mView.setAudioPlay(mWord.getAudioPath());

        mView.findViewById(R.id.text_linear).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.text_speaker).setVisibility(View.GONE);


    }
    @Override
    public void Destory() {

    }


    @Override
    public void endTimeCounter() {

    }

    /**
     * The duration becomes StepStudyOne's mDuration, which that step later passes to
     * setRecordPlayer.
     */
    @Override
    public void playerComplete(int duration) {
        ((VanishingExamActivity)mContext).changeState(new StepStudyOne(mContext, mView, mWord, duration));
    }

    @Override
    public void reocordComplete() {

    }

    @Override
    public void echoComplete() {

    }


}
