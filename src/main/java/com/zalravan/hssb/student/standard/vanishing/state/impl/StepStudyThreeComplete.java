/*
 * Closing step for a sentence: shows groups 1 to 3 marked, then half a second later sends the
 * converted wav recording for speech recognition and plays the learner's recording back as an
 * echo. Two flags track the two outcomes: isEchoing for echo end and isVoiceRecongize for the
 * recognition result. Whichever arrives second calls stepComplete on the activity with
 * mVoiceScore. Each result that reaches setRecordResult, including the empty one, is stored
 * through StudyDataUtil, and a missing recording completes the step at once with that empty
 * result.
 */
package com.zalravan.hssb.student.standard.vanishing.state.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.standard.vanishing.VanishingExamActivity;
import com.zalravan.hssb.student.standard.vanishing.data.VanishingWord;
import com.zalravan.hssb.student.standard.vanishing.layout.VanishingView;
import com.zalravan.hssb.student.standard.vanishing.state.VanishingState;
import com.zalravan.hssb.student.voice.VoiceRecognizerWrapper;
import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.util.NumberUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class StepStudyThreeComplete implements VanishingState {

    private Context mContext;

    private VanishingView mView;
    private VanishingWord mWord;

    private VoiceRecognizerWrapper VRUTask = null;
    /**
     * A score of -99 with empty text stands for no recognition result; it is what gets reported
     * when the recording, the wav file or the network is missing.
     */
    private int mVoiceScore = -99;
    private String mVoiceText = "";

    /**
     * Set to true early when there is no recording, so setRecordResult completes the step straight
     * away.
     */
    private boolean isEchoing;
    private boolean isVoiceRecongize;
    private int mEchoDuration = 0;
    private String mPath = "";

    public StepStudyThreeComplete(Context context, VanishingView view, VanishingWord word){
        this.mContext = context;
        this.mView = view;
        this.mWord = word;
        this.isEchoing = false;
        this.isVoiceRecongize = false;
    }
    @Override
    public void Init() {

        mView.findViewById(R.id.text_linear).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.text_speaker).setVisibility(View.GONE);
        // Groups 1 to 3 in a list of their own; the word's map keeps its groups.
        Map<Integer, ArrayList<Integer>> map  = mWord.getMapList();
        ArrayList<Integer> blueWords = new ArrayList<Integer>(map.get(1));
        blueWords.addAll(map.get(2));
        blueWords.addAll(map.get(3));

        mView.showRedLineTextRed(blueWords);
        mPath =  mWord.getRecodePath().trim();
        // With no recording there is no echo to play, so the step completes with no score.
        if(!new File(mPath).exists()) {
            isEchoing = true;
            setRecordResult(mVoiceText, mVoiceScore);
            return;
        }
        // The Handler binds to the calling thread's Looper, so after 500 ms recognition is
        // requested and the echo starts on that thread; setEchoPlayer's return value is kept as
        // mEchoDuration.
        new Handler(){
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                requestVoiceRecognize();
                mView.initTimer();
                mEchoDuration = mView.setEchoPlayer(mPath);
            };
        }.sendEmptyMessageDelayed(0, 500);

    }

    @Override
    public void Destory() {

    }

    @Override
    public void endTimeCounter() {

    }

    @Override
    public void playerComplete(int duration) {

    }

    @Override
    public void reocordComplete() {

    }

    @Override
    public void echoComplete() {
        // Completes only if the recognition result has already arrived; otherwise setRecordResult
        // does it later.
        isEchoing=true;
        if(isVoiceRecongize)
            ((VanishingExamActivity)mContext).stepComplete(mVoiceScore);
    }

    private void requestVoiceRecognize(){
        // Resets the result so each early return below reports -99 with empty text.
        mVoiceScore = -99;
        mVoiceText = "";

        String recordPath = mWord.getRecodePath().trim().replaceAll(".mp3", ".wav"); //변환된 wav 경로
        if(!new File(recordPath).exists()){
            setRecordResult(mVoiceText, mVoiceScore);
            return;
        }
        if(!CommonUtil.isAvailableNetwork(mContext, false)){ //네트워크 연결되지 않았으므로 음성 인식 요청하지 않음
            setRecordResult(mVoiceText, mVoiceScore);
            return;
        }

        // Splits the path into folder and file name; for example, /data/rec/a1.wav gives filename
        // a1.wav and spath /data/rec/.
        String[] records = recordPath.split("/");
        String filename = records[records.length - 1];



        String spath = recordPath.replace(filename, "").trim(); //파일이 있는 디렉터리 경로
        String sfileName;
        if(!filename.contains(".wav"))
            sfileName = filename + ".wav"; //음성 인식용 파일이름에 확장자 넣어줌
        else
            sfileName = filename;

        try {

            VRUTask = new VoiceRecognizerWrapper(mContext);
            // The listener passes the recognized sentence and the total score, converted by
            // NumberUtil.Half6, to setRecordResult.
            VRUTask.setListener(new VoiceRecognizerWrapper.MSTTListener() {

                @Override
                public void onResult(SentenceObj recognition) {
                    setRecordResult(recognition.getRec_sentence(), NumberUtil.Half6(recognition.getTotal_score()));

                }

            });
            // The sentence text, customer number, echo duration and the word's vanishing list go
            // to the recognizer along with the wav file.
            int customerNo = ((VanishingExamActivity)mContext).getCustomerNo();
            VRUTask.execute(sfileName, spath, "16000", mWord.getTextSentence().trim(), String.valueOf(customerNo), mEchoDuration, mWord.mVanishingWordList, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setRecordResult(String recognition, int score) {
        mVoiceText = recognition;
        mVoiceScore = score;
        if(mContext instanceof VanishingExamActivity)
            ((VanishingExamActivity)mContext).showVoiceDebugScreen(mVoiceText, mVoiceScore);
        // The result is stored before the completion flag is set, so stepComplete never runs ahead
        // of the stored result.
        setStudyVanishingResult();
        isVoiceRecongize=true;
        if(isEchoing)
            ((VanishingExamActivity)mContext).stepComplete(mVoiceScore);

    }

    private void setStudyVanishingResult(){
        StudyDataUtil.addVanishingResult(mVoiceText, mVoiceScore, mWord.getVanishingQuestion());
    }



}
