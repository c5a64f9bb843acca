/*
 * Shows the title paper for the preparation step, with a frame animation and the same 180000 ms
 * countdown as ExamPreparingActivity, though only the remaining time is displayed. A background
 * thread posts a tick each second. The handler adds 1000 ms per tick and updates the bar and
 * label. At 180000 it posts a stop message that ends the thread and calls goActivity, so this
 * screen moves on by itself. onDestroy records the next status code and stops the thread.
 */
package com.zalravan.hssb.student.standard.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.base.TitlePaperBaseActivity;
import com.zalravan.hssb.student.standard.ui.control.BothSideRoundProgressBar;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;

public class ExamPreparingTitlePaperActivity extends TitlePaperBaseActivity{

	// UI 요소
    private Thread mExamPreparingThread = null;

    private BothSideRoundProgressBar mProgress = null;
    private TextView mPreparingTimeView = null;
    
    private int mCurPosition = 0 ;
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.new_ready_title_paper);
        initTitlePaper(TP_TYPE_EXAM_PREPARING);
        
        StudyDataUtil.setCurrentStudyStatus(this, "S21");
        
        ImageView image = (ImageView)findViewById(R.id.befly_moving);
        // The cast requires the ImageView in new_ready_title_paper to hold an AnimationDrawable;
        // start() runs its frames.
        AnimationDrawable frameAnimation = (AnimationDrawable)image.getDrawable();
        frameAnimation.start();
    	
        mPreparingTimeView = (TextView)findViewById(R.id.exam_preparing_position_text);
        
        mProgress = (BothSideRoundProgressBar)findViewById(R.id.exam_preparing_progressbar);
        mProgress.setMax(180000);
        // 시간체크 Timer
        runExamPreparingThread();
        
		FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_ExamPreparingTitlePaperActivity));		
    }

    /**
     * 문제지 프로그레스바 스레드를 실행한다.
     */
    private void runExamPreparingThread()
    {
    	mExamPreparingThread = new Thread("examPreparingThread") {
            public void run() {
                // As in ExamPreparingActivity, the loop checks the field, so nulling it in
                // stopExamTimerThread ends the ticks.
                while (mExamPreparingThread != null
                        && !mExamPreparingThread.isInterrupted()) {
                    SystemClock.sleep(1000);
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
    
	@Override
	protected void onDestroy() {
		// The next status code is written on every destroy, whether the countdown finished or the
		// screen was left early.
		StudyDataUtil.setCurrentStudyStatus(this, "S22");
		
		super.onDestroy();
		stopExamTimerThread();
	}
    
	private void setTimeView() {
		// Counts down: after 60 ticks mCurPosition is 60000, so 120000 ms remain.
		mPreparingTimeView.setText(CommonUtil.convMsecToMinSec(180000 - mCurPosition));
	}
	
    /**
     * 프로그레스바를 갱신한다.
     */
    private void preparingProgressUpdate() {
		mCurPosition += 1000;

		if (mCurPosition > 180000)
		{
			return;
		}
		mProgress.setProgress(mCurPosition);
		setTimeView();

		// Because the check above returns for values over 180000, this >= still fires only at
		// exactly 180000.
		if (mCurPosition >= 180000)
		{
			mHandler.removeMessages(3);
			mHandler.sendMessage(mHandler.obtainMessage(3, 2002, 0));
		}
    }    
  
    
    /**
	 * 핸들러
	 */
    private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mContext == null) return;

			switch (msg.what) {
			case 3: {
				if (msg.arg1 ==	2001) {
					preparingProgressUpdate();
				}
				else if (msg.arg1 == 2002) {
					stopExamTimerThread();
					// Unlike ExamPreparingActivity, the end of the countdown leaves this screen
					// through goActivity without user input.
					goActivity();
				}
			}
				break;
			
			default:
				super.handleMessage(msg);
				break;
			}
		}

    };
}
