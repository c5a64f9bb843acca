/*
 * Base class for study screens that holds the media players, recorders, worker threads, counters
 * and flags its subclasses share, and tears all of them down in one place. onStart shows the
 * product name from mStudyData when the layout has a product_name view. onDestroy calls setFinish,
 * which interrupts the threads, stops and releases the players and recorders, deletes the
 * recording file and restores the music volume. setEchoVolume and releaseEchoVolume work as a
 * pair: the first saves the user's music volume before raising it, and the second sets that saved
 * value back.
 */
package com.zalravan.hssb.student.standard.ui.base;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.custom.CustomMp3Recorder;
import com.zalravan.hssb.student.standard.custom.CustomMp3WavRecorder;
import com.zalravan.hssb.student.standard.custom.CustomVideoPlayer;
import com.zalravan.hssb.student.standard.custom.CustomVorbisPlayer;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.voice.VoiceRecognizerWrapper;

import java.io.File;

public class BaseStudyActivity extends BaseActivity {
	
	protected StudyData mStudyData = null;
	
	protected CustomVideoPlayer mVideoPlayer = null;
	protected CustomVorbisPlayer mVorbisPlayer = null; 
	
	protected MediaPlayer mMediaPlayer = null;
	protected MediaPlayer mRecordPlayer = null;
	protected MediaPlayer mRecordNotiPlayer = null;
	
	protected CustomMp3Recorder mMp3Recorder = null;
	protected CustomMp3WavRecorder mWavRecorder = null;
	protected VoiceRecognizerWrapper VRUTask = null;
	
	protected Thread mIngEffectThread = null;
	protected Thread mCompleteEffectThread = null;
	protected Thread mTimerThread = null;
	
	protected Thread mResultAddCompleteCheckThread = null;
	
	protected String mRecordFilePath = "";
	protected String mVoiceText = "";
	protected int mVoiceScore = 0;
	
	protected int mCurPosition = 0;
	protected int mCurPlayCount = 1;
	protected int mCurStudyIndex = 0;
	protected int mTotalStudyCount = 1;
	protected int mCurWrongStudyIndex = 0;
	protected int mTotalWrongStudyCount = 1;
	protected int mCurWrongStudyPracticeCount = 1;
	protected int mCurAnswerAniCount = 1;
	
	protected int mTimerIndex = 4;
	/**
	 * Music volume saved by setEchoVolume; -1 means nothing has been saved, so releaseEchoVolume
	 * leaves the volume alone.
	 */
	protected int mUserMediaVolume = -1;
	
	protected int mTooltipWidth = 0;
	protected int mTooltipHeight = 0;
	
	protected int mMaxRecTime = 0;
	
	protected boolean mIsTimerReady = false;
	protected boolean mIsRecoginition = false;
	protected boolean mIsWriting = false;
	protected boolean mIsRecording = false;
	protected boolean mIsStudyStart = false;
	protected boolean mIsStudyComplete = false;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The view, the study data or its product name may each be absent; the text is set only
		// when all three exist.
		if (findViewById(R.id.product_name) != null && mStudyData != null && mStudyData.mProductName != null) {
			((TextView)findViewById(R.id.product_name)).setText(mStudyData.mProductName);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		setFinish();
	}
	
	/**
	 * Raises STREAM_MUSIC above its current level by the preferred echo percentage of the maximum,
	 * capped at the maximum. Example: current 5, max 15, preference 20 gives 5 + 20*15/100 = 8;
	 * with current 10 and preference 100 the sum is 25, which is capped to 15. A preference of 0
	 * or less changes nothing, and neither does a call after setFinish has cleared mContext.
	 */
	public void setEchoVolume() {
		if (mContext != null) {
			int vol = Preferences.getStudyEchoVolume(mContext);
			if (vol > 0) {
				final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				mUserMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				final int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				vol = mUserMediaVolume + (vol * maxVol / 100);
				if (vol > maxVol) {
					vol = maxVol;
				}
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
			}
		}
	}

	public void releaseEchoVolume() {
		// Restores only a level that setEchoVolume saved; the saved value is kept, so a later call
		// restores it again.
		if (mUserMediaVolume >= 0) {
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserMediaVolume, 0);
		}
	}
	
	public void showVoiceDebugScreen(String result, int score) {
		
	}

	/**
	 * Each resource is set to null after it is handled, so a second call skips it. Threads are
	 * interrupted before the players and recorders are released, and the volume is restored last.
	 */
	protected void setFinish() {
		if (mContext != null) {
			// Clearing mContext here also turns any later setEchoVolume call into a no-op.
			mContext = null;
		}
		
		if (mTimerThread != null) {
			mTimerThread.interrupt();
			mTimerThread = null;
		}
		
		if (mIngEffectThread != null) {
			mIngEffectThread.interrupt();
			mIngEffectThread = null;
		}
		
		if (mCompleteEffectThread != null) {
			mCompleteEffectThread.interrupt();
			mCompleteEffectThread = null;
		}
		
		if (mResultAddCompleteCheckThread != null) {
			mResultAddCompleteCheckThread.interrupt();
			mResultAddCompleteCheckThread = null;
		}
		
		if (mVideoPlayer != null) {
			mVideoPlayer = null;
		}
		
		if (mVorbisPlayer != null) {
			mVorbisPlayer.stop();		
			mVorbisPlayer.release();
			mVorbisPlayer = null;
		}
		
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		if (mRecordPlayer != null) {
			if (mRecordPlayer.isPlaying()) {
				mRecordPlayer.stop();
			}
			mRecordPlayer.release();
			mRecordPlayer = null;
		}
		
		if (mWavRecorder != null) {		
			// The WAV recorder is stopped only while recording.
			if (mIsRecording) {
				mWavRecorder.stop();
			}
			
			mWavRecorder = null;
		}
		
		if (mRecordNotiPlayer != null) {
			if (mRecordNotiPlayer.isPlaying()) {
				mRecordNotiPlayer.stop();
			}
			mRecordNotiPlayer.release();
			mRecordNotiPlayer = null;
		}
		
		// Stops the MP3 recorder only while it reports that it is recording; the reference is
		// cleared either way.
		if (mMp3Recorder != null) {
			if (mMp3Recorder.isRecording()) {
				mMp3Recorder.stop();
			}
			mMp3Recorder = null;
		}
		
		// Deletes the recording left at mRecordFilePath, if one exists, so it does not outlive the
		// screen.
		if (mRecordFilePath != null) {
			final File file = new File(mRecordFilePath);
			if (file.exists()) {
				file.delete();
			}
		}
		
		releaseEchoVolume();
	}
}
