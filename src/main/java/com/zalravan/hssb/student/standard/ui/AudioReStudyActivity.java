/*
 * Runs one review step that plays a lesson body either as a video or as an audio track with
 * record-and-replay and copy-writing modes, then hands off to the next study screen. onCreate
 * validates the study files and binds widgets for the chosen mode. After an optional tutorial
 * dialog it calls readyStudy, which builds the players and schedules startStudy through mHandler.
 * Messages to mHandler are keyed by what (0 player, 1 record, 3 study, 8 video) and by arg1 codes.
 * Button clicks, media keys and touches all lead into the same pause, resume, record and write
 * routines, and a pause that is not already finishing, an incoming call or playback completion
 * finishes the activity.
 */
package com.zalravan.hssb.student.standard.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.custom.CustomMp3Recorder;
import com.zalravan.hssb.student.standard.custom.CustomVideoPlayer;
import com.zalravan.hssb.student.standard.custom.CustomVorbisPlayer;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.ui.base.BaseStudyActivity;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.ui.popup.ShowPopup;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;

import java.io.File;

/**
 * Acts as its own click, touch and MediaPlayer listener; the MediaPlayer callbacks are attached
 * only to the replay player for the student's recording, while the ding cue uses
 * mRecordNotiCompletion.
 */
public class AudioReStudyActivity extends BaseStudyActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {
    private RelativeLayout mParentLayout = null;

    /**
     * Audio-mode controls are bound only in setWidget's audio branch, so in video mode they stay
     * null and code touching them must first check that audio_study_ing_layout is visible, as the
     * key handlers do.
     */
    private ImageView mPlay = null;
	private ImageView mSeekBack = null;
	private ImageView mSeekFwd = null;
	private ImageView mRecord = null;
	private ImageView mWrite = null;
	
	private TextView mPlayTimeView	= null;
	private TextView mPlayEndTimeView = null;
	
	/**
	 * Its max is set from the player's getDuration, the same value shown through convMsecToMinSec;
	 * the secondary progress records the furthest position reached.
	 */
	private SeekBar mProgress = null;
	
	private int before;
	
	private int after;

    LinearLayout mStudentNameLayout = null;
    TextView mTvStudentName = null;

    /**
     * Registered for call-state events in onCreate and unregistered in onDestroy.
     */
    private PhoneStateCheckListener phoneCheckListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_audio_restudy_main);
        
        mStudyData = StudyData.getInstance();
        // A single scratch file is reused for every recording; recordPlayEnd deletes it after each
        // replay.
        mRecordFilePath = ServiceCommon.CONTENTS_PATH + "audio_record.mp3";
        
        boolean validData = checkValidStudyData();

		// On missing data only the error toast and log have run; no widgets are bound and no study
		// is scheduled.
		if(validData == false)
			return;

        setWidget();

        Dialog learningTutorial = null;
        // When the guide preference is on, the study start waits until the tutorial dialog is
        // dismissed, and the guide is then switched off for later launches.
        if(Preferences.getShowLearningGuide(mContext)) learningTutorial = ShowPopup.getInstance().ShowLearningTutorial(this);

        if (learningTutorial != null) {
            learningTutorial.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Preferences.setShowLearningGuide(mContext, false);
                    readyStudy();
                }
            });
        }else{
            readyStudy();
        }

        // CRASHLYTICS 시작
        FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_AudioReStudyActivity));
        // CRASHLYTICS 끝

        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A ringing call ends the study the same way onPause does.
        phoneCheckListener = new PhoneStateCheckListener(this);
        mTelephonyManager.listen(phoneCheckListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    private void setTopBar() {
        if(findViewById(R.id.product_name)!=null && mStudyData!=null && mStudyData.mReviewProductName!=null)
        ((TextView)findViewById(R.id.product_name)).setText(mStudyData.mReviewProductName);
        if(findViewById(R.id.status_name)!=null) {
            ((TextView) findViewById(R.id.status_name)).setText("본문 듣기");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setTopBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // LISTEN_NONE detaches the listener so call-state events no longer reach this activity
        // after it is destroyed.
        if(phoneCheckListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(phoneCheckListener, PhoneStateListener.LISTEN_NONE);
            phoneCheckListener = null;
        }
        super.onDestroy();
    }

    @Override
	protected void onPause() {
		// A pause that is not already part of finishing tears the study down instead of leaving it
		// in the background; with mIsReStart set, the review title paper is reopened at
		// targetActivity 0 first.
		if(!isFinishing()) {
			if(mIsReStart) {
				startActivity(new Intent(this, ReStudyTitlePaperActivity.class).putExtra("MuteGuideMessage", true).putExtra("targetActivity", 0));
			}
			
			setFinish();
			this.finish();
		}
		super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Once focus arrives, the record tooltip added invisibly in setWidget has been laid out;
		// its measured size is saved for showToolTip and the measuring copy is removed.
		if(hasFocus)
		{
			final View v = findViewById(R.id.tooltip_text);
			if(v != null)
			{
				mTooltipHeight = v.getHeight();
				mTooltipWidth  = v.getWidth();
				
				mParentLayout.removeView(v);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Media keys are ignored until startStudy or startVideoPlay sets mIsStudyStart.
		if(mIsStudyStart == false) {
			return false;
		}
		
		boolean keyProcessing = false;
		
		keyCode = getCorrectKeyCode(keyCode);
		
		// Key down only shows the pressed state and, for seek keys, begins the seek; the play,
		// record and write actions run once, in onKeyUp.
		switch(keyCode) {
		case KeyEvent.KEYCODE_MEDIA_STOP:
			// STOP maps to the record button, and only when recording can begin.
			if(findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
				if(mRecord.isEnabled() && !mMp3Recorder.isRecording()) {
					mRecord.setPressed(true);
				}
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			if(findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
				// A seek already in progress swallows further seek keys.
				if(mVorbisPlayer.singleProcessChecker() || mVorbisPlayer.isSeeking()) {
					return true;
				}
				
				if(mSeekBack.isEnabled() == true && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
					keyProcessing = true;
					mSeekBack.setPressed(true);
					mSeekBack.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				}
				else if(mSeekFwd.isEnabled() == true && keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
					keyProcessing = true;
					mSeekFwd.setPressed(true);
					mSeekFwd.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				}
				
				if(keyProcessing == true) {
					// 0: 뒤로 이동, 1: 앞으로 이동
					int seekType = keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ? 0 : 1;
					
					// Down starts the seek; onKeyUp completes it with playerSeekExcute in the same
					// direction.
					mVorbisPlayer.playerSeekPrecede(seekType);
				}
			} else {
				// In video mode the keys jump 5000 ms from the current position, e.g. 12000
				// becomes 17000 on fast-forward or 7000 on rewind.
				if(findViewById(R.id.animation_study_layout).getVisibility() == View.VISIBLE){
					if(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD){
						int currentPosition = mVideoPlayer.mPlayer.getCurrentPosition();
						mVideoPlayer.mPlayer.seekTo(currentPosition + 5000);
					}else if(keyCode == KeyEvent.KEYCODE_MEDIA_REWIND){
						int currentPosition = mVideoPlayer.mPlayer.getCurrentPosition();
						mVideoPlayer.mPlayer.seekTo(currentPosition - 5000);
					}
				}
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			// PLAY and PAUSE pick the first applicable control: the play button, else an active
			// write session, else an active recording.
			if(findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
				if(mPlay.isEnabled()) {
					mPlay.setPressed(true);
				}
				else if(mWrite.isEnabled() && mIsWriting) {
					mWrite.setPressed(true);
				}
				else if(mRecord.isEnabled() && mMp3Recorder.isRecording()) {
					mRecord.setPressed(true);
				}
			}else{
				if(findViewById(R.id.animation_study_layout).getVisibility() == View.VISIBLE){
					if(mVideoPlayer != null) {
						if(mVideoPlayer.isPrepared()) {
							mVideoPlayer.setPlayPressed(true);
						}
					}
				}
			}
			
			break;
			
		default:
			return super.onKeyDown(keyCode, event);
		}
		
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(mIsStudyStart == false) {
			return false;
		}
		
		boolean keyProcessing = false;
		
		keyCode = getCorrectKeyCode(keyCode);
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_MEDIA_STOP:
			// Releasing STOP clears the pressed state and begins the record sequence through
			// recordReady.
			if(findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
				mRecord.setPressed(false);
				
				if(mRecord.isEnabled() && !mMp3Recorder.isRecording()) {
					recordReady();
				}
			}
			break;
			
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			if(findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
				if(keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
					mSeekBack.setPressed(false);
					if(mSeekBack.isEnabled()) {
						keyProcessing = true;
					}
				}
				else if(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
					mSeekFwd.setPressed(false);
					if(mSeekFwd.isEnabled()) {
						keyProcessing = true;
					}
				}
				
				if(keyProcessing == true) {
					// 0: 뒤로 이동, 1: 앞으로 이동
					int seekDirection = keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ? 0 : 1;
					mVorbisPlayer.playerSeekExcute(seekDirection);
				}
			}
			break;
			
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if(findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
				mPlay.setPressed(false);
				mWrite.setPressed(false);
				mRecord.setPressed(false);
				
				// Same priority as in onKeyDown: toggle playback, else finish writing through
				// writeEnd, else stop the recording through recordEnd.
				if(mPlay.isEnabled()) {
					if(mVorbisPlayer.isPlaying()) {
						playerPause();
					}
					else {
						playerResume();
					}
				}
				else if(mWrite.isEnabled() && mIsWriting) {
					writeEnd();
				}
				else if(mRecord.isEnabled() && mMp3Recorder.isRecording()) {
					recordEnd();
				}
			}else{
				// For video, the player's own play-button state is released and playback is paused
				// or started.
				if(findViewById(R.id.animation_study_layout).getVisibility() == View.VISIBLE){
					if(mVideoPlayer != null) {
						if(mVideoPlayer.isPrepared()) {
							mVideoPlayer.setPlayPressed(false);
							if(mVideoPlayer.isPlaying()) {
								mVideoPlayer.pauseBtn();
							}
							else{
								mVideoPlayer.startBtn();
							}
						}
					}
				}
			}
			
			break;
			
		default:
			return super.onKeyUp(keyCode, event);
		}
		
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// SeekBar 동작중에는 Click Event 미 처리 
		if(mVorbisPlayer != null && mVorbisPlayer.isSeeking()) {
			v.setPressed(false);
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if(mIsStudyStart == false) {
			return;
		}
		
		int id = v.getId();
		
		if(singleProcessChecker()) {
			return;
		}
		
		switch(id) {
		case R.id.audio_study_play_btn:
			if(mVorbisPlayer.isPlaying()) {
				playerPause();
			}
			else {
				playerResume();
			}
			
			break;
		case R.id.audio_study_record_btn:
			// The record button starts the ding-then-record sequence when idle and stops an active
			// recording otherwise.
			if(mMp3Recorder.isRecording() == false) {
				recordReady();
			}
			else {
				recordEnd();
			}
			
			break;
		case R.id.audio_study_write_btn:
			if(!mIsWriting) {
				writeStart();
			}
			else {
				writeEnd();
			}
			
			break;
		case R.id.setting_base:
			// The title paper opened here replaces the one onPause would open.
			mIsReStart = false;
			// Starting the title paper pauses this activity, and onPause then finishes it without
			// opening a second title paper.
			startActivity(new Intent(this, ReStudyTitlePaperActivity.class).putExtra("GoSetting", true).putExtra("MuteGuideMessage", true).putExtra("targetActivity", 0));
			break;
			
		default:
			break;
		}
	}
	
	/** 
	 *   학습 데이터가 유효한지 확인하여 에러 메세지 처리
	 */
	private boolean checkValidStudyData() {
		// Null study data fails outright; otherwise the file that will actually be played, the
		// video or the sound file, must exist on disk.
		boolean isValid = true;
		
		if(mStudyData == null) {
			Log.e("", "checkValidStudyData studyData is null !!");
			isValid = false;
		}
		else {
			if(mStudyData.mReviewISBodyVideoExist){
				File reviewMoveFile = new File(mStudyData.mReviewBodyVideoFile);
				isValid = reviewMoveFile.exists();
				Log.e("", "checkValidStudyData mReviewMoveFile => " + mStudyData.mReviewBodyVideoFile);
			}else{
				File soundFile = new File(mStudyData.mReviewBodySoundFile);
				isValid = soundFile.exists();
				Log.e("", "checkValidStudyData mAudioSoundFile => " + mStudyData.mReviewBodySoundFile);
			}
		}
		
		if(isValid == false) {
			Toast.makeText(this, getString(R.string.string_common_study_file_error), Toast.LENGTH_SHORT).show();
			
			CommonUtil.sendLog(mContext, mLogger, "AudioReStudy 학습 파일이 존재하지 않습니다.");
		}
		return isValid;
	}

	/**
	 * 화면 위젯 설정
	 */
	private void setWidget()
	{
		// Video mode shows only the animation layout; audio mode binds the controls, the seekbar
		// and an invisible tooltip used only to measure tooltip size.
		if(mStudyData.mReviewISBodyVideoExist){
			findViewById(R.id.new_top_bar_layout).setVisibility(View.GONE);
			findViewById(R.id.audio_study_ing_layout).setVisibility(View.GONE);
			findViewById(R.id.animation_study_layout).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.layout_audio_guide_message).setVisibility(View.VISIBLE);

            mParentLayout = (RelativeLayout) findViewById(R.id.audio_restudy_parent_layout);

            mPlay		  = (ImageView) findViewById(R.id.audio_study_play_btn);
            mSeekBack	  = (ImageView) findViewById(R.id.audio_study_seek_back_btn);
            mSeekFwd	  = (ImageView) findViewById(R.id.audio_study_seek_fwd_btn);
            mRecord		  = (ImageView) findViewById(R.id.audio_study_record_btn);
            mWrite        = (ImageView) findViewById(R.id.audio_study_write_btn);
            mPlayTimeView = (TextView)  findViewById(R.id.audio_study_position_text);
            mPlayEndTimeView = (TextView) findViewById(R.id.audio_study_position_text2);
            mProgress	  = (SeekBar)   findViewById(R.id.audio_study_progressbar);

            mStudentNameLayout = (LinearLayout)findViewById(R.id.student_name_layout);
            mTvStudentName = (TextView) findViewById(R.id.tv_student_name);

            mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Keeps mCurPosition in step with the dragged thumb.
                    mCurPosition = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Playback stays paused while the thumb is dragged.
                    playerPause();
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    // The seek and resume are posted to mHandler rather than run inside the touch
                    // callback; the position handed over is progress / 1000 with integer division,
                    // e.g. 65400 becomes 65.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            mVorbisPlayer.seekTo(seekBar.getProgress() / 1000);

                            playerResume();
                        }
                    });
                }
            });

            // Tags 0 and 1 match the 0 back and 1 forward direction codes used by the key
            // handlers.
            mSeekBack.setTag(0);
            mSeekFwd.setTag(1);

            // Seek buttons stay disabled until playerResume enables them.
            mSeekBack.setEnabled(false);
            mSeekFwd.setEnabled(false);

            mRecord.setOnClickListener(this);
            mPlay.setOnClickListener(this);
            mWrite.setOnClickListener(this);

            // Touch listeners run before click listeners, which lets onTouch block clicks during a
            // seek.
            mPlay.setOnTouchListener(this);
            mWrite.setOnTouchListener(this);
            mRecord.setOnTouchListener(this);

			showTitlebarSettingMenu(this);
            setPreferencesCallback();

            // 녹음 Tool Tip 설정
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Added INVISIBLE only so that it is measured; onWindowFocusChanged reads its size and
            // removes it.
            final View tooltip = inflater.inflate(R.layout.layout_tooltip, null);
            tooltip.setVisibility(View.INVISIBLE);



            TextView tooltipText = (TextView)tooltip.findViewById(R.id.tooltip_text);
            tooltipText.setText(getResources().getString(R.string.string_record_tool_tip));

            mParentLayout.addView(tooltip);
        }

        initStudentName();
	}

	private void initStudentName() {
        final String customerName = ServiceCommon.CUSTOMER_NAME;
        // A null or empty customer name leaves the greeting hidden; in video mode the greeting
        // views are unbound, so nothing is shown either.
        if(customerName != null && !customerName.isEmpty()){
            if(mStudentNameLayout != null && mTvStudentName != null) {
                mStudentNameLayout.setVisibility(View.VISIBLE);

                SpannableStringBuilder spb = new SpannableStringBuilder();
                spb.append("Hi, ");
                SpannableStringBuilder myNameSpan = new SpannableStringBuilder(customerName);
                // The span runs from 0 to the name's length on the name-only builder, so after
                // appending only the name is tinted, not the greeting or the closing mark.
                myNameSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#00b3c0")), 0, customerName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spb.append(myNameSpan);
                spb.append("!");
                mTvStudentName.setText(spb);
            }
        }
    }

	private void setReStudyStatus() {
		// Builds a bit mask: value 3 marks a body to study, 1 alone means no body, 4 adds word
		// questions and 8 adds sentence questions; video always counts as a body.
		int ReStudyIs = 0;
		if(mStudyData.mReviewIsBodyExist) {
			ReStudyIs = 3;
		}
		else {
			ReStudyIs = 1;
		}

		if(mStudyData.mReviewISBodyVideoExist) {
			ReStudyIs = 3;
		}

		if(mStudyData.mReviewWordQuestion.size() > 0) {
			ReStudyIs |= 4;
		}

		if(mStudyData.mReviewSentenceQuestion.size() > 0) {
			ReStudyIs |= 8;
		}

		// Only masks that include a body have a status layout, e.g. body plus word questions gives
		// 3 | 4 = 7 and shows status2_1, while masks 1, 5, 9 and 13 show nothing.
		switch(ReStudyIs) {
			case 3:
				findViewById(R.id.layout_restudy_status1_1).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.audio_restudy_title1_1)).setTextColor(getResources().getColor(R.color.color_black));
				break;

			case 7:
				findViewById(R.id.layout_restudy_status2_1).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.audio_restudy_title2_1)).setTextColor(getResources().getColor(R.color.color_black));
				break;

			case 11:
				findViewById(R.id.layout_restudy_status2_2).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.audio_restudy_title2_2)).setTextColor(getResources().getColor(R.color.color_black));
				break;

			case 15:
				findViewById(R.id.layout_restudy_status3).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.audio_restudy_title3)).setTextColor(getResources().getColor(R.color.color_black));
				break;
		}
	}

	private void readyStudy() {

		// Video mode builds its player later in startVideoPlay, so only audio needs the Vorbis
		// player and recorder now.
		if(mStudyData.mReviewISBodyVideoExist == false) {
			setPlayerAndRecorder();
		}
		StudyDataUtil.setCurrentStudyStatus(this, "R01");
		StudyDataUtil.setCurrentStudyStatus(this, "R11");

		// Message what 3 with arg1 2000 reaches startStudy through mHandler after 500 ms.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(3, 2000, 0), 500L);
	}

	/** 
	 *   학습 시작 (AudioTrack 미초기화 시 재시도)
	 */
	private void startStudy() {
		boolean isError = false;
		
		if(mStudyData.mReviewISBodyVideoExist) {
			startVideoPlay();
		}else {
			// While the AudioTrack is uninitialized, startStudy re-posts itself every 100 ms and
			// leaves the controls unchanged.
			if(mVorbisPlayer.getState() == AudioTrack.STATE_UNINITIALIZED)
			{
				isError = true;
				
				Log.e("", "startStudy Retry cuz AudioTrack Uninitialized !!");
			}
			
			if(isError == false) {
				playerResume();
				
				if(mIsStudyStart == false) {
					mIsStudyStart = true;
				}
			}
			else
				mHandler.sendMessageDelayed(mHandler.obtainMessage(3, 2000, 0), 100L);
		}
	}
	
	/*--------------------------------------------------------------------------------------------------
	 * 플레이어 관련 Method
	 *--------------------------------------------------------------------------------------------------*/
	/**
	 *  플레이어 및 레코더 세팅
	 */
	private void setPlayerAndRecorder() {
		// Both objects are given mHandler, where the what 0 player and what 1 record messages are
		// handled.
		mMp3Recorder = new CustomMp3Recorder(mHandler, 44100);
		mVorbisPlayer = new CustomVorbisPlayer(mHandler, mStudyData.mReviewBodySoundFile,mStudyData.mIsFastRewind);
		
		// Seek buttons are driven by the player's own touch listener rather than by onClick.
		mSeekBack.setOnTouchListener(mVorbisPlayer.seekTouchListener);
		mSeekFwd .setOnTouchListener(mVorbisPlayer.seekTouchListener);
		
		mProgress.setProgress(0);
		mProgress.setMax(mVorbisPlayer.getDuration());
		// The seekbar starts disabled at zero, with the labels reading zero and the full duration.
		mProgress.setEnabled(false);
		mVorbisPlayer.getDuration();
		mPlayTimeView.setText(new StringBuilder().append(CommonUtil.convMsecToMinSec(0)));
		mPlayEndTimeView.setText(CommonUtil.convMsecToMinSec(mVorbisPlayer.getDuration()).toString());
	}
	
	/**
	 *  플레이어 재개 시 버튼 동작 설정
	 */
	private void playerResume() {
		mPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_pause_btn_bg));
		
		// Resume enables every control except fast-forward, which follows mIsFastRewind; handler
		// codes 1100 and 1101 can later toggle it while playing.
		mPlay.setEnabled(true);
		mSeekBack.setEnabled(true);
		
		mSeekFwd.setEnabled(mStudyData.mIsFastRewind);
		
		mWrite.setEnabled(true);
		mRecord.setEnabled(true);
		
		mVorbisPlayer.play();
	}
	
	/**
	 *  플레이어 정지/일시 정지 시 버튼 동작 설정
	 *  - 플레이어에 대한 동작은 각각의 함수 호출 후 처리한다.
	 */
	private void playerPauseAndStop() {
		// Dropping pending what 0 messages keeps queued progress or completion updates from
		// reaching the UI after a pause or stop; mPlay stays enabled so playback can be resumed.
		mHandler.removeMessages(0);
		
		mPlay	.setImageDrawable(getResources().getDrawable(R.drawable.selector_play_btn_bg));
		
		mSeekBack.setEnabled(false);
		mSeekFwd .setEnabled(false);
		mWrite.setEnabled(false);
		mRecord.setEnabled(false);
	}
	
	private void playerPause() {
		mVorbisPlayer.pause();
		playerPauseAndStop();
	}
	
	
	private void playerEnd() {
		if(mStudyData.mReviewISBodyVideoExist){
			return;
		}else {
			// After release the player is nulled, and from then on mHandler drops every message in
			// audio mode because of its null check.
			mVorbisPlayer.stop();
			playerPauseAndStop();

			mVorbisPlayer.release();
			mVorbisPlayer = null;
		}
	}
	
	private void playerComplete() {
		playerEnd();
		goNextStatus();
	}
	
	/**
	 *  플레이어 진행에 있어 각 객체의 재생 위치 업데이트
	 * @param curPosition := 현재 Player Position ( 현재 시간 )
	 */
	private void playerProgressUpdate(int curPosition) {
		mCurPosition = curPosition;
		// Positions past the duration are only logged and leave the UI unchanged.
		if(mCurPosition>mVorbisPlayer.getDuration())
		{
			Log.e("Log","mVorbisPlayer mCurPosition ee => " + CommonUtil.convMsecToMinSecMsec(mCurPosition));
		}else {
			mProgress.setProgress(mCurPosition);
			mPlayTimeView.setText(new StringBuilder().append(CommonUtil.convMsecToMinSec(mCurPosition)));

            // Secondary progress only grows, so it marks the furthest point heard, e.g. after
            // rewinding from 40000 to 10000 it stays at 40000.
            if(mProgress.getSecondaryProgress()<mCurPosition)
            {
                mProgress.setSecondaryProgress(mCurPosition);
            }
        }
	}
	
	/**
	 *  다음 상태 진행
	 */
	private void goNextStatus() {
		// mIsStudyComplete makes a second completion report a no-op, so only one next screen is
		// opened.
		if(mIsStudyComplete) {
			return;
		}
		
		mIsStudyComplete = true;
		
		// In content-test mode the activity just finishes, without recording a status or opening a
		// next screen.
		if(ServiceCommon.IS_CONTENTS_TEST == false) {
			// 1: 단어, 2: 문장, 3: 공통
			int targetStatus = 1;
			
			// Word questions take priority over sentence questions; with neither, review is over
			// and targetStatus 3 moves on to the next stage.
			if(mStudyData.mReviewWordQuestion.size() > 0) {
				targetStatus = 1;
			} else if(mStudyData.mReviewSentenceQuestion.size() > 0) {
				targetStatus = 2;
			} else {
				targetStatus = 3;
			}
			
			StudyDataUtil.setCurrentStudyStatus(this, "R12");
			
			if(targetStatus == 3) {
				// With audio content the flow goes to smart study; otherwise status S01 is set and
				// the first available of exam preparation, dictation, movie review or the outcome
				// screen opens.
				if(mStudyData.mIsAudioExist) {
					StudyDataUtil.setCurrentStudyStatus(this, "RFN");
					startActivity(new Intent(this, SmartStudyTitlePaperActivity.class));
				}
				else {
					StudyDataUtil.setCurrentStudyStatus(this, "S01");
					
					if(mStudyData.mWordQuestion.size() > 0 || mStudyData.mSentenceQuestion.size() > 0 || (mStudyData.mIsParagraph && mStudyData.mVanishingQuestion.size() > 0)) {
						startActivity(new Intent(this, ExamPreparingTitlePaperActivity.class));
					}
					else if(mStudyData.mIsDictation && mStudyData.mDictation.size() > 0) {
						startActivity(new Intent(this, DictationTitlePaperActivity.class));
					}
					else if(mStudyData.mIsMovieExist) {
						startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
					}
					else {
						startActivity(new Intent(this, StudyOutcomeActivity.class));
					}
				}
			}
			else {
				// targetStatus 1 or 2 tells the review title paper which question type to open
				// next.
				startActivity(new Intent(this, ReStudyTitlePaperActivity.class).putExtra("targetActivity", targetStatus));
			}
		}
		// Because finish() runs here, the following onPause sees isFinishing and does not reopen a
		// title paper.
		finish();
	}

	/*--------------------------------------------------------------------------------------------------
	 * Tool Tip 관련 Method
	 *--------------------------------------------------------------------------------------------------*/
	/**
	 *  버튼 위치에 맞추어 Tool Tip 표시
	 */
	private void showToolTip(String toolTipMessage, final int align) {
		// Tooltips appear only when the study guide is enabled.
		if(!mStudyData.mIsStudyGuide)	return;
		
		int toolTipWidth = getResources().getDimensionPixelSize(R.dimen.dimen_395);
		// Once onWindowFocusChanged has measured a width, it replaces the default width.
		if(mTooltipWidth > 0)	toolTipWidth = mTooltipWidth;
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View tooltip   = inflater.inflate(R.layout.layout_tooltip, null);
		
		final LinearLayout ll = (LinearLayout) findViewById(R.id.audio_study_three_btn_parent_layout);
		final TextView margin2 = (TextView) findViewById(R.id.audio_study_three_btn_margin2);
		final TextView margin3 = (TextView) findViewById(R.id.audio_study_three_btn_margin3);
		
		TextView tooltipText = (TextView)tooltip.findViewById(R.id.tooltip_text);
		tooltipText.setText(toolTipMessage);
		mParentLayout.addView(tooltip);
		
		// Placement starts at the center of the three-button row: align 0 shifts left over the
		// play button, 1 stays centered over write, and any other value shifts right over record;
		// e.g. a 1000 px row, a 400 px tooltip and align 1 give a left margin of 500 - 200 = 300.
		int centerX = ll.getWidth() / 2;
		if(align == 0) {
			centerX -= (mWrite.getWidth() / 2) + mPlay.getWidth() / 2 + margin2.getWidth();
			centerX -= toolTipWidth / 2;
		}
		else if(align == 1) {
			centerX -= toolTipWidth / 2;
		}
		else {
			centerX += (mWrite.getWidth() / 2) +  mRecord.getWidth() / 2 + margin3.getWidth();
			centerX -= toolTipWidth / 2;
		}
		
		int centerY = 0;
		// Vertically the tooltip sits just above the button row, lowered by half its measured
		// height.
		centerY = mParentLayout.getHeight() - ll.getHeight() - mTooltipHeight / 2;
		
		// The margins are written into the layout params that the RelativeLayout assigned during
		// addView.
		ViewGroup.MarginLayoutParams toolTipLayoutParam = (ViewGroup.MarginLayoutParams) tooltip.getLayoutParams();
		toolTipLayoutParam.leftMargin = centerX;
		toolTipLayoutParam.topMargin = centerY;
		
		CommonUtil.setGlobalFont(this, tooltip);
	}
	
	private void hideToolTip() {
		// Removes the view found by the tooltip_text id, in the same way the measuring copy is
		// removed on focus.
		if(findViewById(R.id.tooltip_text) != null) {
			mParentLayout.removeView(findViewById(R.id.tooltip_text));
		}
	}
	
	/**
	 *  녹음 및 필사가 시작 될 경우 Effect 을 실행
	 * @param isRecord := 녹음 Effect 여부
	 */
	private void startIngEffect(boolean isRecord) {
		Runnable effect = null;
		// The button image is swapped for its in-progress animation list, then the matching
		// runnable starts it on a new thread kept in mIngEffectThread so that stopIngEffect can
		// interrupt it.
		if(isRecord) {
			effect = recordEffectStartRunnable;
			mRecord.setImageDrawable(getResources().getDrawable(R.drawable.animation_list_record_ing));
		}
		else {
			effect = writeEffectStartRunnable;
			mWrite.setImageDrawable(getResources().getDrawable(R.drawable.animation_list_write_ing));
		}
		mIngEffectThread = new Thread(effect);
		mIngEffectThread.start();
	}
	
	/**
	 *  녹음 및 필사가 종료 될 경우 Effect 을 종료
	 * @param isRecord := 녹음 Effect 여부
	 */
	private void stopIngEffect(boolean isRecord) {
		// Any running start thread is interrupted before a new thread runs the stop runnable,
		// reusing the mIngEffectThread field.
		if(mIngEffectThread != null) {
			mIngEffectThread.interrupt();
			mIngEffectThread = null;
		}
		
		Runnable effect = null;
		if(isRecord)	effect = recordEffectStopRunnable;
		else			effect = writeEffectStopRunnable;
		mIngEffectThread = new Thread(effect);
		mIngEffectThread.start();
	}
	
	/**
	 * Plays the completion animation, then 1000 ms later stops it and continues with recordPlay or
	 * writeComplete; the finally blocks keep the flow going even when the drawable is not an
	 * AnimationDrawable and the cast throws.
	 */
	private void completeEffect(boolean isRecord) {
		Runnable effect = null;
		if(isRecord) {
			effect = recordEffectStartRunnable;
			mRecord.setImageDrawable(getResources().getDrawable(R.drawable.animation_list_record_complete));
		}
		else {
			effect = writeEffectStartRunnable;
			mWrite.setImageDrawable(getResources().getDrawable(R.drawable.animation_list_write_complete));
		}
		
		mCompleteEffectThread = new Thread(effect);
		mCompleteEffectThread.start();
		
		Runnable completeEffect = null;
		if(isRecord) {
			completeEffect = new Runnable()
			{
				@Override
				public void run() {

					if (mContext==null){
						return;
					}
					if(mCompleteEffectThread != null) {
						mCompleteEffectThread.interrupt();
						mCompleteEffectThread = null;
					}
					
					try {
						((AnimationDrawable)mRecord.getDrawable()).stop();
					}
					catch (Exception e) {		
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
					}
					finally {
						recordPlay();
					}
				}
			};
			
			mRecord.postDelayed(completeEffect, 1000L);
		}
		else {
			completeEffect = new Runnable()
			{
				@Override
				public void run() {

                    if (mContext==null){
                        return;
                    }
					if(mCompleteEffectThread != null) {
						mCompleteEffectThread.interrupt();
						mCompleteEffectThread = null;
					}
					
					try {
						((AnimationDrawable)mWrite.getDrawable()).stop();
					}
					catch (Exception e) {
						CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
						e.printStackTrace();
					}
					finally {
						writeComplete();
					}
				}
			};
			
			mWrite.postDelayed(completeEffect, 1000L);
		}
	}
	
	/*
		녹음 문구 안내
	 */
	private MediaPlayer.OnCompletionListener mRecordNotiCompletion = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mContext==null){
				return;
			}
			recordNotiEnd();
			SystemClock.sleep(100);
			recordStart();
		}
	};
	
	private void recordNotiPlay() {
		// Only one cue player exists at a time; if MediaPlayer.create returns null, neither the
		// cue nor the recording that follows it starts.
		if(mRecordNotiPlayer == null) {
			mRecordNotiPlayer = MediaPlayer.create(getBaseContext(), R.raw.ding);
			if (null != mRecordNotiPlayer) {
				mRecordNotiPlayer.setOnCompletionListener(mRecordNotiCompletion);
				mRecordNotiPlayer.start();
			}
		}
	}
	
	private void recordNotiEnd() {
		if(mRecordNotiPlayer == null)
			return;
		
		if (mRecordNotiPlayer.isPlaying()) {
            mRecordNotiPlayer.stop();
        }
		mRecordNotiPlayer.release();
		mRecordNotiPlayer = null;
	}
	
	/*--------------------------------------------------------------------------------------------------
	 * 녹음 관련
	 *--------------------------------------------------------------------------------------------------*/
	private void recordReady() {
		// Record sequence: this disables the controls and posts what 1 / 4000, the handler plays
		// the ding, its completion calls recordStart, recordEnd stops recording, and
		// completeEffect leads on to recordPlay and recordPlayEnd, which resumes the lesson.
		if(mMp3Recorder.isRecording()) {
			return;
		}
		
		if(mVorbisPlayer.isPlaying()) {
			playerPause();
		}
		
		mPlay.setEnabled(false);
		mWrite.setEnabled(false);
		mRecord.setEnabled(false);
		
		mHandler.removeMessages(1);
		// Removing first keeps a repeated call from queuing two cues.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4000, 0), 100);
	}
	
	private void recordStart() {
		// 녹음 시작에 대한 이미지를 변경한다.
		mRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_record_start));
		
		// Every recording writes to the same mRecordFilePath.
		mMp3Recorder.setFilePath(mRecordFilePath);
		mMp3Recorder.start();
		
		// 더미 딜레이를 반영한 시간 이후에 녹음에 대한 Effect 를 추가하고 해당 Tool Kit 보여준다.
		Runnable recordStartRunnable = new Runnable()
		{
			@Override
			public void run() {
				if (mContext==null){
					return;
				}
				startIngEffect(true);
				showToolTip(getResources().getString(R.string.string_record_tool_tip), 2);
				mRecord.setEnabled(true);
			}
		};
		
		// The button is re-enabled only after 1000 ms, so a stop press cannot come before the
		// animation and tooltip are in place.
		mRecord.postDelayed(recordStartRunnable, 1000L);
	}
	
	private void recordEnd() {
		// Clears any pending what 1 message so that a queued cue or stop does not fire after this
		// stop.
		mHandler.removeMessages(1);
		
		// Only an active recording leads to the complete effect and replay; otherwise nothing
		// changes.
		if(mMp3Recorder.isRecording()) {
			mMp3Recorder.stop();
			
			mRecord.setEnabled(false);
			
			stopIngEffect(true);
			hideToolTip();
			completeEffect(true);
		}
	}
	
	private void recordPlay() {
		// A replay already in progress is left alone.
		if(mRecordPlayer != null) {
			if(mRecordPlayer.isPlaying()) {
				return;
			}
		}
		
		File tempRecord = new File(mRecordFilePath);
		// With no recorded file there is nothing to replay, so the controls are restored and
		// playback resumes straight away.
		if(!tempRecord.exists()) {
			recordPlayEnd();
			return;
		}
		
		mRecord.setImageDrawable(getResources().getDrawable(R.drawable.selector_echo2_red_btn_bg));
		
		try {
			mRecordPlayer = new MediaPlayer();
			mRecordPlayer.reset();
			mRecordPlayer.setDataSource(mRecordFilePath);
			mRecordPlayer.setOnCompletionListener(this);
			mRecordPlayer.setOnPreparedListener(this);
			// prepare() is synchronous; start is left to onPrepared, which also applies the echo
			// volume.
			mRecordPlayer.prepare();
		}
		catch (Exception e)
		{
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
			// On any setup failure the partly built player is released and the flow ends as if the
			// replay had finished.
			if(mRecordPlayer != null) {
				mRecordPlayer.release();
				mRecordPlayer = null;
			}
			recordPlayEnd();
		}
	}
	
	private void recordPlayEnd() {
		if(mRecordPlayer != null)
		{
			if(mRecordPlayer.isPlaying())
			{
				mRecordPlayer.stop();
			}
			
			mRecordPlayer.release();
			mRecordPlayer = null;
			
			// releaseEchoVolume pairs with setEchoVolume in onPrepared, so it runs only when a
			// replay player existed.
			releaseEchoVolume();
		}
		
		File tempRecord = new File(mRecordFilePath);
		if(tempRecord.exists())
		{
			// The recording is deleted after each replay, so the next one starts from an empty
			// path.
			tempRecord.delete();
		}
		
		mWrite.setEnabled(true);
		mRecord.setEnabled(true);
		
		mRecord.setImageDrawable(getResources().getDrawable(R.drawable.selector_record_btn_bg));
		playerResume();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The null check skips start if recordPlayEnd has already cleared the replay player.
		if(mRecordPlayer != null)
		{
			setEchoVolume();
			mRecordPlayer.start();
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The activity is registered only on the replay player, so this completion restores the
		// controls and resumes the lesson.
		recordPlayEnd();
	}
	
	/**
	 * Record and write animations are started and stopped by these runnables on threads created by
	 * startIngEffect, stopIngEffect and completeEffect; a drawable that is not an
	 * AnimationDrawable is logged instead of animated.
	 */
	private Runnable recordEffectStartRunnable = new Runnable()
	{
		
		@Override
		public void run() {
			if (mContext==null){
				return;
			}
			try {
				((AnimationDrawable)mRecord.getDrawable()).start();
			}
			catch(Exception e)
			{
				CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
				e.printStackTrace();
			}
		}
	};
	
	private Runnable writeEffectStartRunnable = new Runnable()
	{
		@Override
		public void run() {
			if (mContext==null){
				return;
			}
			try {
				((AnimationDrawable)mWrite.getDrawable()).start();
			}
			catch(Exception e)
			{
				CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
				e.printStackTrace();
			}
		}
	};
	
	private Runnable recordEffectStopRunnable = new Runnable()
	{
		
		@Override
		public void run() {
			if (mContext==null){
				return;
			}
			try {
				((AnimationDrawable)mRecord.getDrawable()).stop();
			}
			catch(Exception e)
			{
				CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
				e.printStackTrace();
			}
		}
	};
	
	private Runnable writeEffectStopRunnable = new Runnable()
	{
		
		@Override
		public void run() {
			if (mContext==null){
				return;
			}
			try {
				((AnimationDrawable)mWrite.getDrawable()).stop();
			}
			catch(Exception e)
			{
				CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
				e.printStackTrace();
			}
		}
	};
	
	/*--------------------------------------------------------------------------------------------------
	 * 필사 관련
	 *--------------------------------------------------------------------------------------------------*/
	private void writeStart() {
		// Write sequence: this pauses, disables the controls and after 1000 ms starts the effect
		// and sets mIsWriting; writeEnd stops the effect and completeEffect later calls
		// writeComplete, which resumes playback.
		if(mIsWriting) {
			return;
		}
		
		if(mVorbisPlayer.isPlaying()) {
			playerPause();
		}
		
		mWrite.setEnabled(false);
		mPlay.setEnabled(false);
		mRecord.setEnabled(false);
		
		// 필사 버튼을 변경한다.
		mWrite.setImageDrawable(getResources().getDrawable(R.drawable.btn_write_start));
		
		// 더미 딜레이를 반영하여 시간 이후에 Effect 와 Tool Kit 을 추가한다.
		Runnable writeStartRunnable = new Runnable()
		{
			@Override
			public void run() {
				if (mContext==null){
					return;
				}
				startIngEffect(false);
				showToolTip(getResources().getString(R.string.string_write_tool_tip), 1);
				
				// mIsWriting becomes true only now, so during the first second writeEnd and the
				// PLAY key branch treat writing as not started.
				mIsWriting = true;
				
				mWrite.setEnabled(true);
			}
		};
		
		mWrite.postDelayed(writeStartRunnable, 1000L);
	}
	
	private void writeEnd() {
		if(mIsWriting) {
			mWrite.setEnabled(false);
			
			stopIngEffect(false);
			hideToolTip();
			completeEffect(false);
		}
	}
	
	private void writeComplete() {
		// The check makes a second call do nothing once writing has been reset.
		if(mIsWriting) {
			mWrite.setImageDrawable(getResources().getDrawable(R.drawable.selector_write_btn_bg));
			mIsWriting = false;
			
			mWrite.setEnabled(true);
			mRecord.setEnabled(true);
			
			playerResume();
		}
	}
	
	/*--------------------------------------------------------------------------------------------------
	 * 영상 관련
	 *--------------------------------------------------------------------------------------------------*/
	private void setVideoPlayer(String videoFilePath) {
		// Any previous video view is removed before the new player is added, so the layout holds a
		// single player.
		if(((LinearLayout)findViewById(R.id.animation_study_layout)).getChildCount() > 0)
		{
			((LinearLayout)findViewById(R.id.animation_study_layout)).removeAllViewsInLayout();
		}
		
		mVideoPlayer = new CustomVideoPlayer(this, mHandler, videoFilePath, true, mStudyData.mIsFastRewind,false,false);
		((LinearLayout)findViewById(R.id.animation_study_layout)).addView(mVideoPlayer);
	}
	
	private void startVideoPlay() {
		// Video mode counts as started as soon as the player view is created, which enables media
		// keys and clicks.
		mIsStudyStart = true;
		setVideoPlayer(mStudyData.mReviewBodyVideoFile);
		
	}
	
	private void endVideoPlay() {
		playerComplete();
	}
	
	private void showVideoPlayConfirmDialog() {
		if (mContext == null) {
			return;
		}
		// The retry or confirm choice is handled by the video player's own dismiss listener.
		mMsgBox = new MessageBox(this, 0, R.string.string_msg_ani_talk_confirm);
		mMsgBox.setConfirmText(R.string.string_common_retry);
		mMsgBox.setCancelText(R.string.string_common_ok);
		mMsgBox.setOnDialogDismissListener(mVideoPlayer.mDialogDismissListener);
		mMsgBox.show();
		
	}


	// what 0: 플레이어, 1: 녹음, 3: 학습, 8: 영상
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

            if(mContext==null){
                return;
            }

			// In audio mode, messages that arrive after playerEnd has nulled the player are
			// dropped here.
			if (mVorbisPlayer == null &&  mStudyData.mReviewISBodyVideoExist==false) {
				return;
			}
			
			switch(msg.what) {
			case 0:
				// arg1 codes for what 0: 1000 is progress with the position in arg2, 1001 is
				// playback complete, and 1100 and 1101 enable or disable fast-forward while
				// playing.
				if(msg.arg1 == 1000) {
					playerProgressUpdate(msg.arg2);
				}
				else if(msg.arg1 == 1001) {
					playerComplete();
				}else if(msg.arg1 == 1100)
				{
					if(mVorbisPlayer.isPlaying()&&mSeekFwd.isEnabled()==false)
					{
						mSeekFwd.setEnabled(true);
					}
				}
				else if(msg.arg1 == 1101)
				{
					if(mVorbisPlayer.isPlaying()&&mSeekFwd.isEnabled()==true)
					{
						mSeekFwd.setEnabled(false);
					}
				}
				break;
			case 1:
				// 4000 starts the ding cue that precedes recording; 4004 stops the recording.
				if(msg.arg1 == 4000) {
					recordNotiPlay();
				}
				else if(msg.arg1 == 4004) {
					recordEnd();
				}
				
				break;
			case 3:
				if(msg.arg1 == 2000) {
					startStudy();
				}
				break;
			case 8:
				// 6001 asks whether to replay the video; 6002 ends the video study and moves on.
				if (msg.arg1 == 6001) {
					showVideoPlayConfirmDialog();
				} else if (msg.arg1 == 6002) {
					endVideoPlay();
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}

		}
	};

    /**
     * Stores the activity in mainActivity, but the callback acts on the enclosing instance
     * directly.
     */
    public class PhoneStateCheckListener extends PhoneStateListener {
        AudioReStudyActivity mainActivity;

        PhoneStateCheckListener(AudioReStudyActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                // Only ringing ends the study, and idle and off-hook are ignored; the steps mirror
                // onPause, reopening the title paper when mIsReStart is set and then calling
                // setFinish and finish.
                case TelephonyManager.CALL_STATE_RINGING:
                    // 벨이 울릴경우 학습 종료
                    if(isFinishing() == false) {
                        if(mIsReStart) {
                            startActivity(new Intent(mContext, ReStudyTitlePaperActivity.class).putExtra("MuteGuideMessage", true).putExtra("targetActivity", 0));
                        }
                        setFinish();
                        AudioReStudyActivity.this.finish();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
            }
        }
    }

}
