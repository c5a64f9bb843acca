/*
 * Runs a sentence review session: each question's sound is played, the student's reading is
 * recorded, played back and sent for voice recognition. Once a result exists for every question, a
 * summary is shown and any wrong sentences can be practised again. Control moves through mHandler
 * messages: what 3 starts the session and later shows the summary, what 0 with arg1 1001 leads
 * from playback to recordReady, and what 1 drives the ready prompt, the timed stop and the volume
 * image. After recordEnd, completeEffect waits 1200 ms and calls recordPlay, and recordPlayEnd
 * then moves to nextStudy or nextWrongStudy. The visible layout (ing, result or wrong) acts as the
 * mode, choosing the record file, the key actions and the next step.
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
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.custom.CustomMp3WavRecorder;
import com.zalravan.hssb.student.standard.custom.CustomVorbisPlayer;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.ui.base.BaseStudyActivity;
import com.zalravan.hssb.student.standard.ui.control.AnimationDrawableWithCallback;
import com.zalravan.hssb.student.standard.ui.control.AnimationDrawableWithCallback.IAnimationFinishListener;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.FlipAnimation;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.voice.VoiceRecognizerWrapper;
import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.util.NumberUtil;

import java.io.File;

/**
 * Implements the click, player completion, player prepared and count-animation callbacks used in
 * this flow; fields such as mIsRecording, mCurStudyIndex, mVorbisPlayer and mWavRecorder are
 * inherited from BaseStudyActivity and shared across its methods.
 */
public class SentenceReStudyActivity extends BaseStudyActivity implements OnClickListener,
		OnCompletionListener, OnPreparedListener, IAnimationFinishListener {

	// study layout
	private RelativeLayout mParentLayout = null;
	/**
	 * These three point at the study layout's buttons until readyWrongStudy rebinds them to the
	 * wrong-sentence layout, so later calls act on whichever set is current; only mRecord gets a
	 * click listener.
	 */
	private ImageView mListen = null;
	private ImageView mRecord = null;
	private ImageView mRecordPlay = null;
	private TextView mResultView = null;

	/**
	 * Question text and its "n/total" counter for the first pass; mHighStudyCountView is a second
	 * counter that setStudy fills with the same text.
	 */
	private TextView mStudyView = null;
	private TextView mStudyCountView = null;

	/**
	 * Counterparts used while wrong sentences are practised, filled by setWrongStudy.
	 */
	private TextView mWrongStudyView = null;
	private TextView mWrongStudyCountView = null;

	/**
	 * mResultConfirm sits on the summary layout and mNextStatus appears after the last wrong
	 * sentence; both lead to goNextStatus.
	 */
	private Button mResultConfirm = null;
	private Button mNextStatus = null;

	private LoadingDialog mLoadingDialog = null;
	private PhoneStateCheckListener phoneCheckListener = null;
	/**
	 * Volume polling thread; its loop reads this field, so nulling it in stopLeaningRecordThread
	 * ends the loop at its next check, and case 1 drops volume ticks that arrive while it is null.
	 */
	private Thread mLeaningRecordThread = null;
	private TextView mHighStudyCountView;
	/**
	 * Length of the last question sound as read in playerComplete; it sets the recording limit and
	 * is passed to the recognizer.
	 */
	int playDuration = 0;
	/**
	 * Built once in countStart and reused, with this activity as its finish listener.
	 */
	private AnimationDrawableWithCallback mCountDrawable = null;

	/**
	 * Holds the delayed volume-image updates; onDestroy clears it so none run after teardown.
	 */
	private final Handler mInternalHandler = new Handler();
	LinearLayout mStudentNameLayout = null;
	TextView mTvStudentName = null;

	/**
	 * Dispatcher for player, recorder and flow messages; the mContext check drops any message that
	 * arrives once mContext is null.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mContext == null) {
				return;
			}

			switch (msg.what) {
				case 0:
					// Runs playerComplete only while a player exists, so a completion arriving
					// after playerEnd nulled the player is ignored.
					if (mVorbisPlayer != null && msg.arg1 == 1001) {
						playerComplete();
					}
					break;
				case 1:
					if (mWavRecorder == null) {
						break;
					}
					// arg1 4000 is posted 100 ms after recordReady, 4004 by recordStart after
					// mMaxRecTime, and 4007 every 200 ms by the volume thread.
					if (msg.arg1 == 4000) {
						showRecordReady();
					} else if (msg.arg1 == 4004) {
						recordEnd();
					} else if (msg.arg1 == 4007 && mLeaningRecordThread != null) {
						// Each tick schedules its own update 2 s later, which reads the level only
						// when it runs; the tick also re-enables the record button that
						// recordReady disabled.
						mInternalHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mContext == null) {
									return;
								}
								hideToolTip();
								// The level maps to ten images in steps of 10: 35 falls in 31 to
								// 40 and shows volume_04, 95 shows volume_10, and 0 or below
								// leaves the image unchanged.
								if (mIsRecording) {
									int lastLevel = ServiceCommon.RECORD_VOLUME;
									Log.i("", "MSG_WHAT_RECORDER lastLevel = " + lastLevel);
									// 녹음 음량에 따라 버튼 이미지를 바꾼다.
									if (lastLevel > 0 && lastLevel <= 10) {
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_01));
									} else if (lastLevel > 10 && lastLevel <= 20) {
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_02));
									} else if (lastLevel > 20 && lastLevel <= 30) {
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_03));
									} else if (lastLevel > 30 && lastLevel <= 40) {
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_04));
									} else if (lastLevel > 40 && lastLevel <= 50) {
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_05));
									} else if (lastLevel > 50 && lastLevel <= 60) {
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_06));
									} else if (lastLevel > 60 && lastLevel <= 70) {
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_07));
									} else if (lastLevel > 70 && lastLevel <= 80) {
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_08));
									} else if (lastLevel > 80 && lastLevel <= 90) {
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_09));
									} else if (lastLevel > 90) {
										mRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_10));
									}
									// Hiding first means each update replaces the previous tooltip
									// instead of stacking another; showToolTip does nothing unless
									// the study guide flag is set.
									showToolTip(getResources().getString(R.string.string_record_tool_tip), null);
								}
							}
						}, 2000);
						mRecord.setEnabled(true);
					}
					break;
				case 3:
					// arg1 2000 comes from onCreate and starts the first question; 2002 comes from
					// the result-check thread once every question has a result.
					if (msg.arg1 == 2000) {
						startStudy(mStudyData.mReviewSentenceQuestion.get(0).mSoundFile);
					} else if (msg.arg1 == 2002) {
						setSentenceResult();
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sentence_restudy_main);

		mStudyData = StudyData.getInstance();
		// One shared file for wrong-sentence practice; recordPlayEnd deletes it after each
		// playback, while first-pass questions record to their own mRecordFile.
		mRecordFilePath = ServiceCommon.CONTENTS_PATH + "wrong_sentence_record.mp3";

		// On invalid data the widgets, status codes and start message are all skipped, so the
		// session never begins.
		if (!checkValidStudyData()) {
			return;
		}

		setWidget();

		// Both status codes are written in this order before the first question starts.
		StudyDataUtil.setCurrentStudyStatus(this, "R01");
		StudyDataUtil.setCurrentStudyStatus(this, "R41");

		// The first question starts 500 ms after onCreate, through case 3 of mHandler.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(3, 2000, 0), 500);

		FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_SentenceReStudyActivity));
		// A ringing call ends the session through this listener; onDestroy unregisters the same
		// instance.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneCheckListener = new PhoneStateCheckListener(this);
		tm.listen(phoneCheckListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Each view is looked up and null-checked, so a layout without it is left alone; called from
	 * onStart, the bar is refreshed on each start.
	 */
	private void setTopBar() {
		if (findViewById(R.id.product_name) != null) {
			if (mStudyData != null && mStudyData.mReviewProductName != null) {
				((TextView) findViewById(R.id.product_name)).setText(mStudyData.mReviewProductName);
			}
		}

		if (findViewById(R.id.status_name) != null) {
			((TextView) findViewById(R.id.status_name)).setText(
					"문장 보충");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		setTopBar();
	}

	@Override
	protected void onPause() {
		// A pause that is not already finishing ends the session: with mIsReStart set the review
		// sentence results are cleared and the title paper is opened again with targetActivity 2,
		// then setFinish and finish run.
		if (!isFinishing()) {
			if (mIsReStart) {
				StudyDataUtil.clearReviewSentenceResult();
				startActivity(new Intent(this, ReStudyTitlePaperActivity.class).putExtra("MuteGuideMessage", true).putExtra(
						"targetActivity", 2));
			}
			setFinish();
			finish();
		}
		super.onPause();
	}

	/**
	 * The invisible tooltip added in setWidget is measured here, once laid out, to give
	 * showToolTip its height and width, and is then removed; a tooltip still showing on a later
	 * focus gain is measured and removed the same way.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			View view = findViewById(R.id.tooltip_text);
			if (view != null) {
				mTooltipHeight = view.getHeight();
				mTooltipWidth = view.getWidth();
				mParentLayout.removeView(view);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Until the first question has started, every key is reported unhandled.
		if (!mIsStudyStart) {
			return false;
		}

		switch (keyCode) {
			// Media play and pause keys stand in for the on-screen button of the visible layout;
			// key down only shows the press, and onKeyUp performs the action.
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE: {
				if (findViewById(R.id.sentence_study_ing_layout).getVisibility() == View.VISIBLE) {
					if (mRecord.isEnabled()) {
						// The record button is shown pressed only while recording, because key up
						// can end a recording but never starts one.
						if (mIsRecording) {
							mRecord.setPressed(true);
						}
					}
				} else if (findViewById(R.id.sentence_study_result_layout).getVisibility() == View.VISIBLE) {
					mResultConfirm.setPressed(true);
				} else if (findViewById(R.id.sentence_study_wrong_layout).getVisibility() == View.VISIBLE) {
					if (findViewById(R.id.sentence_study_wrong_next_status_layout).getVisibility() == View.VISIBLE) {
						mNextStatus.setPressed(true);
					} else {
						if (mRecord.isEnabled()) {
							if (mIsRecording) {
								mRecord.setPressed(true);
							}
						}
					}
				}
			}
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!mIsStudyStart) {
			return false;
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE: {
				// The press state is cleared first, so the button does not stay pressed when no
				// recording is running.
				if (findViewById(R.id.sentence_study_ing_layout).getVisibility() == View.VISIBLE) {
					mRecord.setPressed(false);
					if (mRecord.isEnabled()) {
						if (mIsRecording) {
							recordEnd();
						}
					}
				} else if (findViewById(R.id.sentence_study_result_layout).getVisibility() == View.VISIBLE) {
					mResultConfirm.setPressed(false);
					// On the summary layout the key does what the confirm button does.
					goNextStatus();
				} else if (findViewById(R.id.sentence_study_wrong_layout).getVisibility() == View.VISIBLE) {
					if (findViewById(R.id.sentence_study_wrong_next_status_layout).getVisibility() == View.VISIBLE) {
						mNextStatus.setPressed(false);
						goNextStatus();
					} else {
						mRecord.setPressed(false);
						if (mRecord.isEnabled()) {
							if (mIsRecording) {
								recordEnd();
							}
						}
					}
				}
			}
				// Handled media keys still return false, so they are not reported as consumed.
				return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored before the first question starts and whenever singleProcessChecker
		// returns true.
		if (!mIsStudyStart || singleProcessChecker()) {
			return;
		}

		switch (v.getId()) {
			case R.id.setting_base:
			case R.id.setting_result: {
				StudyDataUtil.clearReviewSentenceResult();
				// The title paper opened here replaces the one onPause would open.
				mIsReStart = false;
				startActivity(new Intent(this, ReStudyTitlePaperActivity.class).putExtra("GoSetting", true).putExtra(
						"MuteGuideMessage", true).putExtra(
						"targetActivity", 2));
				break;
			}
			// The record buttons toggle: a tap while recording ends it, otherwise recordReady(0)
			// starts one with no time limit.
			case R.id.sentence_study_record_btn:
			case R.id.sentence_study_wrong_record_btn:
				if (mIsRecording) {
					recordEnd();
				} else {
					recordReady(0);
				}
				break;

			// goNextStatus decides from the visible layout and the wrong count whether this opens
			// practice or leaves the session.
			case R.id.sentence_study_result_confirm_btn:
			case R.id.sentence_study_wrong_next_status_btn:
				goNextStatus();
				break;
		}
	}

	/**
	 * Data is valid only when study data exists, the review list is non-empty and each question
	 * has a non-empty sentence and an existing sound file; the first failing question ends the
	 * check. Each question's mSentence and mSoundFile are assumed non-null, and failure shows a
	 * toast and sends a log.
	 */
	private boolean checkValidStudyData() {
		boolean isSuccess = false;

		if (mStudyData == null) {
			com.zalravan.hssb.student.standard.util.Log.e("", "checkValidStudyData studyData is null !!");
		} else { // mSentenceQuestion
			if (mStudyData.mReviewSentenceQuestion.isEmpty()) {
				com.zalravan.hssb.student.standard.util.Log.e("", "checkValidStudyData mReviewSentenceQuestion is empty !!");
			} else {
				isSuccess = true;
				for (int i = 0; i < mStudyData.mReviewSentenceQuestion.size(); i++) {
					StudyData.SentenceQuestion sentenceQuestion = mStudyData.mReviewSentenceQuestion.get(i);
					File soundFile = new File(sentenceQuestion.mSoundFile);
					if (sentenceQuestion.mSentence.length() <= 0 ||
							!soundFile.exists()) {
						isSuccess = false;
						break;
					}
				}
			}
		}

		if (!isSuccess) {
			Toast.makeText(this, getString(R.string.string_common_study_data_error), Toast.LENGTH_SHORT).show();
			CommonUtil.sendLog(mContext, mLogger, "SentenceReStudy 학습 데이터를 확인하시기 바랍니다.");
		}

		return isSuccess;
	}

	/**
	 * Binds the study-layout views, disables the three buttons until volume ticks re-enable
	 * mRecord, and sets mTotalStudyCount from the review list.
	 */
	private void setWidget() {
		mParentLayout = (RelativeLayout) findViewById(R.id.sentence_restudy_parent_layout);
		mStudyView = (TextView) findViewById(R.id.sentence_study_question_text);
		mStudyCountView = (TextView) findViewById(R.id.sentence_study_question_count_text);

		mHighStudyCountView = (TextView) findViewById(R.id.sentence_study_question_count_text2);

		mListen = (ImageView) findViewById(R.id.sentence_study_listen_btn);
		mRecord = (ImageView) findViewById(R.id.sentence_study_record_btn);
		mRecordPlay = (ImageView) findViewById(R.id.sentence_study_recordplay_btn);
		mResultView = (TextView) findViewById(R.id.sentence_study_result_wrong_info_text);
		mResultConfirm = (Button) findViewById(R.id.sentence_study_result_confirm_btn);

		mWrongStudyView = (TextView) findViewById(R.id.sentence_study_wrong_question_text);
		mWrongStudyCountView = (TextView) findViewById(R.id.sentence_study_wrong_question_count_text);
		mNextStatus = (Button) findViewById(R.id.sentence_study_wrong_next_status_btn);
		mStudentNameLayout = (LinearLayout) findViewById(R.id.student_name_layout);
		mTvStudentName = (TextView) findViewById(R.id.tv_student_name);
		mRecord.setOnClickListener(this);
		mResultConfirm.setOnClickListener(this);
		mNextStatus.setOnClickListener(this);

		mListen.setEnabled(false);
		mRecord.setEnabled(false);
		mRecordPlay.setEnabled(false);

		mTotalStudyCount = mStudyData.mReviewSentenceQuestion.size();
		showTitlebarSettingMenu(this);

		setPreferencesCallback();

		// With captions the normal layout is shown and setStudy fills its sentence; without them
		// the high-level layout is shown and no sentence text is set.
		findViewById(R.id.sentence_study_highlevel_question_layout).setVisibility(mStudyData.mIsCaption ? View.GONE : View.VISIBLE);
		findViewById(R.id.sentence_study_normallevel_question_layout).setVisibility(mStudyData.mIsCaption ? View.VISIBLE : View.GONE);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The tooltip is added invisibly so onWindowFocusChanged can measure it before any real
		// tooltip is positioned.
		View tempView = inflater.inflate(R.layout.layout_tooltip, null);
		tempView.setVisibility(View.INVISIBLE);
		((TextView) tempView.findViewById(R.id.tooltip_text)).setText(getResources().getString(R.string.string_record_tool_tip));
		mParentLayout.addView(tempView);
		initStudentName();
	}
	/**
	 * Shows "Hi, name!" with the name coloured, only when the customer name is non-empty and both
	 * views exist; otherwise the layout keeps its own visibility.
	 */
	private void initStudentName() {
		String studentNameStr = ServiceCommon.CUSTOMER_NAME;
		if (studentNameStr != null && !studentNameStr.isEmpty() && mStudentNameLayout != null && mTvStudentName != null) {
			mStudentNameLayout.setVisibility(View.VISIBLE);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append("Hi, ");
			SpannableStringBuilder nameSsb = new SpannableStringBuilder(studentNameStr);
			nameSsb.setSpan(new ForegroundColorSpan(Color.parseColor("#00b3c0")), 0, studentNameStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(nameSsb).
					append("!");
			mTvStudentName.setText(ssb);
		}
	}

	private void setReStudyStatus() {
		// Builds a bit set of review parts: 0x01 always, 0x02 for body text or body video, 0x04
		// for word questions and 0x08 for sentence questions. Body, words and sentences give 0x0F
		// and show status3; combinations without 0x08 match no case and show nothing.
		int status = 0x01;
		status |= mStudyData.mReviewIsBodyExist ? 0x02 : 0x00;
		status |= mStudyData.mReviewISBodyVideoExist ? 0x02 : 0x00; // 본문 동영상 존재
		status |= (mStudyData.mReviewWordQuestion.size() > 0) ? 0x04 : 0x00;
		status |= (mStudyData.mReviewSentenceQuestion.size() > 0) ? 0x08 : 0x00;

		switch (status) {
			case (0x01 | 0x08):
				findViewById(R.id.layout_restudy_status1_3).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.sentence_restudy_title1_3)).setTextColor(getResources().getColor(R.color.color_black));
				break;
			case (0x01 | 0x02 | 0x08):
				findViewById(R.id.layout_restudy_status2_2).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.sentence_restudy_title2_2)).setTextColor(getResources().getColor(R.color.color_black));
				break;
			case (0x01 | 0x04 | 0x08):
				findViewById(R.id.layout_restudy_status2_3).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.sentence_restudy_title2_3)).setTextColor(getResources().getColor(R.color.color_black));
				break;
			case (0x01 | 0x02 | 0x04 | 0x08):
				findViewById(R.id.layout_restudy_status3).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.sentence_restudy_title3)).setTextColor(getResources().getColor(R.color.color_black));
				break;
		}
	}

	private void setRecorder(String recordFile) {
		// The same 16000 value is passed to the recognizer in requestVoiceRecognize.
		mWavRecorder = new CustomMp3WavRecorder(recordFile, 16000);
	}

	private void setPlayer(String soundFile) {
		// The player receives mHandler; case 0 with arg1 1001 there is what leads to
		// playerComplete.
		mVorbisPlayer = new CustomVorbisPlayer(mHandler, soundFile);
	}

	private void playerResume() {
		// Starts playback, then resets the listen icon and runs the timed listening animation.
		mVorbisPlayer.play();

		mListen.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_listen));
		listenIngEffect();
	}

	/**
	 * Splits the sound's duration evenly across the animation frames so the one-shot animation
	 * lasts about as long as playback: a 3000 ms sound with 10 frames gives 300 ms per frame, and
	 * integer division drops any remainder.
	 */
	private void listenIngEffect() {
		// 음성 파일 재생 시간을 기준으로 효과를 부여한다.
		int listenTime = mVorbisPlayer.getDuration();
		LinearLayout listenButtonLayout = (LinearLayout) mListen.getParent();
		AnimationDrawable aniDraw = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_list_listen_ing);
		AnimationDrawable newAniDraw = new AnimationDrawable();

		int addTime = listenTime / aniDraw.getNumberOfFrames();
		for (int i = 0; i < aniDraw.getNumberOfFrames(); i++) {
			newAniDraw.addFrame(aniDraw.getFrame(i), addTime);
		}
		newAniDraw.setOneShot(true);
		listenButtonLayout.setBackground(newAniDraw);

		((AnimationDrawable) listenButtonLayout.getBackground()).start();
	}

	private void playerPauseAndStop() {
		// Removing pending what 0 messages stops a queued completion from reaching playerComplete
		// after this.
		mHandler.removeMessages(0);

		LinearLayout listenButtonLayout = (LinearLayout) mListen.getParent();
		// The catch covers a background that is missing or is not an AnimationDrawable.
		try {
			((AnimationDrawable) listenButtonLayout.getBackground()).stop();
		} catch (Exception e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}

		listenButtonLayout.setBackground(null);
		mListen.setImageDrawable(getResources().getDrawable(R.drawable.selector_headset_btn_bg));
	}

	/**
	 * Stops playback and resets the listen button, then releases and nulls the player so later
	 * what 0 messages are ignored.
	 */
	private void playerEnd() {
		mVorbisPlayer.stop();
		playerPauseAndStop();
		mVorbisPlayer.release();
		mVorbisPlayer = null;
	}

	private void playerComplete() {
		// While practising wrong sentences the count is raised before the check, and the sound is
		// rewound and replayed only while it is still at most 1; from the 1 that startWrongStudy
		// sets, the first completion raises it to 2 and goes on to recording.
		if (findViewById(R.id.sentence_study_wrong_layout).getVisibility() == View.VISIBLE) {
			mCurPlayCount = mCurPlayCount + 1;
			if (1 >= mCurPlayCount) {
				mVorbisPlayer.pause();
				mVorbisPlayer.seekTo(0.0);
				mVorbisPlayer.play();
				return;
			}
		}
		// The duration is read before playerEnd releases the player; a 3000 ms sound gives
		// getMaxRecordTime(20000, 3000) = 17000 ms of recording.
		playDuration = mVorbisPlayer.getDuration();
		playerEnd();
		recordReady(getMaxRecordTime(20000, playDuration));
	}

	/**
	 * After the flip the new sentence and count are shown and playback begins; the mContext check
	 * skips this once mContext is null.
	 */
	private AnimationListener studyAniListener = new AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(mContext == null) {
				return;
			}
			setStudy();

			playerResume();
		}
	};

	private void startStudyAni() {
		// Flips the view from 180 to 0 degrees about its centre over 200 ms.
		Animation mFlip = new FlipAnimation(180, 0, mStudyView.getWidth() / 2, mStudyView.getHeight() / 2, 0.0f, false);
		mFlip.setDuration(200);
		mFlip.setAnimationListener(studyAniListener);
		mStudyView.startAnimation(mFlip);
	}

	/**
	 * The first question, or any question without captions, is shown and played at once; later
	 * captioned questions flip in first. Index 0 always takes the direct path, so mIsStudyStart is
	 * set there and keys and clicks start working.
	 */
	private void startStudy(String soundFile) {
		mStudyView.setText("");
		setPlayer(soundFile);

		if (!mStudyData.mIsCaption || mCurStudyIndex <= 0) {
			setStudy();
			playerResume();

			if (!mIsStudyStart) {
				mIsStudyStart = true;
			}
		} else {
			startStudyAni();
		}
	}

	private void setStudy() {
		// Sentence text is set only with captions; both counters get the 1-based position, so
		// index 2 of 5 gives "3/5".
		if (mStudyData.mIsCaption) {
			String recSentence = mStudyData.mReviewSentenceQuestion.get(mCurStudyIndex).mSentence.trim();

			com.zalravan.hssb.student.standard.util.Log.i("", "setStudy reviewSentenceQuestion length => " + recSentence.length());
			mStudyView.setText(recSentence);
		}

		mStudyCountView.setText((mCurStudyIndex + 1) + "/" + mTotalStudyCount);
		mHighStudyCountView.setText((mCurStudyIndex + 1) + "/" + mTotalStudyCount);
	}

	private void nextStudy() {
		// After the last question no more sound plays; the session waits for the recognition
		// results instead.
		mCurStudyIndex = mCurStudyIndex + 1;
		if (mCurStudyIndex < mTotalStudyCount) {
			startStudy(mStudyData.mReviewSentenceQuestion.get(mCurStudyIndex).mSoundFile);
		} else {
			startCheckResultAddComplete();
		}
	}

	/**
	 * Does nothing unless the study guide is on. The tooltip is added before its layout params are
	 * read, because adding it to the RelativeLayout is what gives it params that can be cast and
	 * adjusted.
	 */
	private void showToolTip(String message, Drawable bg) {
		if (!mStudyData.mIsStudyGuide) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tooltipView = inflater.inflate(R.layout.layout_tooltip, null);
		LinearLayout threeButtonLayout = (LinearLayout) findViewById(R.id.sentence_study_three_btn_parent_layout);
		TextView textView = ((TextView) tooltipView.findViewById(R.id.tooltip_text));

		textView.setText(message);
		if (bg != null) {
			textView.setBackground(bg);
		}

		mParentLayout.addView(tooltipView);

		int yDiff = 0;
		// Text size is 26 dp on large screens and 16 dp on smaller ones for "Ready" and "Speak",
		// and 2 dp less for other messages, so the record tip is 24 dp on large screens and 14 dp
		// on smaller ones.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			yDiff = 0;
		} else {
			yDiff = -10;
		}

		Typeface typeface;
		if (message.equalsIgnoreCase("Ready") || message.equalsIgnoreCase("Speak")) {
			typeface = mTypeface;
		} else {
			yDiff -= 2;
			typeface = mTypeface2;
		}

		textView.setTypeface(typeface, Typeface.NORMAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26 + yDiff);

		int topMargin = 0;
		// Places the tooltip just above the button row: a 1000 px parent, 240 px row and 60 px
		// tooltip on a large screen give 1000 - 240 - 30 - 10 = 720. It uses the height measured
		// in onWindowFocusChanged.
		if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			topMargin = mParentLayout.getHeight() - threeButtonLayout.getHeight() - mTooltipHeight / 2 - 10;
		} else {
			topMargin = mParentLayout.getHeight() - threeButtonLayout.getHeight() - mTooltipHeight / 2 - 20;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tooltipView.getLayoutParams();
		params.leftMargin = 0;
		params.topMargin = topMargin;
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		tooltipView.setLayoutParams(params);
	}

	/**
	 * Removes only the first view with the tooltip id, so callers hide before showing another.
	 */
	private void hideToolTip() {
		if (findViewById(R.id.tooltip_text) != null) {
			mParentLayout.removeView(findViewById(R.id.tooltip_text));
		}
	}

	/**
	 * Puts the idle background behind the record button and starts the 200 ms volume ticks that
	 * change its image.
	 */
	private void startIngEffect() {
		LinearLayout buttonLayout1 = (LinearLayout) mRecord.getParent();
		buttonLayout1.setBackground(getResources().getDrawable(R.drawable.btn_learning_record_bg_n));
		runLeaningRecordThread();
	}

	private void stopIngEffect() {
		stopLeaningRecordThread();
	}

	/**
	 * Stops the volume thread, drops pending volume-image updates and unregisters the call
	 * listener.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopLeaningRecordThread();
		mInternalHandler.removeCallbacksAndMessages(null);
		if (phoneCheckListener != null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(phoneCheckListener, PhoneStateListener.LISTEN_NONE);
			phoneCheckListener = null;
		}
	}

	private void runLeaningRecordThread() {
		// Posts a volume tick every 200 ms. SystemClock.sleep does not throw on interrupt, so one
		// more tick may follow a stop, and case 1 discards it because the field is then null.
		mLeaningRecordThread = new Thread("recordVolumeThread") {
			@Override
			public void run() {
				while (mLeaningRecordThread != null && !mLeaningRecordThread.isInterrupted()) {
					SystemClock.sleep(200);
					mHandler.sendMessage(mHandler.obtainMessage(1, 4007, 0));
				}
			}
		};
		mLeaningRecordThread.start();
	}

	private void stopLeaningRecordThread() {
		// Interrupts and nulls the thread; either alone ends its loop.
		if (mLeaningRecordThread != null) {
			mLeaningRecordThread.interrupt();
			mLeaningRecordThread = null;
		}
	}

	private void completeEffect() {
		// Shows the completion animation on the record button's layout, then 1200 ms later stops
		// it and, through finally, plays the recording back even if stopping fails.
		final LinearLayout buttonLayout = (LinearLayout) mRecord.getParent();
		buttonLayout.setBackground(getResources().getDrawable(R.drawable.animation_list_record_complete));
		mRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_record));

		try {
			((AnimationDrawable) buttonLayout.getBackground()).start();
		} catch (Exception e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				if(mContext == null) {
					return;
				}
				try {
					((AnimationDrawable) buttonLayout.getBackground()).stop();
				} catch (Exception e) {
					CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
					e.printStackTrace();
				} finally {
					recordPlay();
				}
			}
		};
		mRecord.postDelayed(r, 1200);
	}

	/**
	 * When the ding ends, its player is released and the countdown animation starts.
	 */
	private OnCompletionListener mRecordNotiCompletion = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(mContext == null) {
				return;
			}
			recordNotiEnd();
			countStart();
		}
	};

	private void recordNotiPlay() {
		// Creates the ding player only when none exists; if MediaPlayer.create returns null
		// nothing plays and the countdown does not start.
		if (mRecordNotiPlayer == null) {
			mRecordNotiPlayer = MediaPlayer.create(getBaseContext(), R.raw.ding);
			if (mRecordNotiPlayer != null) {
				mRecordNotiPlayer.setOnCompletionListener(mRecordNotiCompletion);
				mRecordNotiPlayer.start();
			}
		}
	}

	private void recordNotiEnd() {
		// Stops only while playing, then releases and nulls the player so recordNotiPlay can
		// create a fresh one.
		if (mRecordNotiPlayer == null) {
			return;
		}

		if (mRecordNotiPlayer.isPlaying()) {
			mRecordNotiPlayer.stop();
		}
		mRecordNotiPlayer.release();
		mRecordNotiPlayer = null;
	}

	/**
	 * A call while recording is ignored. mIsRecording is set here, before the recorder starts, so
	 * a tap during the 100 ms wait or the Ready prompt goes to recordEnd.
	 */
	private void recordReady(int maxRecTime) {
		if (mIsRecording) {
			return;
		}
		mIsRecording = true;
		mRecord.setEnabled(false);
		String filePath;
		// Wrong-sentence practice records to the shared file; the first pass records to the
		// current question's own file.
		if (findViewById(R.id.sentence_study_wrong_layout).getVisibility() == View.VISIBLE) {
			filePath = mRecordFilePath;
		} else {
			filePath = mStudyData.mReviewSentenceQuestion.get(mCurStudyIndex).mRecordFile.trim();
		}
		setRecorder(filePath);
		// Dropping pending what 1 messages clears any timeout or volume tick left from the
		// previous recording.
		mHandler.removeMessages(1);
		// A limit of 0, as sent by a record-button tap, means recordStart schedules no automatic
		// stop.
		mMaxRecTime = maxRecTime;
		mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4000, 0),
				100);
	}

	private void countStart() {
		// When this animation finishes, onAnimationFinished starts recording.
		if (mCountDrawable == null) {
			AnimationDrawable aniDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_list_count);
			mCountDrawable = new AnimationDrawableWithCallback(aniDrawable);
			mCountDrawable.setAnimationFinishListener(this);
			mCountDrawable.setOneShot(true);
		}
		mRecord.setImageDrawable(mCountDrawable);
		mCountDrawable.start();
	}

	@Override
	public void onAnimationFinished() {
		// Restores the plain record image before recordStart.
		mRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_record_n));
		recordStart();
	}

	private void showRecordReady() {
		showToolTip("Ready", getResources().getDrawable(R.drawable.ready_no_text));
		// Shows "Ready" for 800 ms and then starts recording; the new Handler is bound to the main
		// thread, which calls this from mHandler.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideToolTip();
				recordStart();
			}
		}, 800);
	}

	private void showRecordSpeak() {
		showToolTip("Speak", getResources().getDrawable(R.drawable.speak_no_text));
		// "Speak" stays for 2 s, and the first volume update, which also comes about 2 s after its
		// tick, hides it as well.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideToolTip();
			}
		}, 2000);
	}

	private void recordStart() {
		// Returns without recording when no recorder has been set up.
		if (mWavRecorder == null) {
			return;
		}

		mWavRecorder.start();

		// Schedules the automatic stop as what 1 with arg1 4004 after mMaxRecTime ms.
		if (mMaxRecTime > 0) {
			mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4004, 0), mMaxRecTime);
		}

		startIngEffect();
		showRecordSpeak();
	}

	private void recordEnd() {
		// Pending what 1 messages are removed before the check, so a waiting timeout or Ready
		// message is dropped however this is reached.
		mHandler.removeMessages(1);
		if (!mIsRecording) {
			return;
		}

		mRecord.setEnabled(false);

		mWavRecorder.stop();
		mIsRecording = false;

		String recordFile;
		// Recognition runs only on the study layout; practice recordings go straight to the
		// completion effect and playback with no result added.
		if (findViewById(R.id.sentence_study_wrong_layout).getVisibility() == View.VISIBLE) {
			recordFile = mRecordFilePath;
		} else {
			recordFile = mStudyData.mReviewSentenceQuestion.get(mCurStudyIndex).mRecordFile;
		}

		if (findViewById(R.id.sentence_study_ing_layout).getVisibility() == View.VISIBLE) {
			// Recognition starts 500 ms after the stop, on a Handler bound to the main thread.
			Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					requestVoiceRecognize();
				}
			};
			h.sendEmptyMessageDelayed(0, 500);
		}

		stopIngEffect();
		hideToolTip();
		completeEffect();
	}

	/**
	 * The -99 score and empty text are stored when the .wav file is missing or there is no
	 * network, so each question still adds one result. A record file "/x/q1.mp3" is looked up as
	 * "/x/q1.wav".
	 */
	private void requestVoiceRecognize() {
		mVoiceScore = -99;
		mVoiceText = "";

		String tempSrcFile = mStudyData.mReviewSentenceQuestion.get(mCurStudyIndex).mRecordFile.trim();
		tempSrcFile = tempSrcFile.replaceAll(".mp3", ".wav");

		File file = new File(tempSrcFile);
		if (!file.exists()) {
			setRecordResult(mVoiceText, mVoiceScore);
			return;
		}

		if (CommonUtil.isAvailableNetwork(this, false)) {
			// mIsRecoginition becomes true once any question is sent online and is copied to the
			// study data in goNextStatus.
			mIsRecoginition = true;
			// The path is split at its last "/": "/x/q1.wav" gives name "q1.wav" and folder "/x/".
			String[] files = tempSrcFile.split("/");
			String srcFileName = files[files.length - 1];
			String srcFilePath = tempSrcFile.replace(srcFileName, "").trim();

			if (!srcFileName.contains(".wav")) {
				srcFileName = srcFileName + ".wav";
			}

			try {
				VRUTask = new VoiceRecognizerWrapper(getApplicationContext());
				VRUTask.setListener(new VoiceRecognizerWrapper.MSTTListener() {
					@Override
					public void onResult(SentenceObj sentenceObj) {
						// The recognized text and the score from NumberUtil.Half6 are stored as
						// this question's result.
						setRecordResult(sentenceObj.getRec_sentence(), NumberUtil.Half6(sentenceObj.getTotal_score()));
					}
				});

				com.zalravan.hssb.student.standard.util.Log.i("", "VoiceRecognizerWeb execute start !!");
				com.zalravan.hssb.student.standard.util.Log.i("Duration == ", Integer.toString(playDuration));
				// Sends the file name and folder, the 16000 value, the expected sentence and its
				// text form, the customer number and playDuration.
				VRUTask.execute(srcFileName, srcFilePath, "16000",
						mStudyData.mReviewSentenceQuestion.get(mCurStudyIndex).mSentence,
						mStudyData.mReviewSentenceQuestion.get(mCurStudyIndex).mTextSentence,
						String.valueOf(mStudyData.mCustomerNo),
						playDuration, 0);
			} catch (Exception e) {
				CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
				e.printStackTrace();
			}
		} else {
			setRecordResult(mVoiceText, mVoiceScore);
		}
	}

	private void setRecordResult(String voiceText, int voiceScore) {
		// Appends the result to the study data; startCheckResultAddComplete counts these against
		// the question list.
		StudyDataUtil.addSentenceResult(voiceText, voiceScore, true);
		showVoiceDebugScreen(voiceText, voiceScore);
	}

	/**
	 * Returns if a playback is already running. Otherwise resets the record button and plays the
	 * recording chosen by the visible layout.
	 */
	private void recordPlay() {
		if (mRecordPlayer != null && mRecordPlayer.isPlaying()) {
			return;
		}

		String filePath;
		if (findViewById(R.id.sentence_study_wrong_layout).getVisibility() == View.VISIBLE) {
			filePath = mRecordFilePath;
		} else {
			filePath = mStudyData.mReviewSentenceQuestion.get(mCurStudyIndex).mRecordFile;
		}

		LinearLayout buttonLayout1 = (LinearLayout) mRecord.getParent();

		buttonLayout1.setBackground(null);
		mRecord.setImageDrawable(getResources().getDrawable(R.drawable.selector_record_btn_bg));

		mRecordPlay.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_repeat));

		if (filePath != null) {
			File file = null;
			try {
				file = new File(filePath);
				if (file.exists()) {
					mRecordPlayer = new MediaPlayer();
					if (mRecordPlayer != null) {
						// 300 byte 이하의 녹음 파일은 재생하지 않고 타이머로 재생 종료를 처리한다.
						int addTime = 1000;

						// Files over 300 bytes are prepared synchronously, start in onPrepared and
						// time the animation by their duration; smaller ones keep the 1000 ms
						// default and end by timer.
						if (file.length() > 300) {
							mRecordPlayer.setDataSource(this, Uri.fromFile(file));
							mRecordPlayer.setOnCompletionListener(this);
							mRecordPlayer.setOnPreparedListener(this);
							mRecordPlayer.prepare();
							addTime = mRecordPlayer.getDuration();
						}

						LinearLayout buttonLayout2 = (LinearLayout) mRecordPlay.getParent();
						AnimationDrawable aniDraw = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_list_speaker_ing);
						AnimationDrawable newAniDraw = new AnimationDrawable();

						// Frame time is the duration split over the frames: 2400 ms over 8 frames
						// gives 300 ms each.
						int time = addTime / aniDraw.getNumberOfFrames();

						for (int i = 0; i < aniDraw.getNumberOfFrames(); i++) {
							newAniDraw.addFrame(aniDraw.getFrame(i), time);
						}
						newAniDraw.setOneShot(true);
						buttonLayout2.setBackground(newAniDraw);
						((AnimationDrawable) buttonLayout2.getBackground()).start();

						// Only short files end through this timer; longer ones end through
						// onCompletion.
						if (file.length() <= 300) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									recordPlayEnd();
								}
							}, addTime);
						}
					}
				}
			} catch (Exception e) {
				CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
				e.printStackTrace();
			}
		}
	}

	private void recordPlayEnd() {
		// Releases the playback player and restores the echo icon and volume; reached from
		// onCompletion or the short-file timer.
		if (mRecordPlayer != null) {
			// A recording too short to play leaves the player unprepared, where stop() throws.
			if (mRecordPlayer.isPlaying())
				mRecordPlayer.stop();
			mRecordPlayer.release();
			mRecordPlayer = null;
			mRecordPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_echo_btn_bg));
			releaseEchoVolume();
		}

		mRecordPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_echo_btn_bg));
		LinearLayout buttonLayout = (LinearLayout) mRecordPlay.getParent();
		try {
			((AnimationDrawable) buttonLayout.getBackground()).stop();
			buttonLayout.setBackground(null);
		} catch (Exception e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}

		// Only the shared practice file is deleted; per-question recordings stay for recognition.
		File recordFile = new File(mRecordFilePath);
		if (recordFile.exists()) {
			recordFile.delete();
		}

		// The visible layout decides whether the first pass or the practice pass moves on.
		if (findViewById(R.id.sentence_study_ing_layout).getVisibility() == View.VISIBLE) {
			nextStudy();
		} else {
			nextWrongStudy();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// setEchoVolume here is paired with releaseEchoVolume in recordPlayEnd.
		if (mRecordPlayer != null) {
			setEchoVolume();
			mRecordPlayer.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Ends the playback and advances to the next question or sentence.
		recordPlayEnd();
	}

	/**
	 * Shows a loading dialog and polls once a second off the main thread until the result count
	 * equals the question count; with 5 questions it waits for 5 results. It then stops itself,
	 * drops any pending what 3 message and posts arg1 2002 to show the summary.
	 */
	private void startCheckResultAddComplete() {
		mLoadingDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_sentence_supplementary_outcomes_preparing);
		mResultAddCompleteCheckThread = new Thread("resultAddCompleteCheckThread") {
			@Override
			public void run() {
				while (mResultAddCompleteCheckThread != null && !mResultAddCompleteCheckThread.isInterrupted()) {
					SystemClock.sleep(1000);

					if (mStudyData.mReviewSentenceQuestion.size() == mStudyData.mReviewSentenceResult.size()) {
						stopCheckResultAddComplete();

						mHandler.removeMessages(3);
						mHandler.sendMessage(mHandler.obtainMessage(3, 2002, 0));
					}
				}
			}
		};
		mResultAddCompleteCheckThread.start();
	}

	private void stopCheckResultAddComplete() {
		if (mResultAddCompleteCheckThread != null) {
			mResultAddCompleteCheckThread.interrupt();
			mResultAddCompleteCheckThread = null;
		}
	}

	/**
	 * Dismisses the loading dialog, hides the title bars and switches from the study layout to the
	 * summary. No wrong sentences play b_15 with trophy 01 and the all-correct text; 1 gives
	 * trophy 02, 2 gives 03 and 3 or more give 04, each with b_40 and a message carrying the
	 * count.
	 */
	private void setSentenceResult() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}

		findViewById(R.id.ganji_titlebar).setVisibility(View.GONE);
		findViewById(R.id.new_top_bar_layout).setVisibility(View.GONE);

		findViewById(R.id.sentence_study_result_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.sentence_study_ing_layout).setVisibility(View.GONE);

		// goNextStatus and nextWrongStudy later compare against this count.
		mTotalWrongStudyCount = mStudyData.mWrongReviewSentenceQuestion.size();
		ImageView trophyImage = (ImageView) findViewById(R.id.sentence_study_result_ch_img);
		TextView titleView = (TextView) findViewById(R.id.product_name_and_status);
		titleView.setText(mStudyData.mReviewProductName);

		TextView titleExtendView = (TextView) findViewById(R.id.product_name_and_status_tail);
		titleExtendView.setText(" 문장 보충");

		if (mTotalWrongStudyCount > 0) {
			if (1 == mTotalWrongStudyCount) {
				guidePlay(R.raw.b_40);
				trophyImage.setImageDrawable(getResources().getDrawable(R.drawable.img_trophy_02));
			} else if (2 == mTotalWrongStudyCount) {
				guidePlay(R.raw.b_40);
				trophyImage.setImageDrawable(getResources().getDrawable(R.drawable.img_trophy_03));
			} else {
				guidePlay(R.raw.b_40);
				trophyImage.setImageDrawable(getResources().getDrawable(R.drawable.img_trophy_04));
			}
			mResultView.setText(mTotalWrongStudyCount + "개 틀렸네요. " + "틀린 문장을 확인해 보세요.");
		} else {
			guidePlay(R.raw.b_15);

			trophyImage.setImageDrawable(getResources().getDrawable(R.drawable.img_trophy_01));
			mResultView.setText(getString(R.string.string_study_result_all_correct));
		}
	}

	/**
	 * Stops the summary sound, shows the practice layout and rebinds mListen, mRecord and
	 * mRecordPlay to its buttons, so later visibility checks take the practice branches. The first
	 * wrong sentence starts when guide b_21 finishes.
	 */
	private void readyWrongStudy() {
		guideStop();
		findViewById(R.id.ganji_titlebar).setVisibility(View.VISIBLE);
		findViewById(R.id.new_top_bar_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.sentence_study_wrong_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.sentence_study_result_layout).setVisibility(View.GONE);
		((TextView) findViewById(R.id.sentence_study_wrong_title_text)).setText(getString(R.string.string_restudy_wrong_sentence_title));
		mListen = (ImageView) findViewById(R.id.sentence_study_wrong_listen_btn);
		mRecord = (ImageView) findViewById(R.id.sentence_study_wrong_record_btn);
		mRecordPlay = (ImageView) findViewById(R.id.sentence_study_wrong_recordplay_btn);
		mRecord.setOnClickListener(this);
		mListen.setEnabled(false);
		mRecord.setEnabled(false);
		mRecordPlay.setEnabled(false);
		guidePlay(R.raw.b_21, mWrongStudyGuideCompletion);
	}

	/**
	 * Fills the practice sentence and its "n/total" count for mCurWrongStudyIndex.
	 */
	private void setWrongStudy() {
		((TextView) findViewById(R.id.status_detail_name)).setText("문장 연습");

		String recSentence = mStudyData.mWrongReviewSentenceQuestion.get(mCurWrongStudyIndex).mSentence.trim();
		com.zalravan.hssb.student.standard.util.Log.i("", "setWrongStudy wrongReviewSentenceQuestion length => " + recSentence.length());
		mWrongStudyView.setText(recSentence);
		mWrongStudyCountView.setText((mCurWrongStudyIndex + 1) + "/" + mTotalWrongStudyCount);
	}

	private AnimationListener wrongStudyAniListener = new AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(mContext == null) {
				return;
			}
			// Resets the play count before the sentence plays so playerComplete counts from 1.
			mCurPlayCount = 1;

			setWrongStudy();

			playerResume();
		}
	};

	private void startWrongStudyAni() {
		Animation mFlip = new FlipAnimation(180, 0, mWrongStudyView.getWidth() / 2, mWrongStudyView.getHeight() / 2, 0.0f, false);
		mFlip.setDuration(200);
		mFlip.setAnimationListener(wrongStudyAniListener);
		mWrongStudyView.startAnimation(mFlip);
	}

	/**
	 * The first wrong sentence is shown and played at once with the play count set to 1; later
	 * ones flip in first, and wrongStudyAniListener does the same after the flip.
	 */
	private void startWrongStudy(String soundFile) {
		mWrongStudyView.setText("");
		setPlayer(soundFile);

		if (mCurWrongStudyIndex <= 0) {
			mCurPlayCount = 1;
			setWrongStudy();

			playerResume();
		} else {
			startWrongStudyAni();
		}
	}

	private OnCompletionListener mWrongStudyGuideCompletion = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(mContext == null) {
				return;
			}
			// The list is non-empty here because readyWrongStudy is reached only when
			// mTotalWrongStudyCount, its size, is above 0.
			startWrongStudy(mStudyData.mWrongReviewSentenceQuestion.get(0).mSoundFile);
		}
	};

	private void nextWrongStudy() {
		// After the last practice sentence the player controls give way to the next-step button,
		// which the media keys then press.
		mCurWrongStudyIndex = mCurWrongStudyIndex + 1;
		if (mCurWrongStudyIndex < mTotalWrongStudyCount) {
			startWrongStudy(mStudyData.mWrongReviewSentenceQuestion.get(mCurWrongStudyIndex).mSoundFile);
		} else {
			findViewById(R.id.sentence_study_wrong_next_status_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.sentence_study_wrong_player_control_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * 문제 음원 길이를 기준으로 실제 배정할 최대 녹음 시간을 구한다.
	 *
	 * @param plannedMaxRecTime 전달된 예정된 max time
	 * @param playDuration 재생 된 음원 길이
	 * @return 실제 배정되어야 할 max rec time.
	 */
	private int getMaxRecordTime(int plannedMaxRecTime, int playDuration) {
		com.zalravan.hssb.student.standard.util.Log.i("", "getMaxRecordTime playDuration => " + playDuration);
		// Allows twice the sound's length unless the planned limit also covers the sound plus
		// that, in which case the planned limit minus the sound is used. For 20000 and a 3000 ms
		// sound, 9000 fits and 17000 results; for an 8000 ms sound, 24000 exceeds 20000 and 16000
		// results.
		int tempTime = 2 * playDuration;
		int customMaxRecordTime = playDuration + tempTime;
		int maxRecordTime = tempTime;
		if (plannedMaxRecTime >= customMaxRecordTime) {
			maxRecordTime = plannedMaxRecTime - playDuration;
		}
		com.zalravan.hssb.student.standard.util.Log.i("", "getMaxRecordTime customMaxRecordTime => " + customMaxRecordTime + " maxRecordTime => " + maxRecordTime);

		return maxRecordTime;
	}

	/**
	 * From the summary with wrong sentences this opens practice instead of leaving. Otherwise it
	 * runs once, guarded by mIsStudyComplete, copies the recognition flag and picks the next
	 * screen.
	 */
	private void goNextStatus() {
		if (findViewById(R.id.sentence_study_result_layout).getVisibility() == View.VISIBLE
				&& mTotalWrongStudyCount > 0) {
			readyWrongStudy();
			return;
		}

		if (mIsStudyComplete) {
			return;
		}
		mIsStudyComplete = true;

		mStudyData.mIsReviewVoiceRecoginition = mIsRecoginition;

		// With audio the review ends with two status codes and the smart study title. Without
		// audio, S01 is set and the first match of exam preparation, dictation, movie review or
		// outcome opens; exam preparation needs word or sentence questions, or paragraph mode with
		// vanishing questions.
		if (mStudyData.mIsAudioExist) {
			StudyDataUtil.setCurrentStudyStatus(this, "R42");
			StudyDataUtil.setCurrentStudyStatus(this, "RFN");
			startActivity(new Intent(this, SmartStudyTitlePaperActivity.class));
		} else {
			StudyDataUtil.setCurrentStudyStatus(this, "S01");
			if (mStudyData.mWordQuestion.size() > 0	|| mStudyData.mSentenceQuestion.size() > 0 || (mStudyData.mIsParagraph && mStudyData.mVanishingQuestion.size() > 0)) {
				Intent intent = null;
				// 시험시작 페이지 로 이동
				intent = new Intent(this, ExamPreparingTitlePaperActivity.class);
				startActivity(intent);
			} else if (mStudyData.mIsDictation && mStudyData.mDictation.size() > 0) {
				startActivity(new Intent(this, DictationTitlePaperActivity.class));
			} else if (mStudyData.mIsMovieExist) {
				startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
			} else { // 결과 페이지 로 이동.
				startActivity(new Intent(this, StudyOutcomeActivity.class));
			}
		}
		// This screen is closed whichever next screen was opened.
		finish();
	}
	/**
	 * Call-state listener; as an inner class it reaches the activity's fields and methods
	 * directly.
	 */
	public class PhoneStateCheckListener extends PhoneStateListener {

		SentenceReStudyActivity mainActivity;

		PhoneStateCheckListener(SentenceReStudyActivity instance) {
			mainActivity = instance;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					break;

				case TelephonyManager.CALL_STATE_RINGING: // 전화 왔을 경우
					// A ringing call ends the session as a non-finishing onPause does, reopening
					// the title paper first when mIsReStart is set.
					if (!isFinishing()) {
						if (mIsReStart) {
							StudyDataUtil.clearReviewSentenceResult();
							startActivity(new Intent(mContext,
									ReStudyTitlePaperActivity.class).putExtra("MuteGuideMessage", true).putExtra(
									"targetActivity", 2));

						}
						setFinish();
						finish();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK: // 전화 통화중일 경우
					break;
			}
		}
	}
}
