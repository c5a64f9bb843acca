/*
 * Shows a three-minute preparation countdown before the exam questions, then opens the question
 * title activity that the loaded study data calls for. A background thread posts a tick message to
 * mHandler every second. The handler adds 1000 ms to mCurPosition, updates the progress bar and
 * both labels, and at 180000 ms posts a stop message that ends the thread. The screen does not
 * move on by itself: the user advances with the next button or the media play/pause keys. Leaving
 * the screen, or a ringing phone, finishes it and, when mIsReStart is set, reopens
 * ExamPreparingTitlePaperActivity with its guide message muted.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.control.BothSideRoundProgressBar;
import com.zalravan.hssb.student.standard.ui.control.StepStatusBar;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.standard.vanishing.VanishingTitlePaperActivity;

/**
 * 수업준비상태 화면을 나타낸다.
 *
 */
public class ExamPreparingActivity extends BaseActivity implements View.OnClickListener {
	// UI 요소
    private StepStatusBar mStepStatusBar = null;
    /**
     * Tick source. The thread's loop also reads this field, so setting it to null in
     * stopExamTimerThread ends the ticks.
     */
    private Thread mExamPreparingThread = null;

    private BothSideRoundProgressBar mProgress = null;
    private TextView mPreparingTimeView = null;
    private TextView mPreparingExtraTimeView = null;
    private Button mNextStatus = null;
    
    private StudyData mStudyData = null;
    /**
     * Elapsed preparation time in milliseconds, advanced 1000 per tick and shown only while it is
     * within 0..180000.
     */
    private int mCurPosition = 0 ;
    
	private PhoneStateCheckListener phoneCheckListener = null;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        mStudyData = StudyData.getInstance();

        // With no audio the step is skipped. goNextStatus finishes this activity before any
        // layout, thread or listener exists, so onDestroy finds both the thread and
        // phoneCheckListener null.
        if (mStudyData != null && !mStudyData.mIsAudioExist) {
			goNextStatus();
            return;
        }

        setContentView(R.layout.exam_preparing);
        
        // Records this step's status code; goNextStatus overwrites it with the next code on
        // leaving.
        StudyDataUtil.setCurrentStudyStatus(this, "S21");

        setWidget();
        // 시간체크 Timer
        runExamPreparingThread();
		
		FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_ExamPreparingActivity));		

		// Registers for call-state changes so a ringing phone closes the screen; onDestroy
		// unregisters with LISTEN_NONE.
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneCheckListener = new PhoneStateCheckListener(this);
		tel.listen(phoneCheckListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

	@Override
	protected void onPause() {
		// Only a pause that is not already part of finishing closes the screen. When mIsReStart
		// holds, the title paper is opened again instead of the countdown resuming here.
		if (!isFinishing()) {
			if (mIsReStart) {
				Intent intent = new Intent(this,ExamPreparingTitlePaperActivity.class);
				startActivity(intent.putExtra("MuteGuideMessage", true));
			}
			finish();
		}
		super.onPause();
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed only if onCreate got far enough to register it.
		stopExamTimerThread();
		if (phoneCheckListener != null) {
			TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tel.listen(phoneCheckListener, PhoneStateListener.LISTEN_NONE);
			phoneCheckListener = null;
		}
	}

    public boolean onKeyDown (int keyCode, KeyEvent event) {
		switch (keyCode)
		{
		// 재생/일시정지 버튼 눌렀을때  다음 단계로
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			// Key down only shows the button as pressed. The move happens on key up, so one key
			// press advances once.
			mNextStatus.setPressed(true);
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp (int keyCode, KeyEvent event){
		switch (keyCode) 
		{
		
		// 재생/일시정지 버튼 눌렀을때  다음 단계로
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			mNextStatus.setPressed(false);
			goNextStatus();
			return false;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// When singleProcessChecker returns true the click is dropped.
		if (singleProcessChecker()) return;
		
		int viewId = v.getId();
		if (viewId == R.id.exam_preparing_completion_next_btn) {
			goNextStatus();
		}
		
		else if (viewId == R.id.setting_base) {
			Intent intent = new Intent(this, ExamPreparingTitlePaperActivity.class);
			// The title paper opened here replaces the one onPause would open.
			mIsReStart = false;
			startActivity(intent.putExtra("GoSetting", true).putExtra("MuteGuideMessage", true));
		}
	}
	
	private void setWidget() 
    {
    	mPreparingTimeView = (TextView)findViewById(R.id.exam_preparing_position_text);
    	mPreparingExtraTimeView = (TextView)findViewById(R.id.exam_preparing_extratime_text);
        mProgress = (BothSideRoundProgressBar)findViewById(R.id.exam_preparing_progressbar);
        mNextStatus = (Button)findViewById(R.id.exam_preparing_completion_next_btn);
        mStepStatusBar = (StepStatusBar)findViewById(R.id.setp_statusbar);
    	
        mNextStatus.setOnClickListener(this);
        // The bar's range matches the 180000 ms total used by preparingProgressUpdate and
        // setTimeView.
        mProgress.setMax(180000);
        
        setTitlebarCategory(getString(R.string.string_titlebar_category_study));
        setTitlebarText(mStudyData.mProductName);

        showTitlebarSettingMenu(this);
        setPreferencesCallback();
        mStepStatusBar.setHighlights(StepStatusBar.STATUS_EXAM_PREPARING);

        // Fills the labels for position 0 before the first tick arrives a second later.
        setTimeView();
    }
	

    /**
     * 문제지 프로그레스바 스레드를 실행한다.
     */
    private void runExamPreparingThread()
    {
        mExamPreparingThread = new Thread("examPreparingThread") {
            public void run() {
                // The loop reads the field rather than a local, so nulling it ends the loop.
                // SystemClock.sleep keeps sleeping through an interrupt, so the exit comes at the
                // next check.
                while (mExamPreparingThread != null
                        && !mExamPreparingThread.isInterrupted()) {
                    SystemClock.sleep(1000);
                    // The thread only posts what=3/arg1=2001. Every view change happens in
                    // mHandler.
                    mHandler.sendMessage(mHandler.obtainMessage(3, 2001, 0));
                }
            };
        };
        mExamPreparingThread.start();
    }

    /**
     * 문제지 발표 프로그레스바 스레드 실행을 중지 시킨다.
     */
    private void stopExamTimerThread()
    {
    	if (mExamPreparingThread != null) 
        {
            mExamPreparingThread.interrupt();
            mExamPreparingThread = null;
        }
    }
    
	private void setTimeView() {
		// Shows elapsed over total plus the remainder. For example, after 45 ticks mCurPosition is
		// 45000, so the remainder is 180000 - 45000 = 135000 ms.
		mPreparingTimeView.setText(CommonUtil.convMsecToMinSec(mCurPosition) + getString(R.string.string_common_margin_slash) + CommonUtil.convMsecToMinSec(180000));
		mPreparingExtraTimeView.setText(getString(R.string.string_exam_preparing_extratime) + getString(R.string.string_common_space) + CommonUtil.convMsecToMinSec(180000 - mCurPosition));
	}
	
    /**
     * 프로그레스바를 갱신한다.
     */
    private void preparingProgressUpdate() {
		mCurPosition += 1000;

		// Ticks still queued after the limit push mCurPosition past 180000. They are ignored, so
		// the labels never exceed the total or show a negative remainder.
		if (mCurPosition > 180000)
		{
			return;
		}
		mProgress.setProgress(mCurPosition);
		setTimeView();

		// Only the 180th tick lands here. It clears pending what=3 messages and posts arg1=2002,
		// which stops the thread.
		if (mCurPosition == 180000)
		{
			mHandler.removeMessages(3);
			mHandler.sendMessage(mHandler.obtainMessage(3, 2002, 0));
		}
    }
    
    private void goNextStatus() {
        // Chooses the next activity by question content: word questions first, then sentence
        // questions, otherwise the vanishing flow.
        if (mStudyData.mWordQuestion.size() > 0) {//single word question
            Intent intent = new Intent(this, WordTitlePaperActivity.class);
            startActivity(intent);
        } else if (mStudyData.mSentenceQuestion.size() > 0) {//single sentence/dialog question
            Intent intent = new Intent(this, SentenceTitlePaperActivity.class);
            startActivity(intent);
        } else {// sentence + dictation question
            Intent intent = new Intent(this, VanishingTitlePaperActivity.class);
            startActivity(intent);
        }
        StudyDataUtil.setCurrentStudyStatus(this, "S22");
        finish();
    }
    
    /**
	 * 핸들러
	 */
    private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// When mContext is null the message is dropped.
			if (mContext == null) return;

			switch (msg.what) {
			case 3: {
				if (msg.arg1 ==	2001) {
					preparingProgressUpdate();
				}
				else if (msg.arg1 == 2002) {
					stopExamTimerThread();
				}
			}
				break;
			
			default:
				super.handleMessage(msg);
				break;
			}
		}

    };

	public class PhoneStateCheckListener extends PhoneStateListener {
		ExamPreparingActivity mainActivity;

		PhoneStateCheckListener(ExamPreparingActivity activity) {
			mainActivity = activity;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: // 통화벨이 울리지 않거나, 통화벨이 멈춘상태 	
					break;
				case TelephonyManager.CALL_STATE_RINGING: // 통화벨이 울리는 상태 
					// A ringing call closes the screen the same way onPause does, reopening the
					// title paper when mIsReStart is set.
					if (!isFinishing()) {
						if (mIsReStart) {
							Intent intent = new Intent(mContext,ExamPreparingTitlePaperActivity.class);
							startActivity(intent.putExtra("MuteGuideMessage", true));
						}
						finish();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK: // 전화를 받은 상태
					break;
			}
		}
	}

}
