/*
 * Plays a video from a file path or URL on a SurfaceView, with an overlay for controls, a loading
 * layer and an optional skip layer. When the surface is created, a background thread builds a
 * MediaPlayer and prepares it asynchronously. Once prepared, the player starts, the seek bar is
 * set to the duration, and a polling thread asks mVideoHandler every 100 ms to refresh times,
 * progress and the loading layer. Results go to the handler passed to the constructor: what 8 with
 * a type in arg1 (6001 after pause(type), 6002 after end(type)), or what 10 with the player's
 * error what and extra. When the surface is destroyed, the player is stopped and released, and the
 * next surface builds a new one.
 */
package com.zalravan.hssb.student.standard.custom;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.IOException;

public class CustomVideoPlayer extends FrameLayout implements
		SurfaceHolder.Callback, View.OnClickListener,
	SeekBar.OnSeekBarChangeListener {

	private static final String TAG = CustomVideoPlayer.class.getSimpleName();
	
	/**
	 * Sent as the extra of a what-10 message when setDataSource throws IOException, next to
	 * MediaPlayer.MEDIA_ERROR_UNKNOWN as the error type.
	 */
	public static final int MEDIA_ERROR_IO 			= -1004;

	public static final int MEDIA_ERROR_TIMED_OUT 	= -110;

	public static final int MEDIA_ERROR_MALFORMED 	= -1007;

	public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
	
	/**
	 * Posted 5000 ms after each prepare to hide the skip layer; release() removes it so a pending
	 * hide does not reach a released player.
	 */
	public static final int MSG_VS_SKIP_HIDE = 9001;

	/**
	 * Set in setPlayerListener, so it stays null until init() has run inside the constructor.
	 */
	public BaseDialog.OnDialogDismissListener mDialogDismissListener = null;
	
	private MediaPlayer.OnPreparedListener 			mPreparedListener 			= null;

	private MediaPlayer.OnErrorListener 			mErrorListener 				= null;

	private MediaPlayer.OnCompletionListener 		mCompletionListener 		= null;

	private MediaPlayer.OnBufferingUpdateListener 	mBufferingUpdateListener 	= null;

	private MediaPlayer.OnSeekCompleteListener 		mSeekListener 				= null;

	private MediaPlayer.OnVideoSizeChangedListener 	mVideoSizeChangedListener 	= null;

	private SurfaceView 	mSurfaceView 	= null;

	private SurfaceHolder 	mHolder 		= null;

	/**
	 * Null before the init thread assigns it and again after release(); isPlaying, isPrepared and
	 * isSeeking all report false while it is null.
	 */
	public MediaPlayer 	mPlayer 	= null;

	private Handler mHandler = null;

	private Thread mStartThread 	= null;

	private Thread mPauseThread 	= null;

	private Thread mSeekThread 		= null;

	private Thread mPlayInfoThread 	= null;

	private LinearLayout 	mControls 	= null;

	private LinearLayout 	mLoading 	= null;

	private SeekBar mSeekBar 	= null;

	private ImageView 	mPlay 			= null;

	private TextView 	mPlayTime 		= null;

	private TextView 	mTotalTime 		= null;

	private TextView 	mSkip 			= null;

	private TextView 	mTxtVideoSpeed 	= null;

	private String mVideoFilePath 	= "";

	/**
	 * Set only by onPrepared and cleared by pause(type), stop() and release(). While it is false,
	 * clicks, control toggling and play-info refreshes do nothing.
	 */
	private boolean mIsPrepared 	= false;

	/**
	 * Set when the user starts dragging the seek bar and cleared by the seek-complete callback, so
	 * polling does not move the thumb during a drag.
	 */
	private boolean mIsSeeking 		= false;

	private boolean mIsFullSize 	= false;

	/**
	 * Sets the seek bar's enabled state in initSeekBar; the constructor forces it on when the skip
	 * layer is requested.
	 */
	private boolean mIsReStart 		= false;

	private int mDuration 		= 0;

	private int mCurPos 		= 0;

	/**
	 * Changes only on user drags, so onStopTrackingTouch seeks to the last dragged position.
	 */
	private int mSeekPos 		= 0;

	/**
	 * Buffered position in milliseconds, derived from the latest buffering percent and mDuration.
	 */
	private int mBufferingPos 	= 0;

	private boolean mIsVidSpeed 	= false;

	private float mVidSpeed 			= 1f;

	private long mLastSpeedBtnTime 	= 0;

	/**
	 * The cycle that speedBtn steps through, wrapping from the last entry back to the first.
	 */
	private final float[] mArrVidSpeed = { 1f, 1.25f, 1.5f };
	
	private boolean mIsVSSkip 	= false;
	
	/**
	 * Chooses what the skip-layer button does: true pauses and reports 6001, false ends and
	 * reports 6002.
	 */
	private boolean mIsReview  	= false;

	private LinearLayout mVSSkip = null;
	
	private Button mVSSkipBtn = null;

	// what 8 / arg1 6000: refresh play info, what 9: hide controls
	private Handler mVideoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only arg1 6000 refreshes, which is the value the play-info thread posts.
			case 8:
			{
				if(msg.arg1 == 6000)
					updatePlayInfo();
			}
			break;
			// Delayed hide of the controls. It is skipped once the player has been released.
			case 9:
			{
				if(mPlayer != null)
				{
					if(mControls.getVisibility() == View.VISIBLE)
					{
						mControls.setVisibility(View.GONE);
					}
				}
			}
			break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	private Handler mVSSkipHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_VS_SKIP_HIDE: {
				mVSSkip.setVisibility(View.GONE);
			}
			break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * initVidSpeed must run before init, because init reads mIsVidSpeed to show or hide the speed
	 * text.
	 */
	public CustomVideoPlayer(Context context, Handler handler, String filePath,
			boolean isFullSize, boolean isReStart, boolean isVsSkip, boolean isReview) {
		super(context);
		mHandler = handler;
		mVideoFilePath = filePath;
		mIsFullSize = isFullSize;
		mIsReStart = isReStart;
		// With the skip layer, the seek bar is enabled on prepare and isReview is kept; otherwise
		// isReview is ignored.
		if(isVsSkip)
		{
			mIsVSSkip = true;
			mIsReStart = true;
			mIsReview = isReview;
		}
		initVidSpeed();
		init();
	}

	private void setPlayerListener(){
		mPreparedListener = new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Order matters: seek bar max needs the duration, the info thread needs a started
				// player, and mIsPrepared is set last, so clicks and refreshes wait until setup is
				// done.
				showLoading(View.GONE);

				initSeekBar();
				
				mp.start();
				startPlayInfoThread();
				setVideoSpeed();

				mIsPrepared = true;
				
				mVSSkipHandler.sendMessageDelayed(mVSSkipHandler.obtainMessage(MSG_VS_SKIP_HIDE), 5000);
			}
		};
		mErrorListener = new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so the player does not also call the
				// completion listener.
				end(10, what, extra);
				return true;
			}
		};
		mCompletionListener = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// End of the video is reported as type 6001 and leaves mIsPrepared false, so the
				// controls stop responding.
				pause(6001);
			}
		};
		mSeekListener = new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
				seekComplete();
			}
		};
		mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				// fit the video into the parent layout keeping its aspect ratio
				if (width != 0 && height != 0) {
					// Scales to whichever factor is smaller. With a 1000x600 parent and a
					// 1920x1080 video, h = 0.556 and w = 0.521, so the width is 1000 and the
					// height is 1080 * 1000 / 1920 = 562.
					LinearLayout parent = (LinearLayout) getParent().getParent();
					float k = 1.0f, h = 1.0f, w = 1.0f;

					k = parent.getHeight();
					h = k / height;
					w = (float) parent.getWidth() / width;
					if(h > w) {
						w = parent.getWidth();
						h		= height * (w / width);
					} else {
						w = width * h;
						h = parent.getHeight();
					}

					// The controls, loading and skip layers get the same size as the surface so
					// they cover exactly the video area.
					ViewGroup.LayoutParams lp1 = mSurfaceView.getLayoutParams();
					ViewGroup.LayoutParams lp2 = mControls.getLayoutParams();
					ViewGroup.LayoutParams lp3 = mLoading.getLayoutParams();
					ViewGroup.LayoutParams lp4 = mVSSkip.getLayoutParams();
					lp1.width = (int)w;
					lp2.width = (int)w;
					lp3.width = (int)w;
					lp4.width = (int)w;
					lp1.height = (int)h;
					lp2.height = (int)h;
					lp3.height = (int)h;
					lp4.height = (int)h;
					mSurfaceView.setLayoutParams(lp1);
					mControls.setLayoutParams(lp2);
					mLoading.setLayoutParams(lp3);
					mVSSkip.setLayoutParams(lp4);
				}
			}
		};
		mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				updateBufferingInfo(percent);
			}
		};

		mDialogDismissListener = new BaseDialog.OnDialogDismissListener() {
			@Override
			public void onDialogDismiss(int result, int id) {
				// A confirm result replays from the start with seeking locked; any other result ends
				// playback with type 6002.
				if (BaseDialog.DIALOG_CONFIRM == result) {
					reStart();
				} else {
					end(6002);
				}
			}
		};
	}
	
	/**
	 * setPlayerListener runs before the surface callback is added, so the listeners exist by the
	 * time surfaceCreated starts a player.
	 */
	private void init() {
		View.inflate(getContext(), R.layout.layout_video_frame, this);
		setPlayerListener();
		
		mSurfaceView = (SurfaceView) findViewById(R.id.video_view);
		mControls 	 = (LinearLayout) findViewById(R.id.video_controls);
		mLoading 	 = (LinearLayout) findViewById(R.id.video_loading);

		mPlay 			= (ImageView) findViewById(R.id.video_play_pause_btn);
		mSkip 			= (TextView) findViewById(R.id.video_skip_btn);
		mPlayTime 		= (TextView) findViewById(R.id.video_play_time_text);
		mTotalTime 		= (TextView) findViewById(R.id.video_total_time_text);
		mSeekBar 		= (SeekBar) findViewById(R.id.video_seek_bar);
		mTxtVideoSpeed 	= (TextView) findViewById(R.id.video_speed_text);
		mPlay.setOnClickListener(this);
		mSkip.setOnClickListener(this);

		// The speed text only responds to clicks when the feature is on.
		if (mIsVidSpeed) {
			mTxtVideoSpeed.setVisibility(View.VISIBLE);
			mTxtVideoSpeed.setOnClickListener(this);
		}
		else {
			mTxtVideoSpeed.setVisibility(View.GONE);
		}

		mSkip.setVisibility(View.GONE);
		
		mVSSkip = (LinearLayout) findViewById(R.id.video_vs_skip);
		mVSSkipBtn = (Button) findViewById(R.id.video_vs_skip_btn);
		mVSSkipBtn.setOnClickListener(this);
		if(mIsVSSkip)
		{
			mVSSkip.setVisibility(View.VISIBLE);
		}

		mSurfaceView.getHolder().addCallback(this);
	}
	
	private void initVidSpeed() {
		// Enabled per customer number in the database; the saved speed is only read when the
		// feature is on.
		mIsVidSpeed = DatabaseUtil.getInstance().isVidSpeed(Preferences.getCustomerNo(getContext()));
		Log.i(TAG, "mIsVidSpeed : " +mIsVidSpeed);
		
		// PlaybackParams needs API 23 (M), so older devices are forced to normal speed with the
		// feature off.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(mIsVidSpeed) {
				mVidSpeed = Preferences.getVidSpeed(getContext());
				Log.i(TAG, "mVidSpeed : " +mVidSpeed);
			}
		}
		else
		{
			Log.i(TAG, "setPlaybackParams Not Supported - mIsVidSpeed = false");
			mIsVidSpeed = false;
			mVidSpeed = 1f;
		}
	}
	
	/**
	 * Called on prepare and on each speed press. Any exception from the player is caught and
	 * printed, leaving the previous speed in place.
	 */
	private void setVideoSpeed() {
		if(!mIsVidSpeed)
			return;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			try {
				PlaybackParams playbackParams = mPlayer.getPlaybackParams();
				playbackParams.setSpeed(mVidSpeed);
				mPlayer.setPlaybackParams(playbackParams);
				// White text at 1x, red at any other speed; the label always shows two decimals,
				// such as "1.25x".
				if(mVidSpeed == 1f)
					mTxtVideoSpeed.setTextColor(Color.parseColor("#ffffff"));
				else
					mTxtVideoSpeed.setTextColor(Color.parseColor("#ff0000"));
				mTxtVideoSpeed.setText(String.format("%.2f", mVidSpeed)+"x");
				
				String toastMsg = getSpeedText()+"배속으로 재생합니다.";
				Toast.makeText(getContext(), toastMsg, Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Shortest exact form for the toast: 1.0 gives "1", 1.5 gives "1.5", 1.25 gives "1.25".
	 */
	private String getSpeedText() {
		String strSpeed = "";
		if(mVidSpeed % 1.0 == 0)
			strSpeed = String.format("%d", (int)mVidSpeed);
		else if((mVidSpeed*2.0) % 1.0 == 0)
			strSpeed = String.format("%.1f", mVidSpeed);
		else
			strSpeed = String.format("%.2f", mVidSpeed);

		return strSpeed;
	}
	
	/**
	 * Runs off the UI thread and assigns mPlayer from that thread. The listeners are attached
	 * before prepareAsync so the prepared callback is not missed.
	 */
	private void setPlayer() {
		new Thread("videoPlayerInitThread") {
			@Override
			public void run() {
				try {
					mPlayer = new MediaPlayer();
					mPlayer.reset();
					mPlayer.setDataSource(mVideoFilePath);
					mPlayer.setOnPreparedListener(mPreparedListener);
					mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
					mPlayer.setOnSeekCompleteListener(mSeekListener);
					mPlayer.setOnCompletionListener(mCompletionListener);
					mPlayer.setOnErrorListener(mErrorListener);
					mPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);

					// mHolder must already be set, which initPlayer does just before calling this.
					mPlayer.setDisplay(mHolder);
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.prepareAsync();
				} catch (IOException e) {
					e.printStackTrace();
					// An unreadable file ends the video as a player error would.
					end(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
				} catch (Exception e) {
					e.printStackTrace();
					// The surface went first: the player goes too, and the next surface builds another.
					end();
				}
			}
		}.start();
	}
	
	/**
	 * The loading layer stays visible until onPrepared hides it.
	 */
	private void initPlayer(SurfaceHolder holder) {
		setPlayerSize(mIsFullSize);
		
		showLoading(View.VISIBLE);
		mHolder = holder;
		setPlayer();
	}
	
	private void initSeekBar() {
		mSeekBar.setMax(mPlayer.getDuration());
		mSeekBar.setOnSeekBarChangeListener(this);
		// Seek bar max is the duration in milliseconds, so progress values are positions in
		// milliseconds.
		mSeekBar.setEnabled(mIsReStart);
	}
	
	private void setPlayerSize(boolean isFullSize) {
		mIsFullSize = isFullSize;
		
		ViewGroup.LayoutParams lp1 = mSurfaceView.getLayoutParams();
		ViewGroup.LayoutParams lp2 = mControls.getLayoutParams();
		ViewGroup.LayoutParams lp3 = mLoading.getLayoutParams();
		ViewGroup.LayoutParams lp4 = mVSSkip.getLayoutParams();
		LinearLayout titleBar = null;
		LinearLayout statusBar = null;
		try {
			// The title bar and status bar are looked up in the grandparent. The try leaves them
			// null if the grandparent is not a LinearLayout or has no parent.
			titleBar = (LinearLayout) ((LinearLayout) getParent().getParent()).findViewById(R.id.ganji_titlebar);
			statusBar = (LinearLayout) ((LinearLayout) getParent().getParent()).findViewById(R.id.setp_statusbar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Full size changes only the heights and hides the bars; normal size changes only the
		// widths, to a fixed dimension, and shows the bars.
		if (mIsFullSize)
		{
			if (titleBar != null)
				titleBar.setVisibility(View.GONE);
			if (statusBar != null)
				statusBar.setVisibility(View.GONE);
			lp1.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp2.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp3.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp4.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		else
		{
			if (titleBar != null)
				titleBar.setVisibility(View.VISIBLE);
			if (statusBar != null)
				statusBar.setVisibility(View.VISIBLE);
			lp1.width = getResources().getDimensionPixelSize(R.dimen.dimen_395);
			lp2.width = getResources().getDimensionPixelSize(R.dimen.dimen_395);
			lp3.width = getResources().getDimensionPixelSize(R.dimen.dimen_395);
			lp4.width = getResources().getDimensionPixelSize(R.dimen.dimen_395);
		}
		mSurfaceView.setLayoutParams(lp1);
		mControls.setLayoutParams(lp2);
		mLoading.setLayoutParams(lp3);
		mVSSkip.setLayoutParams(lp4);
	}

	/**
	 * Reuses mHolder to build a fresh player from the start. The seek bar stays disabled until the
	 * new player prepares, when initSeekBar enables it because mIsReStart is now true.
	 */
	private void reStart() {
		mIsReStart = true;

		mSeekBar.setEnabled(false);

		mSkip.setVisibility(View.VISIBLE);

		showLoading(View.VISIBLE);

		end();

		setPlayer();
	}

	private void showLoading(int state) {
		// Skips the call when the visibility is already the requested one, because the info thread
		// calls this every 100 ms.
		if (state == mLoading.getVisibility()) {
			return;
		}

		mLoading.setVisibility(state);
	}

	private void showControls(int state) {
		if (!isPrepared()) {
			return;
		}

		mControls.setVisibility(state);

		// Removing pending hides first means only the latest show starts the 5000 ms timer.
		if (state == View.VISIBLE) {
			mVideoHandler.removeMessages(9);
			mVideoHandler.sendEmptyMessageDelayed(9, 5000);
		}
	}

	private void startPlayInfoThread() {
		// Stops any earlier polling thread before starting a new one.
		stopPlayThread();

		mPlayInfoThread = new Thread("videoPlayInfoThread") {
			@Override
			public void run() {
				// Checks the field rather than its own thread, so clearing mPlayInfoThread ends
				// the loop at the next check. SystemClock.sleep does not throw when interrupted.
				while (mPlayInfoThread != null && !mPlayInfoThread.isInterrupted()) {
					mVideoHandler.sendMessage(mVideoHandler.obtainMessage(8, 6000, 0));
					SystemClock.sleep(100);
				}
			}
		};

		mPlayInfoThread.start();
	}

	private void stopPlayThread() {
		if (mPlayInfoThread == null) {
			return;
		}

		mPlayInfoThread.interrupt();
		mPlayInfoThread = null;
	}

	private void updatePlayInfo() {
		if (!isPrepared()) {
			return;
		}

		// Duration is re-read on every refresh; seekTo clamps against this cached value.
		mCurPos = mPlayer.getCurrentPosition();
		mDuration = mPlayer.getDuration();

		mPlayTime.setText(CommonUtil.convMsecToMinSec(mCurPos));
		mTotalTime.setText(CommonUtil.convMsecToMinSec(mDuration));

		if (!isSeeking()) {
			mSeekBar.setProgress(mCurPos);
		}

		if (isPlaying()) {
			// For URLs, loading shows while the 10-second look-ahead is beyond the buffered point.
			// With a 100000 ms duration, 30% buffered (30000) and the position at 25000, the
			// look-ahead is 35000, so loading shows.
			int pos = mCurPos + 10000;

			pos = pos > mDuration ? mDuration : pos;
			if(mVideoFilePath.contains("http"))
				showLoading(pos > mBufferingPos ? View.VISIBLE : View.GONE);
		}
	}

	private void updateBufferingInfo(int percent) {
		if (!isPrepared()) {
			return;
		}

		// For example, a 200000 ms duration at 45% gives 90000.
		mBufferingPos = (mDuration * percent) / 100;
		mSeekBar.setSecondaryProgress(mBufferingPos);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		initPlayer(holder);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases the player, because it can no longer draw to the surface.
		end();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			mSeekPos = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mVideoHandler.removeMessages(9);
		mIsSeeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mVideoHandler.sendEmptyMessageDelayed(9, 5000);
		seekTo(mSeekPos);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	// Toggles the controls. Returning false means this view does not consume the gesture.
    	showControls(mControls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		return false;
	}

	@Override
	public void onClick(View v) {
		// Before prepare, or after pause(type) or end, every button is ignored.
		if (!isPrepared()) {
			return;
		}

		switch (v.getId()) {
		case R.id.video_play_pause_btn:
			if (isPlaying()) {
				pauseBtn();
			} else {
				startBtn();
			}
			break;
		case R.id.video_skip_btn:
			// Skip reports type 6001 through the same path as reaching the end of the video.
			pause(6001);
			break;
		case R.id.video_speed_text:
			speedBtn();
			break;
		case R.id.video_vs_skip_btn:
			if(mIsReview)
				pause(6001);
			else
				end(6002);
			
			break;
		}
	}

	/**
	 * Only changes how the play button looks; playback is unaffected.
	 */
	public void setPlayPressed(boolean pressed) {
		mPlay.setPressed(pressed);
	}

	public boolean isPlaying() {
		if (mPlayer == null) {
			return false;
		}

		return mPlayer.isPlaying();
	}

	public boolean isPrepared() {
		if (mPlayer == null) {
			return false;
		}

		return mIsPrepared;
	}

	public boolean isSeeking() {
		if (mPlayer == null) {
			return false;
		}

		return mIsSeeking;
	}

	public void start() {
		if (mPlayer == null || isPlaying()) {
			return;
		}

		// start, pause and seek run on short-lived threads, so their effect may land after this
		// method returns; each keeps the player it was asked for, which end() may release first.
		final MediaPlayer player = mPlayer;
		mStartThread = new Thread("videoPlayerStartThread") {
			@Override
			public void run() {
				try {
					player.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		};

		mStartThread.start();
	}

	public void startBtn() {
		start();

		// The button shows the pause icon even if start() returned early.
		mPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_video_pause_btn_bg));
	}

	public void pause() {
		// When nothing is playing, no thread is started, so a repeated pause is harmless.
		if (!isPlaying()) {
			return;
		}

		final MediaPlayer player = mPlayer;
		mPauseThread = new Thread("videoPlayerPauseThread") {
			@Override
			public void run() {
				try {
					player.pause();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		};

		mPauseThread.start();
	}

	private void pause(final int type) {
		// The pause itself lands later on its own thread; mIsPrepared is cleared at once so the UI
		// stops responding before the type is reported.
		pause();

		mIsPrepared = false;

		mHandler.sendMessage(mHandler.obtainMessage(8, type, 0));
	}

	public void pauseBtn()
	{
		pause();

		mPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_video_play_btn_bg));
	}

	public void speedBtn()
	{
		// 2번 연속 클릭하지 않도록
		if (SystemClock.elapsedRealtime() - mLastSpeedBtnTime <= 250)
			return;

		mLastSpeedBtnTime = SystemClock.elapsedRealtime();

		// A speed not in the list, such as a saved 2.0, leaves nIdx at 0, so the next speed is
		// 1.25. From 1.5 the index wraps to 0, giving 1.
		int nIdx = 0;
		for (int i=0;i<mArrVidSpeed.length;i++){
			if (mVidSpeed == mArrVidSpeed[i]){
				nIdx = i;
				break;
			}
		}

		nIdx++;
		if (nIdx >= mArrVidSpeed.length)
			nIdx = 0;

		mVidSpeed = mArrVidSpeed[nIdx];
		setVideoSpeed();

		// Saved so the next player starts at this speed.
		Preferences.setVidSpeed(getContext(), mVidSpeed);
	}

	private void seekTo(final int position) {
		if (mPlayer == null) {
			return;
		}

		// Clamped to the range 0 to mDuration: -5 becomes 0, and 120000 with a 90000 duration
		// becomes 90000.
		final int seekTime = (position < 0 ? 0 : (position > mDuration ? mDuration : position));

		final MediaPlayer player = mPlayer;
		mSeekThread = new Thread("videoPlayerSeekThread") {
			@Override
			public void run() {
				try {
					player.seekTo(seekTime);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		};

		mSeekThread.start();
	}

	private void seekComplete() {
		mIsSeeking = false;
	}

	private void stop() {
		if (!isPlaying()) {
			return;
		}

		// Runs on the caller's thread, unlike pause and start.
		mPlayer.stop();
		mIsPrepared = false;
	}

	private void release() {
		if (mPlayer == null) {
			return;
		}

		mVSSkipHandler.removeCallbacksAndMessages(null);
		mPlayer.release();
		mPlayer = null;
		// A player built on the next surface is not prepared until it says so.
		mIsPrepared = false;
	}

	private void end() {
		// A paused or idle player skips stop() and goes straight to release().
		if (isPlaying()) {
			stop();
		}

		// The polling thread is stopped before the player is released.
		stopPlayThread();
		release();
	}

	private void end(int type) {
		end();

		// The player is released before the type is reported, so the receiver sees playback
		// already over.
		mHandler.sendMessage(mHandler.obtainMessage(8, type, 0));
	}

	private void end(int msg, int type, int extra) {
		end();

		// Used for player errors. The error's what and extra arrive as arg1 and arg2, with msg as
		// the message code.
		mHandler.sendMessage(mHandler.obtainMessage(msg, type, extra));
	}

}
