/*
 * Runs a spoken-sentence exercise. For each question it plays the sentence audio, records the
 * learner repeating it, plays the recording back and scores it with a voice recognizer. It then
 * shows a result list and, for missed sentences, a second pass before it opens the next study
 * step. Control moves through callbacks: onCreate either syncs server time or calls readyStudy
 * directly, mHandler messages drive playback completion, recording and the final result screen,
 * and the end of each recording's playback calls nextStudy or nextWrongStudy. State is kept in
 * fields shared with BaseStudyActivity and in the StudyData singleton, whose result list a
 * background thread polls until it holds one result per question. Which layout is visible decides
 * which pass is active, and leaving the screen through a pause or an incoming call finishes the
 * activity.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.custom.CustomMp3WavRecorder;
import com.zalravan.hssb.student.standard.custom.CustomVorbisPlayer;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.adapter.StudyResultsSentenceAdapter;
import com.zalravan.hssb.student.standard.ui.base.BaseStudyActivity;
import com.zalravan.hssb.student.standard.ui.control.AnimationDrawableWithCallback;
import com.zalravan.hssb.student.standard.ui.control.StepStatusBar;
import com.zalravan.hssb.student.standard.ui.control.StudyResultsItemDecoration;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.FlipAnimation;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.standard.vanishing.VanishingTitlePaperActivity;
import com.zalravan.hssb.student.voice.VoiceRecognizerWrapper;
import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.util.NumberUtil;

import java.io.File;
import java.text.ParseException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one sentence-exam session; it is its own click, media-completion, media-prepared and
 * count-animation listener, so every callback below routes through this single instance.
 */
public class SentenceExamActivity extends BaseStudyActivity
        implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, AnimationDrawableWithCallback.IAnimationFinishListener {

    /** 부모 레이아웃 */
    private RelativeLayout mParentLayout = null;
    /** 스텝 바 */
    private StepStatusBar mStepStatusBar = null;
    /** 들려주기 버튼 */
    private ImageView mListen = null;
    /** 녹음  버튼 */
    private ImageView mRecord = null;
    /** 녹음 플레이 버튼 */
    private ImageView mRecordPlay = null;
    /**
     * Result message in the older result layout; setSentenceResult writes the wrong count or the
     * all-correct string into it.
     */
    private TextView mResultView = null;
    /**
     * First-pass question text; it is filled only in caption mode and is the target of the flip
     * animation between questions.
     */
    private TextView mStudyView = null;
    /**
     * Progress text such as "2/5" for the caption layout; setStudy writes it together with
     * mHighStudyCountView.
     */
    private TextView mStudyCountView = null;
    /**
     * Shows the formatted recognition score when mUIHandler receives message 1.
     */
    private TextView mVoiceResult = null;

    /**
     * Second-pass question text, where setWrongText paints the words the learner missed in red.
     */
    private TextView mWrongStudyView = null;
    /**
     * Second-pass progress text, written by setWrongStudy as index+1 over mTotalWrongStudyCount.
     */
    private TextView mWrongStudyCountView = null;

    /**
     * Confirm button of the older result layout; a click or a media-key release on it leads to
     * goNextStatus.
     */
    private Button mResultConfirm = null;
    /**
     * Button shown once a non-retry second pass runs out of questions; it leads to goNextStatus.
     */
    private Button mNextStatus = null;
    /**
     * Shown while startCheckResultAddComplete waits for every recognition result, and dismissed in
     * setSentenceResult.
     */
    private LoadingDialog mLoadingDialog = null;
    /**
     * Registered for call-state changes in onCreate and unregistered in onDestroy; it is null
     * whenever no listener is registered.
     */
    private PhoneStateCheckListener phoneCheckListener = null;
    /**
     * Volume-polling thread; its loop reads this field, so setting it to null or interrupting the
     * thread stops the 200 ms polling.
     */
    private Thread mLeaningRecordThread = null;

    /**
     * Progress text for the non-caption layout, kept in step with mStudyCountView.
     */
    private TextView mHighStudyCountView = null;

    LinearLayout mStudentNameLayout = null;
    TextView mTvStudentName = null;

    /**
     * Becomes true when the second pass starts. Afterwards recordings go to the wrong question's
     * own file, results update entries instead of appending, and setSentenceResult shows the
     * second-attempt summary.
     */
    private boolean mIsRetry = false;

    /**
     * Runs the delayed volume-icon runnables queued by message 4007; onDestroy clears every
     * pending callback on it.
     */
    private final Handler mInternalHandler = new Handler();

    /**
     * Length of the last played question clip. It sets the recording time limit and is passed to
     * the recognizer.
     */
    int playDuration = 0;

    /**
     * Set by recordEnd for first-pass and retry recordings; message 4002 runs recognition only
     * while it is true.
     */
    private boolean mNeedVoiceRecognize = false;

    /**
     * Count-down animation, built once by countStart and reused; its finish callback starts the
     * recorder.
     */
    private AnimationDrawableWithCallback mCountDrawable = null;

    /**
     * Set by the next and complete buttons so goNextStatus leaves the result screen even when
     * wrong sentences remain.
     */
    private boolean mIsNext = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sentence_exam_main);

        // The singleton must be set before checkValidStudyData and setWidget, which both read the
        // question list.
        mStudyData = StudyData.getInstance();

        // Scratch recording path used for non-retry second-pass attempts; recordPlayEnd deletes
        // this file after each playback.
        mRecordFilePath = ServiceCommon.CONTENTS_PATH + "wrong_sentence_record.mp3";

        // With invalid data the screen stays inert: no widgets are bound, study never starts, and
        // clicks and keys are ignored because mIsStudyStart stays false.
        if(checkValidStudyData() == false)
            return;

        setWidget();

        // In content-test mode the server time sync is skipped; otherwise the network response for
        // task 1001 calls readyStudy, whether or not the sync succeeds.
        if(ServiceCommon.IS_CONTENTS_TEST)
            readyStudy();
        else
            requestServerTimeSync(1001);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(getString(R.string.string_crash_SentenceExamActivity));

        // Only call-state changes are listened for; the listener ends the session when the phone
        // rings.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneCheckListener = new PhoneStateCheckListener(this);
        telephonyManager.listen(phoneCheckListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Ends the session when a call rings. It uses the same teardown as onPause: with mIsReStart
     * set it clears the sentence results and reopens the title screen with its guide muted, then
     * it finishes.
     */
    public class PhoneStateCheckListener extends PhoneStateListener {
        SentenceExamActivity mainActivity;

        PhoneStateCheckListener(SentenceExamActivity activity) {
            mainActivity = activity;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                // Idle and off-hook states do nothing; only ringing ends the exercise, and only
                // once, because isFinishing() is true after the first finish().
                case TelephonyManager.CALL_STATE_RINGING:

                    if (isFinishing() == false) {

                        if (mIsReStart) {
                            StudyDataUtil.clearSentenceResult();

                            Intent intent = new Intent(mContext, SentenceTitlePaperActivity.class);
                            intent.putExtra("MuteGuideMessage", true);
                            startActivity(intent);
                        }

                        setFinish();
                        finish();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {

        // Any pause that is not already part of finishing, such as the home key or another app,
        // discards this session. When mIsReStart is set the title screen is reopened so the
        // exercise can start over.
        if (isFinishing() == false) {

            if (mIsReStart) {
                StudyDataUtil.clearSentenceResult();

                Intent intent = new Intent(this, SentenceTitlePaperActivity.class);
                intent.putExtra("MuteGuideMessage", true);
                startActivity(intent);
            }

            setFinish();
            finish();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the volume polling and drops every pending volume-icon runnable before the
        // listener is unregistered, so none of them touch views after teardown.
        stopLeaningRecordThread();
        mInternalHandler.removeCallbacksAndMessages(null);

        if(phoneCheckListener != null)
        {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneCheckListener, PhoneStateListener.LISTEN_NONE);
            phoneCheckListener = null;
        }
    }

    private void runLeaningRecordThread()
    {
        // Polls the recorder volume: every 200 ms it posts what 1 / arg1 4007 to mHandler, which
        // queues a volume-icon update for 2000 ms later.
        mLeaningRecordThread = new Thread("recordVolumeThread")
        {
            @Override
            public void run()
            {
                // The loop reads the shared field each turn, so stopLeaningRecordThread ends it by
                // nulling the field even without the interrupt.
                while (mLeaningRecordThread != null && !mLeaningRecordThread.isInterrupted())
                {
                    SystemClock.sleep(200);
                    // Messages are posted to the main-thread handler because the icon must change
                    // on the UI thread.
                    mHandler.sendMessage(mHandler.obtainMessage(1, 4007, 0));
                }
            }
        };

        mLeaningRecordThread.start();
    }

    private void stopLeaningRecordThread()
    {
        // Safe to call repeatedly; a second call finds the field null and does nothing.
        if(mLeaningRecordThread != null)
        {
            mLeaningRecordThread.interrupt();
            mLeaningRecordThread = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // On focus, a view with the tooltip id is measured and removed. On first focus that view
        // is the invisible tooltip added by setWidget, and its height feeds the vertical placement
        // in showToolTip.
        if (hasFocus)
        {
            View tooltip = findViewById(R.id.tooltip_text);
            if(tooltip != null)
            {
                mTooltipHeight = tooltip.getHeight();
                mTooltipWidth = tooltip.getWidth();

                mParentLayout.removeView(tooltip);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Media keys are ignored until startStudy has run; returning false leaves the event
        // unconsumed.
        if(mIsStudyStart == false)
            return false;

        switch(keyCode)
        {
            // The play key falls through to the pause case, so both keys act like the on-screen
            // button of the visible layout.
            case KeyEvent.KEYCODE_MEDIA_PLAY:{}
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            {
                View studyIngLayout = findViewById(R.id.sentence_study_ing_layout);
                View studyOutcomeLayout = findViewById(R.id.sentence_study_result_layout);
                View sentenceWrongLayout = findViewById(R.id.sentence_study_wrong_layout);

                // Key-down only shows the pressed state; the action runs on key-up. The record
                // button is pressed only while a recording is running, so the key can stop a
                // recording but cannot start one.
                if(studyIngLayout.getVisibility() == View.VISIBLE)
                {
                    if(mRecord.isEnabled() == true && mIsRecording == true)
                        mRecord.setPressed(true);

                }
                else if(studyOutcomeLayout.getVisibility() == View.VISIBLE)
                    mResultConfirm.setPressed(true);
                else if(sentenceWrongLayout.getVisibility() == View.VISIBLE)
                {
                    View nextLayout = findViewById(R.id.sentence_study_wrong_next_status_layout);
                    if(nextLayout.getVisibility() == View.VISIBLE)
                    {
                        mNextStatus.setPressed(true);
                    }
                    else
                    {
                        if(mRecord.isEnabled() == true && mIsRecording == true)
                            mRecord.setPressed(true);
                    }
                }

                // Returns false even after handling, so the key is not reported as consumed.
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Mirrors onKeyDown: same gate, same layouts; key-up clears the pressed state and runs the
        // action.
        if(mIsStudyStart == false)
            return false;

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY:{}
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            {
                View studyIngLayout = findViewById(R.id.sentence_study_ing_layout);
                View studyOutcomeLayout = findViewById(R.id.sentence_study_result_layout);
                View sentenceWrongLayout = findViewById(R.id.sentence_study_wrong_layout);

                // During the first pass, releasing the key ends the current recording, but only
                // while one is running and the button is enabled.
                if(studyIngLayout.getVisibility() == View.VISIBLE)
                {
                    mRecord.setPressed(false);

                    if(mRecord.isEnabled() == true && mIsRecording == true)
                        recordEnd();
                }
                else if(studyOutcomeLayout.getVisibility() == View.VISIBLE)
                {
                    mResultConfirm.setPressed(false);
                    // The result layout moves on directly in content-test mode; otherwise it syncs
                    // time with task 1002, and that response calls goNextStatus.
                    if(ServiceCommon.IS_CONTENTS_TEST)
                        goNextStatus();
                    else
                        requestServerTimeSync(1002);
                }
                else if(sentenceWrongLayout.getVisibility() == View.VISIBLE)
                {
                    View nextLayout = findViewById(R.id.sentence_study_wrong_next_status_layout);
                    if(nextLayout.getVisibility() == View.VISIBLE)
                    {
                        mNextStatus.setPressed(false);

                        if(ServiceCommon.IS_CONTENTS_TEST)
                            goNextStatus();
                        else
                            requestServerTimeSync(1002);
                    }
                    else
                    {
                        mRecord.setPressed(false);

                        if(mRecord.isEnabled() == true && mIsRecording == true)
                            recordEnd();
                    }
                }

                return false;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks are dropped before study starts or whenever singleProcessChecker returns true.
        if(mIsStudyStart == false || singleProcessChecker() == true)
            return;

        switch(v.getId())
        {
            // All three setting buttons discard the current results and open the title screen in
            // setting mode.
            case R.id.setting_base:
            case R.id.setting_result:
            case R.id.new_result_setting_btn:
            {
                StudyDataUtil.clearSentenceResult();
                Intent intent = new Intent(this, SentenceTitlePaperActivity.class);
                intent.putExtra("GoSetting", true);
                intent.putExtra("MuteGuideMessage", true);
                // The title paper opened here replaces the one onPause would open.
                mIsReStart = false;
                startActivity(intent);

                break;
            }
            case R.id.sentence_study_wrong_record_btn:{}
            // One button toggles recording: the first tap prepares and starts a recording with no
            // time limit (0), and the next tap ends it.
            case R.id.sentence_study_record_btn:{
                if(mIsRecording == false)
                    recordReady(0);
                else
                    recordEnd();
                break;
            }
            // The confirm, next-status, ok and retry buttons leave mIsNext unchanged, so from the
            // new result screen they start another second pass while wrong sentences remain.
            case R.id.sentence_study_result_confirm_btn:
            case R.id.sentence_study_wrong_next_status_btn:
            case R.id.new_result_ok_btn:
            case R.id.new_result_retry_btn:
            {
                goNextStatus();
                break;
            }
            // Next and complete set mIsNext first, so goNextStatus skips the second pass and opens
            // the following step.
            case R.id.new_result_next_btn:{
                mIsNext = true;
                goNextStatus();
                break;
            }
            case R.id.new_result_complete_btn:{
                mIsNext = true;
                goNextStatus();
                break;
            }
        }
    }

    /**
     * Checks that study data exists, has at least one sentence question, and that each question
     * has a non-empty sentence and an existing sound file. On failure it shows a toast and sends a
     * log.
     */
    private boolean checkValidStudyData()
    {
        boolean isValid = false;

        // The do-while(false) with a labeled block lets any failed check jump past isValid = true;
        // for example, with three questions and the second one's sound file missing, break check
        // leaves isValid false.
        check:
        do
        {
            if(mStudyData == null)
            {
                com.zalravan.hssb.student.standard.util.Log.e("", "checkValidStudyData studyData is null !!");
                break;
            }

            // An empty list must be rejected here because later code divides by mTotalStudyCount
            // and reads index 0.
            if(mStudyData.mSentenceQuestion.isEmpty() == true)
            {
                com.zalravan.hssb.student.standard.util.Log.e("", "checkValidStudyData mSentenceQuestion is empty !!");
                break;
            }

            StudyData.SentenceQuestion sentenceQuestion = null;
            File file = null;
            for(int i = 0, length = mStudyData.mSentenceQuestion.size();i < length;i++)
            {
                sentenceQuestion = mStudyData.mSentenceQuestion.get(i);

                file = new File(sentenceQuestion.mSoundFile);

                if(sentenceQuestion.mSentence.length() <= 0 || file.exists() == false)
                    break check;
            }

            isValid = true;
        }while(false);

        if(isValid == false)
        {
            String name = getString(R.string.string_common_study_data_error);
            Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
            CommonUtil.sendLog(mContext, mLogger, "SentenceExam 학습 데이터를 확인하시기 바랍니다.");
        }

        return isValid;
    }

    /**
     * Binds the first-pass views, wires the listeners, disables the controls until recording
     * becomes possible, and prepares the tooltip used for measuring.
     */
    private void setWidget()
    {
        mParentLayout = (RelativeLayout)findViewById(R.id.sentence_exam_parent_layout);
        mStudyView = (TextView)findViewById(R.id.sentence_study_question_text);;
        mStudyCountView = (TextView)findViewById(R.id.sentence_study_question_count_text);

        mHighStudyCountView = (TextView)findViewById(R.id.sentence_study_question_count_text2);

        mListen = (ImageView)findViewById(R.id.sentence_study_listen_btn);
        mRecord = (ImageView)findViewById(R.id.sentence_study_record_btn);
        mRecordPlay = (ImageView)findViewById(R.id.sentence_study_recordplay_btn);
        mStepStatusBar = (StepStatusBar)findViewById(R.id.setp_statusbar);

        mResultView = (TextView)findViewById(R.id.sentence_study_result_wrong_info_text);
        mResultConfirm = (Button)findViewById(R.id.sentence_study_result_confirm_btn);;

        mWrongStudyView = (TextView)findViewById(R.id.sentence_study_wrong_question_text);
        mWrongStudyCountView = (TextView)findViewById(R.id.sentence_study_wrong_question_count_text);
        mNextStatus = (Button)findViewById(R.id.sentence_study_wrong_next_status_btn);

        mStudentNameLayout = findViewById(R.id.student_name_layout);
        mTvStudentName = findViewById(R.id.tv_student_name);
        mVoiceResult = (TextView)findViewById(R.id.voicerecognize_result);

        ImageView setting = (ImageView)findViewById(R.id.setting_base);
        setting.setOnClickListener(this);
        mRecord.setOnClickListener(this);
        mResultConfirm.setOnClickListener(this);
        mNextStatus.setOnClickListener(this);
        // The three controls start disabled; mRecord is enabled later by the 4007 volume message.
        mListen.setEnabled(false);
        mRecord.setEnabled(false);
        mRecordPlay.setEnabled(false);

        // The question count is fixed for the session; nextStudy and goNextStatus compare and
        // divide with it.
        mTotalStudyCount = mStudyData.mSentenceQuestion.size();

        final String statusName = "SP";
        TextView status = (TextView)findViewById(R.id.status_name);
        status.setText(statusName);

        showTitlebarSettingMenu(this);

        setPreferencesCallback();

        mStepStatusBar.setHighlights(StepStatusBar.STATUS_SENTENCE_EXAM);

        // Caption mode shows the layout with the sentence text; otherwise the layout without text
        // is shown and only its counter is filled.
        findViewById(R.id.sentence_study_highlevel_question_layout).setVisibility((mStudyData.mIsCaption) ? View.GONE : View.VISIBLE);
        findViewById(R.id.sentence_study_normallevel_question_layout).setVisibility((mStudyData.mIsCaption) ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);

        // The tooltip is added invisible only so onWindowFocusChanged can read its laid-out size
        // and then remove it.
        View popupView = inflater.inflate(R.layout.layout_tooltip, null);
        popupView.setVisibility(View.INVISIBLE);
        TextView tooltipText = (TextView)popupView.findViewById(R.id.tooltip_text);
        tooltipText.setText(getResources().getString(R.string.string_record_tool_tip));

        mParentLayout.addView(popupView);

        initStudentName();
    }

    /**
     * Shows a greeting with the customer name in a colored span, as "Hi, " + name + "!". The
     * layout stays hidden when the name is null or empty or the views are missing.
     */
    private void initStudentName()
    {
        String customerName = ServiceCommon.CUSTOMER_NAME;
        if (customerName != null && !customerName.isEmpty() && mStudentNameLayout != null && mTvStudentName != null)
        {
            mStudentNameLayout.setVisibility(View.VISIBLE);

            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("Hi, ");
            SpannableStringBuilder ssb = new SpannableStringBuilder(customerName);
            // The span covers the whole name (0 to its length) and is exclusive at both ends, so
            // the appended "!" stays uncolored.
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#00b3c0")), 0, customerName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(ssb);
            sb.append("!");
            mTvStudentName.setText(sb);
        }
    }

    /**
     * Creates a new recorder for each attempt at the given path and points its messages at
     * mHandler, whose what-1 branch handles them.
     */
    private void setRecorder(String path)
    {
        // The same 16000 value is passed as a string to the recognizer in requestVoiceRecognize.
        mWavRecorder = new CustomMp3WavRecorder(path, 16000);
        mWavRecorder.setHandler(mHandler);

    }

    /**
     * Creates a new player for each question clip; mHandler treats what 0 / arg1 1001 as the end
     * of playback.
     */
    private void setPlayer(String path)
    {
        mVorbisPlayer = new CustomVorbisPlayer(mHandler, path);
    }

    /**
     * Starts the clip, switches the listen icon to its playing image and starts an animation timed
     * to the clip.
     */
    private void playerResume()
    {
        mVorbisPlayer.play();
        mListen.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_listen));
        listenIngEffect();
    }

    /**
     * Builds a one-shot copy of the listen animation with each frame stretched so the whole
     * sequence spans the clip. For example, a 3000 ms clip with 6 frames gives 500 ms per frame.
     * The animation is set as the background of the listen button's parent.
     */
    private void listenIngEffect()
    {
        int duration = mVorbisPlayer.getDuration();

        int numberOfFrames;
        int durationPerFrame;
        LinearLayout playLayout = (LinearLayout)mListen.getParent();

        AnimationDrawable userPlaying;
        AnimationDrawable playingIcon = (AnimationDrawable)getResources().getDrawable(R.drawable.animation_list_listen_ing);
        userPlaying = new AnimationDrawable();

        numberOfFrames = playingIcon.getNumberOfFrames();
        durationPerFrame = duration/numberOfFrames;

        for (int i = 0 ; i < playingIcon.getNumberOfFrames() ; ++i)
            userPlaying.addFrame(playingIcon.getFrame(i), durationPerFrame);

        userPlaying.setOneShot(true);

        playLayout.setBackground(userPlaying);
        AnimationDrawable listen = (AnimationDrawable)playLayout.getBackground();
        listen.start();
    }

    /**
     * Undoes listenIngEffect. It first drops any pending what-0 playback message, so a late
     * completion cannot call playerComplete again.
     */
    private void playerPauseAndStop()
    {
        mHandler.removeMessages(0);

        LinearLayout playLayout = (LinearLayout)mListen.getParent();

        // The background may not be an AnimationDrawable, or may be null; the cast or the stop()
        // call then throws, and the error is only logged.
        try
        {
            AnimationDrawable listen = (AnimationDrawable)playLayout.getBackground();
            listen.stop();
        }
        catch (Exception e)
        {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }
        playLayout.setBackground(null);

        mListen.setImageDrawable(getResources().getDrawable(R.drawable.selector_headset_btn_bg));
    }

    /**
     * The UI is reset before the player is released, and the field is nulled so handler messages
     * for what 0 are ignored from then on.
     */
    private void playerEnd()
    {
        mVorbisPlayer.stop();
        playerPauseAndStop();
        mVorbisPlayer.release();
        mVorbisPlayer = null;
    }

    /**
     * Runs when a question clip finishes, then moves from listening to recording.
     */
    private void playerComplete()
    {
        boolean isWrongStudy = (findViewById(R.id.sentence_study_wrong_layout).getVisibility() == View.VISIBLE);

        // During the second pass the clip may be replayed once more from position 0 instead of
        // moving on.
        if (isWrongStudy == true)
        {
            mCurPlayCount++;

            // A replay happens only when the incremented count is at most 1, that is, when it was
            // 0 or below. startWrongStudy sets it to 1, so there the increment gives 2 and
            // playback ends.
            if (1 >= mCurPlayCount)
            {
                mVorbisPlayer.pause();
                mVorbisPlayer.seekTo(0.0);
                mVorbisPlayer.play();
                return;
            }
        }

        // The duration must be read before playerEnd releases the player and nulls the field.
        playDuration = mVorbisPlayer.getDuration();
        playerEnd();
        // The recording limit comes from the clip length: with a 4000 ms clip, recordReady
        // receives 16000 ms.
        recordReady(getMaxRecordTime(20000, playDuration));
    }

    /**
     * Flips the question text from 180 to 0 degrees around its center in 200 ms; the listener
     * fills and plays the next question when the flip ends.
     */
    private void startStudyAni()
    {
        FlipAnimation rotation = new FlipAnimation(180, 0, mStudyView.getWidth() / 2,
                mStudyView.getHeight() / 2, 0.0f, false);
        rotation.setDuration(200);
        rotation.setAnimationListener(studyAniListener);
        mStudyView.startAnimation(rotation);
    }

    /**
     * Shared first-pass flip listener. When the flip ends it sets the text and starts playback,
     * unless mContext is already null.
     */
    private Animation.AnimationListener studyAniListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation)
        {
            if(mContext == null)
                return;

            setStudy();
            playerResume();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * Starts one first-pass question. The first question, or any question outside caption mode,
     * starts at once; later caption questions wait for the flip animation.
     */
    private void startStudy(String path)
    {
        mStudyView.setText("");
        setPlayer(path);

        boolean isCaption = mStudyData.mIsCaption;

        // The early return is safe because mIsStudyStart was already set when the first question
        // started.
        if(isCaption)
        {
            if(mCurStudyIndex > 0)
            {
                startStudyAni();
                return;
            }
            else
            {
                setStudy();
                playerResume();
            }
        }
        else
        {
            setStudy();
            playerResume();
        }

        // The first question sets mIsStudyStart, which opens the gates in onClick, onKeyDown and
        // onKeyUp.
        if(mIsStudyStart == false)
        	mIsStudyStart = true;
    }

    /**
     * Shows the current question in caption mode, writes a study-log row numbered
     * mCurStudyIndex+1, and updates both progress counters.
     */
    private void setStudy()
    {
        boolean isCaption = mStudyData.mIsCaption;

        if(isCaption)
        {
            // The sentence is trimmed for display only; the untrimmed text is what
            // requestVoiceRecognize sends.
            String question = mStudyData.mSentenceQuestion.get(mCurStudyIndex).mSentence.trim();

            com.zalravan.hssb.student.standard.util.Log.i("", "setStudy sentenceQuestion length => " + question.length());

            mStudyView.setText(question);
        }

        StudyData studyData = StudyData.getInstance();
        DatabaseUtil.getInstance(mContext).insertStudyLog(
                studyData.mCustomerNo, studyData.mProductNo, studyData.mStudyUnitCode, studyData.mStudyUnitNo, studyData.mReStudyCnt, studyData.mCurrentStatus,
                CommonUtil.getCurrentDateTime(), 0, studyData.mAudioTotalMin * 60, (studyData.mAudioStudyTime / 1000), "00", 0,
                0, 0, 0, mCurStudyIndex+1, 0, 0);

        // For example, index 0 of 5 questions shows "1/5".
        mStudyCountView.setText((mCurStudyIndex+1) + "/" + mTotalStudyCount);
        mHighStudyCountView.setText((mCurStudyIndex+1) + "/" + mTotalStudyCount);
    }

    /**
     * Called after each first-pass playback ends; past the last question it waits for the
     * recognition results instead of ending at once.
     */
    private void nextStudy()
    {
        mCurStudyIndex++;

        if(mCurStudyIndex < mTotalStudyCount)
            startStudy(mStudyData.mSentenceQuestion.get(mCurStudyIndex).mSoundFile);
        else
            startCheckResultAddComplete();
    }

    /**
     * Shows a tooltip above the control row, but only when the study guide is enabled; each call
     * adds a new view that hideToolTip later removes.
     */
    private void showToolTip(String text, Drawable drawable)
    {
        if(mStudyData.mIsStudyGuide == false)
            return;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.layout_tooltip, null);
        LinearLayout wrappingLayout = (LinearLayout)findViewById(R.id.sentence_study_three_btn_parent_layout);

        TextView tooltipText = (TextView)popupView.findViewById(R.id.tooltip_text);
        tooltipText.setText(text);
        if (drawable != null)
            tooltipText.setBackground(drawable);

        mParentLayout.addView(popupView);

        // Text size starts at 26 dip. Screens smaller than large lose 10, and texts other than
        // "Ready" and "Speak" lose 2 more, so "Ready" on a normal screen gets 16 dip and another
        // text on a large screen gets 24.
        int sizeOffset = 0;
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            sizeOffset -= 10;
        }

        // Only the Ready and Speak prompts use mTypeface; every other text uses mTypeface2.
        Typeface typeface = mTypeface2;
        if (text.equalsIgnoreCase("Ready") || text.equalsIgnoreCase("Speak")) {
            typeface = mTypeface;
        }
        else {
            sizeOffset -= 2;
        }

        tooltipText.setTypeface(typeface, Typeface.NORMAL);
        tooltipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26 + sizeOffset);

        // The gap above the control row is 20 px, or 10 on large screens.
        int offsetMargin = 20;
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            offsetMargin -= 10;
        }
        // The top margin puts the tooltip just above the control row. For example, a parent of
        // 1200, a row of 300, mTooltipHeight of 80 and a gap of 20 give 1200 - 300 - 40 - 20 =
        // 840.
        int verticalMargin = mParentLayout.getHeight() - wrappingLayout.getHeight() -
                mTooltipHeight / 2 - offsetMargin;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) popupView.getLayoutParams();
        lp.leftMargin = 0;
        lp.topMargin = verticalMargin;
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        popupView.setLayoutParams(lp);
    }

    /**
     * Removes the first view found with the tooltip id, if any; several queued tooltips need
     * several calls.
     */
    private void hideToolTip()
    {
        if(findViewById(R.id.tooltip_text) != null)
        {
            mParentLayout.removeView(findViewById(R.id.tooltip_text));
        }
    }

    /**
     * Sets the recording background and starts the volume polling that updates the record icon.
     */
    private void startIngEffect()
    {
        LinearLayout parent = (LinearLayout)mRecord.getParent();
        parent.setBackground(getResources().getDrawable(R.drawable.btn_learning_record_bg_n));
        runLeaningRecordThread();
    }

    private void stopIngEffect()
    {
        stopLeaningRecordThread();
    }

    /**
     * Plays the record-complete animation, then after 1200 ms stops it and plays the recording
     * back.
     */
    private void completeEffect()
    {
        LinearLayout parent = (LinearLayout)mRecord.getParent();
        parent.setBackground(getResources().getDrawable(R.drawable.animation_list_record_complete));
        mRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_record));

        try
        {
            // A failed cast or start is only logged; the delayed playback below still runs.
            AnimationDrawable recordComplete = (AnimationDrawable)parent.getBackground();
            recordComplete.start();
        }
        catch (Exception e)
        {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }

        // The runnable checks mContext first, so it does nothing once the context is gone.
        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                if(mContext == null)
                    return;

                try
                {
                    AnimationDrawable a = (AnimationDrawable)parent.getBackground();
                    a.stop();
                }
                catch (Exception e)
                {
                    CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                    e.printStackTrace();
                }
                finally
                {
                    // In finally so the recording is played back, and the flow goes on, even when
                    // stopping the animation throws.
                    recordPlay();
                }
            }
        };

        mRecord.postDelayed(run, 1200);
    }

    /**
     * Plays the notification sound once and chains into countStart when it completes; while a
     * sound player exists, further calls do nothing.
     */
    private void recordNotiPlay()
    {
        if ( null == mRecordNotiPlayer )
        {
            mRecordNotiPlayer = MediaPlayer.create( getBaseContext(), R.raw.ding );
            if (null != mRecordNotiPlayer)
            {
                mRecordNotiPlayer.setOnCompletionListener(mRecordNotiCompletion);
                mRecordNotiPlayer.start();
            }
        }
    }

    /**
     * Stops only a player that is playing, then releases it and clears the field so recordNotiPlay
     * can create a new one.
     */
    private void recordNotiEnd()
    {
        if(mRecordNotiPlayer == null)
            return;
        if ( mRecordNotiPlayer.isPlaying() )
            mRecordNotiPlayer.stop();

        mRecordNotiPlayer.release();
        mRecordNotiPlayer = null;
    }

    /**
     * Releases the sound player before countStart, so the next recordNotiPlay call is not blocked.
     */
    private MediaPlayer.OnCompletionListener mRecordNotiCompletion = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            if(mContext == null)
                return;

            recordNotiEnd();
            countStart();
        }
    };

    /**
     * Runs when the second-pass guide audio ends and starts the first wrong question, unless the
     * context is gone or no wrong questions exist.
     */
    private MediaPlayer.OnCompletionListener mWrongStudyGuideCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mContext == null || mStudyData.mWrongSentenceQuestion == null || mStudyData.mWrongSentenceQuestion.isEmpty()) {
                return;
            }

            startWrongStudy(mStudyData.mWrongSentenceQuestion.get(0).mSoundFile);
        }
    };

    /**
     * Prepares one recording attempt and starts it about 100 ms later through message 4000, which
     * shows "Ready" and then starts the recorder.
     */
    private void recordReady(int maxRecTime)
    {
        // Guards against re-entry: a second call while a recording is being prepared or running
        // does nothing.
        if(mIsRecording == true)
            return;

        mIsRecording = true;
        mRecord.setEnabled(false);

        boolean isWrongStudy = (findViewById(R.id.sentence_study_wrong_layout).getVisibility() == View.VISIBLE);

        // The second pass records to the wrong question's own file while retrying and to the
        // scratch path otherwise; the first pass records to the current question's file.
        setRecorder((isWrongStudy == true) ?
                    (mIsRetry == true ?
                     mStudyData.mWrongSentenceQuestion.get(mCurWrongStudyIndex).mRecordFile.trim() : mRecordFilePath)
                            : mStudyData.mSentenceQuestion.get(mCurStudyIndex).mRecordFile.trim());

        // Pending what-1 messages from an earlier attempt are dropped so they cannot start or stop
        // this recorder.
        mHandler.removeMessages(1);
        mMaxRecTime = maxRecTime;
        // mMaxRecTime must be set before recordStart runs; 0 means no automatic stop.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4000, 0), 100);
    }

    /**
     * Replaces the record icon with a one-shot count-down; onAnimationFinished starts the recorder
     * when it ends.
     */
    private void countStart()
    {
        if(mCountDrawable == null)
        {
            AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(R.drawable.animation_list_count);
            mCountDrawable = new AnimationDrawableWithCallback(anim);
            mCountDrawable.setAnimationFinishListener(this);
            mCountDrawable.setOneShot(true);
        }

        mRecord.setImageDrawable(mCountDrawable);
        mCountDrawable.start();
    }

    /**
     * The count-down has ended: it restores the record icon and starts recording.
     */
    @Override
    public void onAnimationFinished()
    {
        mRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_record_n));
        recordStart();
    }

    /**
     * Shows "Ready" for 800 ms, then hides it and starts the recorder.
     */
    private void showRecordReady()
    {
        showToolTip("Ready", getResources().getDrawable(R.drawable.ready_no_text));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hideToolTip();
                recordStart();
            }
        }, 800);
    }

    /**
     * Shows "Speak" for 2000 ms while recording has already started.
     */
    private void showRecordSpeak()
    {
        showToolTip("Speak", getResources().getDrawable(R.drawable.speak_no_text));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hideToolTip();
            }
        }, 2000);
    }

    /**
     * Starts the recorder and, when a limit is set, queues message 4004 to end the recording
     * automatically; with a 16000 ms limit it stops after 16 s unless recordEnd runs first.
     */
    private void recordStart()
    {
        // A recorder exists only after recordReady, so a start without preparation does nothing.
        if(mWavRecorder == null)
            return;

        mWavRecorder.start();

        if(mMaxRecTime > 0)
            mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4004, 0), mMaxRecTime);

        startIngEffect();
        showRecordSpeak();
    }

    /**
     * Stops the current recording, records whether it should be recognized, and hands off to the
     * completion animation and playback.
     */
    private void recordEnd()
    {
        // Removing what-1 messages first cancels a pending 4004 auto-stop and queued volume
        // updates, even when no recording is running.
        mHandler.removeMessages(1);

        if(mIsRecording == false)
            return;

        mRecord.setEnabled(false);
        mWavRecorder.stop();
        mIsRecording = false;

        String recordPath;
        boolean isWrongStudy = (findViewById(R.id.sentence_study_wrong_layout).getVisibility() == View.VISIBLE);

        // These paths are computed the same way recordPlay computes the path it plays.
        if(isWrongStudy == true)
            recordPath = mRecordFilePath;
        else
            recordPath = mStudyData.mSentenceQuestion.get(mCurStudyIndex).mRecordFile;

        String studyRecordPath = (mIsRetry == true) ? mStudyData.mWrongSentenceQuestion.get(mCurWrongStudyIndex).mRecordFile : recordPath;

        // Recognition runs for the first pass and for retries
        boolean isStudyIng = (findViewById(R.id.sentence_study_ing_layout).getVisibility() == View.VISIBLE);
        if(isStudyIng == true || mIsRetry == true)
            mNeedVoiceRecognize = true;
        else
            mNeedVoiceRecognize = false;

        // Order matters: the volume polling stops before the tooltip is removed, and
        // completeEffect then schedules playback, which leads on to the next question.
        stopIngEffect();
        hideToolTip();
        completeEffect();
    }

    /**
     * Sends the recorded WAV, the expected sentence and its native text to the recognizer; the
     * listener stores the returned sentence and score.
     */
    private void requestVoiceRecognize()
    {
        // Defaults stored when recognition cannot run, so a result is still recorded for the
        // question and the polling in startCheckResultAddComplete can finish.
        mVoiceScore = -99;
        mVoiceText = "";

        String recordFile = (mIsRetry == true) ? mStudyData.mWrongSentenceQuestion.get(mCurWrongStudyIndex).mRecordFile.trim() : mStudyData.mSentenceQuestion.get(mCurStudyIndex).mRecordFile.trim();
        // The recognizer reads the WAV next to the MP3 recording, so the extension is swapped
        // before the existence check.
        recordFile = recordFile.replaceAll(".mp3", ".wav");
        File file = new File(recordFile);
        // A missing WAV or no network stores the default result at once, without a recognizer
        // call.
        if(file.exists() == false)
        {
            setRecordResult(mVoiceText, mVoiceScore);
            return;
        }

        if(CommonUtil.isAvailableNetwork(this, false) == false)
        {
            setRecordResult(mVoiceText, mVoiceScore);
            return;
        }

        // Marks that recognition was used; goNextStatus copies this into StudyData.
        mIsRecoginition = true;
        // Splits the path into name and folder: "/a/b/q1.wav" gives fileName "q1.wav" and dirPath
        // "/a/b/".
        String[] tmpArr = recordFile.split("/");
        String fileName = tmpArr[tmpArr.length-1];
        String dirPath = recordFile.replace(fileName, "").trim();
        if(fileName.contains(".wav") == false)
            fileName = fileName + ".wav";

        try
        {
            VRUTask = new VoiceRecognizerWrapper(getApplicationContext());
            // The callback passes the recognized sentence and the total score after
            // NumberUtil.Half6 to setRecordResult.
            VRUTask.setListener(new VoiceRecognizerWrapper.MSTTListener() {
                @Override
                public void onResult(SentenceObj sentenceObj) {
                    setRecordResult(sentenceObj.getRec_sentence(), NumberUtil.Half6(sentenceObj.getTotal_score()));
                }
            });
            String srcText = (mIsRetry == true) ? mStudyData.mWrongSentenceQuestion.get(mCurWrongStudyIndex).mSentence : mStudyData.mSentenceQuestion.get(mCurStudyIndex).mSentence;
            String nativeText = (mIsRetry == true) ? mStudyData.mWrongSentenceQuestion.get(mCurWrongStudyIndex).mTextSentence : mStudyData.mSentenceQuestion.get(mCurStudyIndex).mTextSentence;
            // The retry flag selects the wrong question's texts, so recognition always checks the
            // sentence that was just recorded.
            VRUTask.execute(fileName, dirPath, "16000", srcText,
                    nativeText, String.valueOf(mStudyData.mCustomerNo), playDuration, 0);
        }
        catch (Exception e)
        {
        	CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
        	e.printStackTrace();
            return;
        }
    }

    /**
     * Appends a result during the first pass, which raises the count polled by
     * startCheckResultAddComplete, and replaces the entry at mCurWrongStudyIndex during a retry.
     */
    private void setRecordResult(String voiceText, int voiceScore)
    {
        if(mIsRetry == true)
            StudyDataUtil.updateSentenceResult(mCurWrongStudyIndex, voiceText, voiceScore);
        else
        	StudyDataUtil.addSentenceResult(voiceText, voiceScore);

        // Called for every stored result, including the -99 default.
        showVoiceDebugScreen(voiceText, voiceScore);
    }

    /**
     * Plays back the recording that was just made, with an animation timed to its length. When
     * playback ends, recordPlayEnd moves to the next question.
     */
    private void recordPlay()
    {
        // A playback that is still running is not restarted.
        if(mRecordPlayer != null)
        {
            if(mRecordPlayer.isPlaying() == true)
                return;
        }

        boolean isWrongStudy = (findViewById(R.id.sentence_study_wrong_layout).getVisibility() == View.VISIBLE);

        String recordPath;
        if(isWrongStudy == true)
        {
            recordPath = mRecordFilePath;
        }
        else
        {
            recordPath = mStudyData.mSentenceQuestion.get(mCurStudyIndex).mRecordFile;
        }

        // While retrying, the wrong question's own file is played, matching the path recordReady
        // gave the recorder.
        recordPath = (mIsRetry == true) ? mStudyData.mWrongSentenceQuestion.get(mCurWrongStudyIndex).mRecordFile : recordPath;

        LinearLayout parent = (LinearLayout)mRecord.getParent();
        parent.setBackground(null);
        mRecord.setImageDrawable(getResources().getDrawable(R.drawable.selector_record_btn_bg));
        mRecordPlay.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_repeat));

        // A null path or missing file returns here without calling recordPlayEnd, so nothing moves
        // on to the next question from this call.
        if(recordPath == null)
        {
            return;
        }

        try
        {
            File recordFile = new File(recordPath);
            if (recordFile.exists() == false)
                return;

            mRecordPlayer = new MediaPlayer();
            if(mRecordPlayer == null)
            {
                return;
            }

            // Files of 300 bytes or less are not prepared; the animation then runs for the fixed
            // 1000 ms instead of the clip length.
            int duration = 1000;
            long recordLength = recordFile.length();
            // Prepared synchronously so getDuration can time the animation; start() is left to
            // onPrepared.
            if (recordFile.length() > 300)
            {
                mRecordPlayer.setDataSource(this, Uri.fromFile(recordFile));
                mRecordPlayer.setOnCompletionListener(this);
                mRecordPlayer.setOnPreparedListener(this);
                mRecordPlayer.prepare();
                duration = mRecordPlayer.getDuration();
            }

            LinearLayout playLayout = (LinearLayout)mRecordPlay.getParent();

            AnimationDrawable userPlaying;
            AnimationDrawable playingIcon = (AnimationDrawable)getResources().getDrawable(R.drawable.animation_list_speaker_ing);
            userPlaying = new AnimationDrawable();

            int numberOfFrames = playingIcon.getNumberOfFrames();
            // For example, a 2400 ms recording with 8 frames gives 300 ms per frame.
            int durationPerFrame = duration/numberOfFrames;

            for (int i = 0 ; i < playingIcon.getNumberOfFrames() ; ++i)
                userPlaying.addFrame(playingIcon.getFrame(i), durationPerFrame);

            userPlaying.setOneShot(true);

            playLayout.setBackground(userPlaying);
            AnimationDrawable listen = (AnimationDrawable)playLayout.getBackground();
            listen.start();
            if (recordLength <= 300)
            {
                // Too short to play: finish after the fixed animation time
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        recordPlayEnd();
                    }
                }, duration);
            }
        }
        catch (Exception e)
        {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
            return;
        }
    }

    /**
     * Ends playback of the recording, resets the replay visuals, deletes the scratch file and
     * continues with the next question of the current pass.
     */
    private void recordPlayEnd()
    {
        if(mRecordPlayer != null)
        {
            // A recording too short to play leaves the player unprepared, where stop() throws.
            if(mRecordPlayer.isPlaying())
                mRecordPlayer.stop();
            mRecordPlayer.release();

            mRecordPlayer = null;
            mRecordPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_echo_btn_bg));

            releaseEchoVolume();
        }

        mRecordPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_echo_btn_bg));
        LinearLayout playLayout = (LinearLayout)mRecordPlay.getParent();

        try
        {
            AnimationDrawable listen = (AnimationDrawable)playLayout.getBackground();
            listen.stop();

            playLayout.setBackground(null);
        }
        catch (Exception e)
        {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }
        // Only the scratch file is deleted; per-question recording files are kept for recognition.
        File file = new File(mRecordFilePath);
        if(file.exists() == true)
            file.delete();

        {
            // The visible layout decides the pass: the first-pass layout advances nextStudy, any
            // other layout advances nextWrongStudy.
            if (findViewById(R.id.sentence_study_ing_layout).getVisibility() == View.VISIBLE)
                nextStudy();
            else
                nextWrongStudy();
        }
    }

    /**
     * Starts the recording once prepared and applies the echo volume first; releaseEchoVolume in
     * recordPlayEnd undoes it.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if(mRecordPlayer != null)
        {
            setEchoVolume();
            mRecordPlayer.start();
        }
    }

    /**
     * Only the recording player registers this activity for completion, so every completion ends a
     * playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        recordPlayEnd();
    }

    /**
     * Recognition results arrive on their own schedule, so after the last question a loading
     * dialog is shown and a thread checks once a second for one result per question.
     */
    private void startCheckResultAddComplete()
    {
        mLoadingDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_sentence_exam_outcomes_preparing);
        mResultAddCompleteCheckThread = new Thread("resultAddCompleteCheckThread")
        {
            @Override
            public void run()
            {
                // The loop reads the shared field, so stopCheckResultAddComplete ends it by
                // nulling it.
                while(mResultAddCompleteCheckThread != null && mResultAddCompleteCheckThread.isInterrupted() == false)
                {
                    SystemClock.sleep(1000);

                    // For example, with 5 questions it waits until the result list holds 5
                    // entries.
                    if(mStudyData.mSentenceQuestion.size() == mStudyData.mSentenceResult.size())
                    {
                        stopCheckResultAddComplete();
                        // Removing pending what-3 messages first keeps at most one result-screen
                        // message queued.
                        mHandler.removeMessages(3);
                        mHandler.sendMessage(mHandler.obtainMessage(3, 2002, 0));
                    }
                }
            }
        };

        mResultAddCompleteCheckThread.start();
    }

    private void stopCheckResultAddComplete()
    {
        if(mResultAddCompleteCheckThread != null)
        {
            mResultAddCompleteCheckThread.interrupt();
            mResultAddCompleteCheckThread = null;
        }
    }

    /**
     * Shows the result screen after each pass: a list of every sentence result, a summary of how
     * many were missed, a trophy and guide audio chosen by the wrong count.
     */
    private void setSentenceResult()
    {
		if(mLoadingDialog != null)
    	{
    		mLoadingDialog.dismiss();
    		mLoadingDialog = null;
    	}

        // After a retry the wrong-question list is refreshed from the updated results before it is
        // counted below.
        if(mIsRetry == true)
            StudyDataUtil.updateWrongSentenceQuestion();

        findViewById(R.id.ganji_titlebar).setVisibility(View.GONE);
        findViewById(R.id.new_top_bar_layout).setVisibility(View.GONE);
        findViewById(R.id.sentence_study_result_layout).setVisibility(View.GONE);
        findViewById(R.id.new_sentence_study_result_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.sentence_study_ing_layout).setVisibility(View.GONE);

        // This count decides the summary, the trophy, whether another second pass is offered, and
        // the percentage in goNextStatus.
        mTotalWrongStudyCount = mStudyData.mWrongSentenceQuestion.size();

        ImageView trophy = (ImageView)findViewById(R.id.sentence_study_result_ch_img);
        ImageView title = (ImageView)findViewById(R.id.background_img);
        ((TextView) findViewById(R.id.product_name_and_status)).setText(mStudyData.mProductName);
        ((TextView) findViewById(R.id.product_name_and_status_tail)).setText(" 문장 연습");
        ((TextView) findViewById(R.id.result_book_name)).setText(mStudyData.mProductName);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        // A one-column grid shows one result per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new StudyResultsItemDecoration(this));
        StudyResultsSentenceAdapter adapter = new StudyResultsSentenceAdapter(mStudyData.mSentenceResult, mContext);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        findViewById(R.id.new_result_setting_btn).setOnClickListener(this);
        findViewById(R.id.new_result_ok_btn).setOnClickListener(this);
        findViewById(R.id.new_result_next_btn).setOnClickListener(this);
        findViewById(R.id.new_result_retry_btn).setOnClickListener(this);
        findViewById(R.id.new_result_complete_btn).setOnClickListener(this);

        // With more than 4 questions a scroll hint is shown, shifted left by 80 dip on large
        // screens or 40 dip otherwise, and hidden at the first scroll state change.
        if (mStudyData.mSentenceQuestion.size() > 4) {
            int offset = 0;
            int screen = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screen >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                offset = -80;
            } else {
                offset = -40;
            }
            findViewById(R.id.new_result_scroll_help).setVisibility(View.VISIBLE);
            findViewById(R.id.new_result_scroll_help).setTranslationX(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offset, getResources().getDisplayMetrics()));
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    findViewById(R.id.new_result_scroll_help).setVisibility(View.INVISIBLE);
                }
            });
        } else {
            findViewById(R.id.new_result_scroll_help).setVisibility(View.INVISIBLE);
        }

        // No wrong sentences shows the all-correct block and the background image; otherwise the
        // first- or second-attempt block appears depending on mIsRetry.
        if(mTotalWrongStudyCount == 0)
        {
            findViewById(R.id.correct_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.first_incorrect_wrapper).setVisibility(View.GONE);
            findViewById(R.id.second_incorrect_wrapper).setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
        }
        else
        {
            if(mIsRetry) {
                findViewById(R.id.correct_wrapper).setVisibility(View.GONE);
                findViewById(R.id.first_incorrect_wrapper).setVisibility(View.GONE);
                findViewById(R.id.second_incorrect_wrapper).setVisibility(View.VISIBLE);

                // For example, 5 results with 2 wrong give total 5 and success 3 in the summary
                // text.
                int total = mStudyData.mSentenceResult.size();
                int success = total - mTotalWrongStudyCount;
                String incorrectSummaryText = String.format(getString(R.string.string_study_result_second_incorrect), total, success);
                ((TextView) findViewById(R.id.second_incorrect_txt)).setText(incorrectSummaryText);
            } else {
                findViewById(R.id.correct_wrapper).setVisibility(View.GONE);
                findViewById(R.id.first_incorrect_wrapper).setVisibility(View.VISIBLE);
                findViewById(R.id.second_incorrect_wrapper).setVisibility(View.GONE);

                int total = mStudyData.mSentenceResult.size();
                int success = total - mTotalWrongStudyCount;
                String incorrectSummaryText = String.format(getString(R.string.string_study_result_first_incorrect), total, success);
                ((TextView) findViewById(R.id.first_incorrect_txt)).setText(incorrectSummaryText);
            }
            title.setVisibility(View.GONE);
        }

        // Trophy by wrong count: 1 gives img_trophy_02, 2 gives 03, three or more give 04, and
        // none gives 01. The b_40 guide plays only after the first pass, while b_15 plays whenever
        // all are correct.
        if(mTotalWrongStudyCount > 0)
        {
            if(1 == mTotalWrongStudyCount)
            {
                if (mIsRetry == false) {
                    guidePlay(R.raw.b_40);
                }
                trophy.setImageDrawable(getResources().getDrawable(R.drawable.img_trophy_02));

            }
            else if (2 == mTotalWrongStudyCount)
            {
                if (mIsRetry == false) {
                    guidePlay(R.raw.b_40);
                }
                trophy.setImageDrawable(getResources().getDrawable(R.drawable.img_trophy_03));

            }
            else
            {
                if (mIsRetry == false) {
                    guidePlay(R.raw.b_40);
                }
                trophy.setImageDrawable(getResources().getDrawable(R.drawable.img_trophy_04));

            }

            mResultView.setText(mTotalWrongStudyCount + "개 틀렸네요. 틀린 문장을 확인해 보세요.");
        }
        else
        {
            // This guide plays after both the first pass and a retry when nothing is wrong.
            guidePlay(R.raw.b_15);
            trophy.setImageDrawable(getResources().getDrawable(R.drawable.img_trophy_01));

            mResultView.setText(getString(R.string.string_study_result_all_correct));
        }
    }

    /**
     * Switches to the second pass over the wrong sentences: it resets the index, shows the
     * wrong-sentence layout, rebinds the controls and plays the guide, whose completion starts the
     * first question.
     */
    private void readyWrongStudy()
    {
        // Set before anything else because recordReady, recordPlay, requestVoiceRecognize and
        // setRecordResult all branch on it.
        mIsRetry = true;

        mCurWrongStudyIndex = 0;

        guideStop();

        findViewById(R.id.ganji_titlebar).setVisibility(View.VISIBLE);
        findViewById(R.id.new_top_bar_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.sentence_study_wrong_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.sentence_study_result_layout).setVisibility(View.GONE);
        findViewById(R.id.new_sentence_study_result_layout).setVisibility(View.GONE);

        TextView statusName = (TextView)findViewById(R.id.status_detail_name);
        statusName.setText("2차 문장 연습");

        String statusDetailName = getString(R.string.string_sentence_wrong_desc);

        final int textColor = Color.parseColor("#f42f15");
        SpannableStringBuilder ss = new SpannableStringBuilder(statusDetailName);
        // The first three characters of the description are colored red.
        ss.setSpan(new ForegroundColorSpan(textColor), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) findViewById(R.id.wrong_study_desc_txt)).setText(ss);

        // From here on the shared control fields point at the second-pass buttons, so every
        // player, recorder and volume method acts on that layout.
        mListen = (ImageView)findViewById(R.id.sentence_study_wrong_listen_btn);
        mRecord = (ImageView)findViewById(R.id.sentence_study_wrong_record_btn);
        mRecordPlay = (ImageView)findViewById(R.id.sentence_study_wrong_recordplay_btn);

        mRecord.setOnClickListener(this);

        mListen.setEnabled(false);
        mRecord.setEnabled(false);
        mRecordPlay.setEnabled(false);

        // The first wrong question starts only when this guide finishes, through
        // mWrongStudyGuideCompletion.
        guidePlay(R.raw.b_30, mWrongStudyGuideCompletion);
    }

    /**
     * Shows the current wrong question with the learner's last recognized answer compared against
     * it, and updates the counter.
     */
    private void setWrongStudy()
    {
        String question = null;
        int questionNo = 0;

        question = mStudyData.mWrongSentenceQuestion.get(mCurWrongStudyIndex).mSentence.trim();
        questionNo = mStudyData.mWrongSentenceQuestion.get(mCurWrongStudyIndex).mSentenceQuestionNo;
        Iterator<StudyData.SentenceResult> iter = mStudyData.mSentenceResult.iterator();
        StudyData.SentenceResult result = null;
        // Defaults to the question itself, so if no result matches the question number, no word is
        // marked.
        String customerAnswer = question;
        // Takes the first result with the same question number.
        while(iter.hasNext() == true)
        {
            result = iter.next();

            if(result.mSentenceQuestionNo == questionNo)
            {
                customerAnswer = result.mCustomerAnswer;
                break;
            }
        }

        com.zalravan.hssb.student.standard.util.Log.i("", "setWrongStudy wrongSentenceQuestion length => " + question.length());

        setWrongText(customerAnswer, question);
        mWrongStudyCountView.setText((mCurWrongStudyIndex+1) + "/" + mTotalWrongStudyCount);
    }

    /**
     * Marks in red each word of the question that cannot be matched, in order, against the
     * learner's answer.
     */
    private void setWrongText(String customerAnswer, String questionSentence)
    {
        String[] tmpArr = questionSentence.split("\\s+");

        String monoQuestionSentence = questionSentence;
        String monoCustomerAnswer = customerAnswer;

        String[] targetStr = monoCustomerAnswer.split("\\s+");
        int[] offsetIndex = new int[tmpArr.length];

        int prevIndex = 0;
        int index = 0;
        for (index = 0 ; index < tmpArr.length ; ++index)
        {
            prevIndex = monoQuestionSentence.indexOf(tmpArr[index], prevIndex);
            offsetIndex[index] = prevIndex;

            prevIndex += (tmpArr[index].length());
        }

        SpannableStringBuilder ss = new SpannableStringBuilder(monoQuestionSentence);
        final int textColor = Color.parseColor("#f42f15");

        boolean isCorrect = false;
        int targetIndex = 0;
        // Second loop: greedy in-order matching, case-insensitive; a word may only match answer
        // words after the previous match.
        for (index = 0 ; index < tmpArr.length ; ++index)
        {
            String target = tmpArr[index];
            isCorrect = false;
            for (int i = targetIndex ; i < targetStr.length ; ++i)
            {
                if (target.compareToIgnoreCase(targetStr[i]) == 0)
                {
                    isCorrect = true;
                    targetIndex = i + 1;
                    break;
                }
            }

            // An unmatched word is colored from its own offset to the next word's offset, so the
            // following space is included; "red" gives the span 7 to 11.
            if (isCorrect == false)
            {
                int startOffset = offsetIndex[index];
                int endOffset = 0;

                // The last word's span runs to the end of the sentence.
                if (index + 1 >= tmpArr.length)
                {
                    endOffset = monoQuestionSentence.length();
                }
                else
                {
                    endOffset = offsetIndex[index + 1];
                }

                ss.setSpan(new ForegroundColorSpan(textColor), startOffset,
                        endOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        mWrongStudyView.setText(ss);
    }

    /**
     * The same 200 ms flip as the first pass, applied to the second-pass text.
     */
    private void startWrongStudyAni()
    {
        FlipAnimation rotation = new FlipAnimation(180, 0, mWrongStudyView.getWidth() / 2,
                mWrongStudyView.getHeight() / 2, 0.0f, false);
        rotation.setDuration(200);
        rotation.setAnimationListener(wrongStudyAniListener);
        mWrongStudyView.startAnimation(rotation);
    }

    /**
     * Resets the play count, fills the wrong question and starts its clip when the flip ends.
     */
    private Animation.AnimationListener wrongStudyAniListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation)
        {
            if(mContext == null)
                return;

            // The count must be reset before playback, because playerComplete increments it to
            // decide on a replay.
            mCurPlayCount = 1;
            setWrongStudy();
            playerResume();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * Starts one second-pass question: the first at once, later ones after the flip.
     */
    private void startWrongStudy(String path)
    {
        mWrongStudyView.setText("");
        setPlayer(path);

        if(mCurWrongStudyIndex > 0)
            startWrongStudyAni();
        else
        {
            mCurPlayCount = 1;
            setWrongStudy();
            playerResume();
        }
    }

    /**
     * Called after each second-pass playback. Past the last wrong question, a retry goes back to
     * the result screen; otherwise the next-status button appears.
     */
    private void nextWrongStudy()
    {
        mCurWrongStudyIndex++;

        if(mCurWrongStudyIndex < mTotalWrongStudyCount)
            startWrongStudy(mStudyData.mWrongSentenceQuestion.get(mCurWrongStudyIndex).mSoundFile);
        else
        {
        	if(mIsRetry == true)
                setSentenceResult();
            else
            {
                findViewById(R.id.sentence_study_wrong_next_status_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.sentence_study_wrong_player_control_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the larger of maxRecordTime and three times the clip length, minus the clip length.
     * A 4000 ms clip gives 16000, a 10000 ms clip gives 20000, and past about 6667 ms the result
     * is twice the clip length.
     */
    private int getMaxRecordTime(int maxRecordTime, int playDuration)
    {
        com.zalravan.hssb.student.standard.util.Log.i("", "getMaxRecordTime playDuration => " + playDuration);

        int customMaxRecordTime = ( playDuration * 2 ) + playDuration;
        if(maxRecordTime >= customMaxRecordTime)
            maxRecordTime = maxRecordTime - playDuration;
        else
            maxRecordTime = customMaxRecordTime - playDuration;

        com.zalravan.hssb.student.standard.util.Log.i("", "getMaxRecordTime customMaxRecordTime => " + customMaxRecordTime + " maxRecordTime => " + maxRecordTime);

        return maxRecordTime;
    }

    /**
     * Leaves the result screen. While wrong sentences remain and the learner did not choose next
     * or complete, it starts another second pass; otherwise it opens the next study step exactly
     * once.
     */
    private void goNextStatus()
    {
        // From the new result screen, ok and retry restart the second pass; next and complete set
        // mIsNext and fall through.
        if(findViewById(R.id.new_sentence_study_result_layout).getVisibility() == View.VISIBLE
            && mTotalWrongStudyCount > 0 && !mIsNext) {
            readyWrongStudy();
            return;
        }

        // From the older result layout any remaining wrong sentence always leads to the second
        // pass.
        if(findViewById(R.id.sentence_study_result_layout).getVisibility() == View.VISIBLE
            && mTotalWrongStudyCount > 0)
        {
            readyWrongStudy();
            return;
        }

        // Guards against a second start of the next step, for example from both a key release and
        // a network response.
        if(mIsStudyComplete == true)
            return;
        mIsStudyComplete = true;

        Class<?> cls = StudyOutcomeActivity.class;

        // With paragraph study and vanishing questions: caption mode always goes to vanishing.
        // Without captions it goes to vanishing only when more than half were wrong, and otherwise
        // on to dictation, movie review or the outcome screen.
        if(mStudyData.mIsParagraph &&
                mStudyData.mVanishingQuestion.size() > 0)
        {
            if(mStudyData.mIsCaption == false)
            {
                // Integer percentage: 3 wrong of 5 gives 60 and vanishing, while 2 of 5 gives 40
                // and the following steps.
                int wrongPer = (mTotalWrongStudyCount * 100) / mTotalStudyCount;

                com.zalravan.hssb.student.standard.util.Log.k("wusi12", "Sentence wrong persent : " + wrongPer);

                if(wrongPer > 50)
                {
                    cls = VanishingTitlePaperActivity.class;
                }
                else if(mStudyData.mIsDictation && mStudyData.mDictation.size() > 0)
	            {
	                cls = DictationTitlePaperActivity.class;
	            }
                else if(mStudyData.mIsMovieExist)
	            {
	                cls = MovieReviewTitlePaperActivity.class;
	            }
            }
            else
            {
                cls = VanishingTitlePaperActivity.class;
            }
        }
        else if(mStudyData.mIsDictation && mStudyData.mDictation.size() > 0)
        {
            // Without paragraph study the chain is dictation, then movie review, then
            // StudyOutcomeActivity by default.
            cls = DictationTitlePaperActivity.class;
        }
        else if(mStudyData.mIsMovieExist)
        {
            cls = MovieReviewTitlePaperActivity.class;
        }

        // The recognition flag and status S42 are saved before this screen finishes.
        startActivity(new Intent(this, cls));

        mStudyData.mIsVoiceRecoginition = mIsRecoginition;

        StudyDataUtil.setCurrentStudyStatus(this, "S42");

        finish();
    }

    /**
     * Sends a server-time request tagged with the task; mNetworkHandler continues the flow for
     * that task.
     */
    private void requestServerTimeSync(int task)
    {
        // Only one request may be pending; the network handler reopens the gate after it continues
        // the flow.
        if(mIsRequestEnd == false)
            return;
        mIsRequestEnd = false;

        HttpJSONRequest request = new HttpJSONRequest(mContext);
        request.requestServerTimeSync(mNetworkHandler, task);
    }

    /**
     * Marks status S41 and starts the first question 500 ms later through mHandler.
     */
    private void readyStudy()
    {
        StudyDataUtil.setCurrentStudyStatus(this, "S41");
        mHandler.sendMessageDelayed(mHandler.obtainMessage(3, 2000, 0), 500);
    }

    /**
     * Main-thread dispatcher. what 3 drives the session (2000 starts the first question, 2002
     * shows results), what 1 carries recorder events and volume ticks, and what 0 carries player
     * completion.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Messages arriving after the context is gone are ignored.
            if(mContext == null)
                return;

            switch(msg.what)
            {
            case 3:
            {
                switch(msg.arg1)
                {
                    case 2000:
                    {
                        startStudy(mStudyData.mSentenceQuestion.get(0).mSoundFile);
                        break;
                    }
                    case 2002:
                    {
                        setSentenceResult();
                        break;
                    }
                }
                break;
            }
            // Recorder messages are ignored when no recorder exists.
            case 1:
            {
                if(mWavRecorder == null)
                    break;

                switch(msg.arg1)
                {
                    case 4000:
                    {
                        showRecordReady();
                        break;
                    }
                    // Recognition runs only for recordings flagged by recordEnd.
                    case 4002:
                    	if(mNeedVoiceRecognize == true)
                    		requestVoiceRecognize();
                        break;
                    // Auto-stop queued by recordStart when the time limit is reached.
                    case 4004:
                        recordEnd();
                        break;
                    // Volume tick from the polling thread; ticks that arrive after the thread was
                    // stopped are ignored.
                    case 4007:
                    {
                        if(mLeaningRecordThread == null)
                            break;

                        // Each tick queues an update 2000 ms later. While recording, it hides the
                        // tooltip, picks the volume image in bands of 10 and shows the record
                        // tooltip again.
                        mInternalHandler.postDelayed(new Runnable()
                        {
							@Override
							public void run()
							{
								if(mContext == null)
				                    return;

								hideToolTip();

								if(mIsRecording == true)
								{
                                    // For example, a level of 35 falls in the band above 30 up to
                                    // 40 and shows seq_learning_record_volume_04; a level of 0 or
                                    // below leaves the icon unchanged.
                                    int lastLevel = ServiceCommon.RECORD_VOLUME;
									Log.i("", "MSG_WHAT_RECORDER lastLevel = " + lastLevel);

									if(lastLevel > 0 && lastLevel <= 10)
									{
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_01));
									}
									else if(lastLevel > 10 && lastLevel <= 20)
									{
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_02));
									}
									else if(lastLevel > 20 && lastLevel <= 30)
									{
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_03));
									}
									else if(lastLevel > 30 && lastLevel <= 40)
									{
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_04));
									}
									else if(lastLevel > 40 && lastLevel <= 50)
									{
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_05));
									}
									else if(lastLevel > 50 && lastLevel <= 60)
									{
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_06));
									}
									else if(lastLevel > 60 && lastLevel <= 70)
									{
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_07));
									}
									else if(lastLevel > 70 && lastLevel <= 80)
									{
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_08));
									}
									else if(lastLevel > 80 && lastLevel <= 90)
									{
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_09));
									}
									else if(lastLevel > 90)
									{
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_10));
									}

                                    String tooltipText = getResources().getString(R.string.string_record_tool_tip);
                                    showToolTip(tooltipText, null);
								}
							}
						}, 2000);
                        // The record button is enabled on every tick, which is the first time it
                        // becomes usable in each attempt.
                        mRecord.setEnabled(true);
                        break;
                    }
                }
                break;
            }
            // Player messages are ignored after playerEnd nulled the player; only 1001 is handled,
            // as clip completion.
            case 0:
            {
                if(mVorbisPlayer == null)
                    break;

                switch(msg.arg1)
                {
                    case 1001:
                        playerComplete();
                        break;
                }
                break;
            }
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    /** 네트워크 연동 Handler */
    private Handler mNetworkHandler = new Handler()
    {
        // Responses to requestServerTimeSync: 200 carries the server time and 201 carries none. In
        // both cases task 1001 starts the study and task 1002 leaves the result screen.
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 200:
                {
                    if(msg.arg1 == 1001)
                    {
                    	com.zalravan.hssb.student.standard.util.Log.k("wusi12", "--- S41 -----------");
                    	com.zalravan.hssb.student.standard.util.Log.k("wusi12", "Server Time : " + msg.obj.toString());

                        // The time string is read from the "out1" key; a missing key or a bad date
                        // is only logged.
                        JSONObject data = (JSONObject)msg.obj;
                        try
                        {
                            CommonUtil.syncServerTime(data.getString("out1"), SentenceExamActivity.this);
                        }
                        catch (JSONException e)
                        {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        }
                        catch (ParseException e)
                        {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        }
                        finally
                        {
                            // In finally so the study continues even when the time could not be
                            // synced.
                            readyStudy();
                            mIsRequestEnd = true;
                            com.zalravan.hssb.student.standard.util.Log.k("wusi12", "--------------------");
                        }
                    }
                    else if(msg.arg1 == 1002)
                    {
                    	com.zalravan.hssb.student.standard.util.Log.k("wusi12", "-------S42-----------");
                    	com.zalravan.hssb.student.standard.util.Log.k("wusi12", "Server Time : " + msg.obj.toString());

                        JSONObject data = (JSONObject)msg.obj;
                        try
                        {
                            CommonUtil.syncServerTime(data.getString("out1"), SentenceExamActivity.this);
                        }
                        catch (JSONException e)
                        {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        }
                        catch (ParseException e)
                        {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        }
                        finally
                        {
                            goNextStatus();
                            mIsRequestEnd = true;
                            com.zalravan.hssb.student.standard.util.Log.k("wusi12", "--------------------");
                        }
                    }
                    break;
                }
                // Continues the same way as a successful response, without syncing the time.
                case 201:
                {
                    if(msg.arg1 == 1001)
                    {
                        readyStudy();
                        mIsRequestEnd = true;
                    }
                    else if(msg.arg1 == 1002)
                    {
                        goNextStatus();
                        mIsRequestEnd = true;
                    }
                    break;
                }

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Updates the voice result text on the main thread.
     */
    private Handler mUIHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch(msg.what)
            {
                case 1:
                {
                    // Formats the current mVoiceScore, which is -99 until recognition stores a
                    // score.
                    String text = String.format(
                            getString(R.string.string_study_sentence_voicerecognize_result),
                            mVoiceScore);
                    mVoiceResult.setText(text);
                    break;
                }
                default:
                    break;
            }

        }
    };
}
