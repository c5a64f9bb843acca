/*
 * A compound view that drives an Ogg Vorbis player for one sound path and keeps a seek bar, play
 * and seek buttons and time labels in step with it. Each setPlayer, setAutoPlayer or setReplay
 * call releases any current player, builds a new one and posts a delayed start message to the
 * shared mHandler. The player posts progress and completion events back through mHandler, which
 * updates the UI and applies the repeat mode. Playing time is measured in segments from resume to
 * pause and summed by getPlayTime. Every method runs on the UI thread through that handler.
 */
package com.zalravan.hssb.student.standard.settingreview.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.custom.CustomVorbisPlayer;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Public methods other than setPlayer, setAutoPlayer, setReplay, onDestroy, isPlaying and the
 * play-button entry points touch mVorbisPlayer directly, so they expect a player to exist.
 */
public class CustomReviewCdnPlayer extends LinearLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private Context mContext;
    private CustomVorbisPlayer mVorbisPlayer = null;
    private SeekBar mProgress = null;
    private ImageView btnSeekBack, btnSeekForword, btnPlay, mRepeat;
    private TextView curPlayTime, totalPlayTime;
    /**
     * Last reported playback position in milliseconds, also used as the seek bar progress.
     */
    private int mCurPosition = 0;

    /**
     * Repeat mode used on completion: 0 stops and notifies alramHandler, 1 replays the same path,
     * 2 stops without notifying. The repeat button cycles it 0 → 1 → 2 → 0.
     */
    private int mRepeatIndex = 0;
    private RadioGroup rgReplayGroup;
    /**
     * Each entry is one resume-to-pause segment in milliseconds, summed by getPlayTime and emptied
     * by clearTime.
     */
    private ArrayList<Long> timeList = new ArrayList<Long>();
    private String mPath;
    private long startTime = 0;
    private long endTime = 0;

    /**
     * True after a completion that did not replay; the play button then starts a fresh player
     * through setReplay instead of resuming.
     */
    private boolean playEnd = false;

    public CustomReviewCdnPlayer(Context context) {
        super(context);
        mContext = context;
        initLayout();
    }

    public CustomReviewCdnPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initLayout();
    }

    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.review_audio_study, this, true);

        mProgress = (SeekBar)findViewById(R.id.audio_study_progressbar);
        // Controls stay disabled until startStudy or playerResume finds the player ready.
        mProgress.setEnabled(false);
        mProgress.setThumb(mContext.getResources().getDrawable(R.drawable.btn_setting_controller_d));

        btnSeekBack = (ImageView)findViewById(R.id.audio_study_seek_back_btn);
        btnSeekForword = (ImageView)findViewById(R.id.audio_study_seek_fwd_btn);
        btnSeekBack.setEnabled(false);
        btnSeekForword.setEnabled(false);
        // Tags 0 and 1 match the seekDirection values passed to the player for back and forward.
        btnSeekBack.setTag(0);
        btnSeekForword.setTag(1);

        btnPlay = (ImageView)findViewById(R.id.audio_study_play_btn);
        btnPlay.setOnClickListener(this);
        btnPlay.setEnabled(false);

        rgReplayGroup = (RadioGroup)findViewById(R.id.rg_replay_group);
        rgReplayGroup.setOnCheckedChangeListener(this);

        curPlayTime = (TextView)findViewById(R.id.review_cur_play_time);
        totalPlayTime = (TextView)findViewById(R.id.review_total_play_time);

        mRepeat = (ImageView) findViewById(R.id.repeat_controller);
        mRepeat.setEnabled(false);
        mRepeat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mRepeatIndex == 0) {
                    mRepeatIndex++;
                    mRepeat.setImageDrawable(getResources().getDrawable(R.drawable.rb_replay_one));
                } else if(mRepeatIndex == 1) {
                    mRepeatIndex++;
                    mRepeat.setImageDrawable(getResources().getDrawable(R.drawable.rb_replay_cancel));
                } else if(mRepeatIndex == 2) {
                    mRepeatIndex = 0;
                    mRepeat.setImageDrawable(getResources().getDrawable(R.drawable.rb_replay_all));
                }
            }
        });
    }

    /**
     * Outside handler told about completion in repeat mode 0; the message it receives has what 0
     * and arg1 1001.
     */
    private Handler alramHandler = null;
    /**
     * Timing segments are cleared first, so getPlayTime counts only playback of this sound.
     */
    public void setPlayer(String sound, Handler handler) {
        clearTime();
        alramHandler = handler;

        playEnd = false;
        mPath = sound;
        // stop the player when a new player is created
        // to avoid multiple player handle
        if (mVorbisPlayer != null)
            playerComplete();

        // The player gets mHandler so its progress and completion events come back to this view.
        mVorbisPlayer = new CustomVorbisPlayer(mHandler, sound, true);

        mCurPosition = 0;
        mProgress.setProgress(0);
        // The duration can still be negative here; startStudy checks it again and rebuilds the
        // player if so.
        mProgress.setMax(mVorbisPlayer.getDuration());
        mProgress.setSecondaryProgress(0);

        // set seek button's onTouchListener to the same listener of this vorbis player
        btnSeekBack.setOnTouchListener(mVorbisPlayer.seekTouchListener);
        btnSeekForword.setOnTouchListener(mVorbisPlayer.seekTouchListener);

        playEnd = false;

        // do not call startStudy() directly
        // the AudioTrack instance of VorbisPlayer might not be initialized yet; wait some milliseconds and try to start player
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_PRIVATE, MESSAGE_START_PLAYER, 0), 500);
    }

    /**
     * Same setup as setPlayer, but it also shows the replay radio group and starts through
     * MESSAGE_RESTART_PLAYER.
     */
    public void setAutoPlayer(String sound, Handler handler) {
        clearTime();
        alramHandler = handler;

        playEnd = false;
        mPath = sound;
        // stop the player when a new player is created
        // to avoid multiple player handle
        if (mVorbisPlayer != null)
            playerComplete();

        mVorbisPlayer = new CustomVorbisPlayer(mHandler, sound, true);

        mCurPosition = 0;
        mProgress.setProgress(0);
        mProgress.setMax(mVorbisPlayer.getDuration());
        mProgress.setSecondaryProgress(0);

        // set seek button's onTouchListener to the same listener of this vorbis player
        btnSeekBack.setOnTouchListener(mVorbisPlayer.seekTouchListener);
        btnSeekForword.setOnTouchListener(mVorbisPlayer.seekTouchListener);

        rgReplayGroup.setVisibility(VISIBLE);

        playEnd = false;

        // do not call startReStudy() directly
        // the AudioTrack instance of VorbisPlayer might not be initialized yet; wait some milliseconds and try to start player
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_PRIVATE, MESSAGE_RESTART_PLAYER, 0), 500);
    }

    /**
     * Rebuilds the player for the stored mPath and keeps alramHandler. It also leaves the
     * secondary progress from the earlier play in place.
     */
    public void setReplay() {
        clearTime();

        if (mVorbisPlayer != null)
            playerComplete();

        mVorbisPlayer = new CustomVorbisPlayer(mHandler, mPath, true);

        mCurPosition = 0;
        mProgress.setProgress(0);
        mProgress.setMax(mVorbisPlayer.getDuration());

        // set seek button's onTouchListener to the same listener of this vorbis player
        btnSeekBack.setOnTouchListener(mVorbisPlayer.seekTouchListener);
        btnSeekForword.setOnTouchListener(mVorbisPlayer.seekTouchListener);

        playEnd = false;

        // The delay gives the new player time to set up, as in setPlayer.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_PRIVATE, MESSAGE_RESTART_PLAYER, 0), 500);
    }

    /**
     * After this the player is null, so any start message still queued is dropped by the early
     * return in handleMessage.
     */
    public void onDestroy() {
        if (null != mVorbisPlayer) {
            mVorbisPlayer.stop();
            mVorbisPlayer.release();
            mVorbisPlayer = null;
        }
    }

    /**
     * Carried in arg1 of a MESSAGE_PRIVATE message, so they cannot clash with player events, which
     * use what 0.
     */
    private static final int MESSAGE_START_PLAYER = 2000;
    private static final int MESSAGE_RESTART_PLAYER = 2003;
    private static final int MESSAGE_PRIVATE = 3;
    @SuppressWarnings("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Guards against messages that arrive after playerComplete or onDestroy released the
            // player.
            if (null == mVorbisPlayer) return;

            switch (msg.what) {
                // player event: arg1 1000 = progress, 1001 = complete
                case 0:
                    switch (msg.arg1) {
                        case 1000:
                            playerProgressUpdate(msg.arg2);
                            break;

                        case 1001:
                            // Releases the player first, so mVorbisPlayer is null in every repeat
                            // branch below unless setReplay builds a new one.
                            playerComplete();

                            if(mRepeatIndex == 0) {
                                playEnd = true;
                                // Handler.sendMessage retargets the message, so alramHandler
                                // receives it, not mHandler.
                                if(alramHandler != null) alramHandler.sendMessage(mHandler.obtainMessage(0, 1001, 0));
                            } else if(mRepeatIndex == 1) {
                                setReplay();
                            } else if(mRepeatIndex == 2) {
                                playEnd = true;
                            }

                            break;

                        default:
                            break;
                    }
                    break;

                case MESSAGE_PRIVATE:
                    switch (msg.arg1) {
                        case MESSAGE_START_PLAYER:
                            startStudy();
                            break;
                        case MESSAGE_RESTART_PLAYER:
                            startReStudy();
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Positions past the duration are logged and ignored. The secondary progress keeps the
     * furthest point reached: after 5000 then 2000, it stays at 5000.
     */
    private void playerProgressUpdate(int curPosition) {
        mCurPosition = curPosition;
        if (mCurPosition > mVorbisPlayer.getDuration()) {
            Log.e("","mVorbisPlayer mCurPosition ee => " + CommonUtil.convMsecToMinSecMsec(mCurPosition));
            return;
        }

        // The max is set again on each update because the duration reported by the player may
        // change after it starts.
        mProgress.setMax(mVorbisPlayer.getDuration());
        mProgress.setProgress(mCurPosition);

        curPlayTime.setText(CommonUtil.convMsecToMinSec(mCurPosition));
        if (mProgress.getSecondaryProgress() < mCurPosition)
            mProgress.setSecondaryProgress(mCurPosition);
    }

    /**
     * Runs from the delayed start message. If the player's state is still 0, it tries again every
     * 100 ms. A negative duration rebuilds everything through setPlayer.
     */
    private void startStudy() {
        if (0 == mVorbisPlayer.getState()) {
            Log.e("", "startStudy Retry cuz AudioTrack Uninitialized !!");

            // retry
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_PRIVATE, MESSAGE_START_PLAYER, 0), 100);
            return;
        }

        if(mVorbisPlayer.getDuration() < 0) {
            setPlayer(mPath, alramHandler);
            return;
        }

        btnPlay.setEnabled(true);
        btnSeekBack.setEnabled(true);
        btnSeekForword.setEnabled(true);

        // Resets position, bar and labels to the start before playback begins.
        mProgress.setProgress(0);
        mCurPosition = 0;
        mProgress.setProgress(0);
        mProgress.setMax(mVorbisPlayer.getDuration());
        curPlayTime.setText(CommonUtil.convMsecToMinSec(mCurPosition));
        totalPlayTime.setText(CommonUtil.convMsecToMinSec(mVorbisPlayer.getDuration()));
        playerResume();
    }

    /**
     * Same checks and reset as startStudy, but it does not enable the buttons itself; playerResume
     * enables them next.
     */
    private void startReStudy() {
        if (0 == mVorbisPlayer.getState()) {
            Log.e("", "startStudy Retry cuz AudioTrack Uninitialized !!");

            // retry
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_PRIVATE, MESSAGE_START_PLAYER, 0), 100);
            return;
        }

        if(mVorbisPlayer.getDuration() < 0) {
            setPlayer(mPath, alramHandler);
            return;
        }

        mProgress.setProgress(0);
        mCurPosition = 0;
        mProgress.setProgress(0);
        mProgress.setMax(mVorbisPlayer.getDuration());
        curPlayTime.setText(CommonUtil.convMsecToMinSec(mCurPosition));
        totalPlayTime.setText(CommonUtil.convMsecToMinSec(mVorbisPlayer.getDuration()));
        playerResume();
    }

    /**
     * Closes the open timing segment. A resume at 10000 ms and a pause at 25000 ms add 15000 to
     * timeList.
     */
    public void playerPause() {
        mVorbisPlayer.pause();
        playerPauseAndStop();

        Calendar cal = Calendar.getInstance();
        // startTime is 0 when no segment is open, so pausing twice in a row does not add a second
        // entry.
        if(startTime != 0) {
            endTime = cal.getTimeInMillis();
            timeList.add(endTime - startTime);
            startTime = 0;
        }
    }

    public boolean isPlaying() {
        if(mVorbisPlayer != null) return mVorbisPlayer.isPlaying();
        return false;
    }

    /**
     * Opens a new timing segment; playerPause closes it.
     */
    public void playerResume() {
        mRepeat.setEnabled(true);
        btnPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_pause_btn_bg));
        mProgress.setThumb(mContext.getResources().getDrawable(R.drawable.btn_setting_controller_n));
        btnPlay.setEnabled(true);
        btnSeekBack.setEnabled(true);
        btnSeekForword.setEnabled(true);
        mVorbisPlayer.play();
        Calendar cal = Calendar.getInstance();
        startTime = cal.getTimeInMillis();
    }

    /**
     * Stops and releases the player. Resetting startTime discards the open segment, so time played
     * up to completion is not added to timeList.
     */
    private void playerComplete() {
        mVorbisPlayer.stop();
        playerPauseAndStop();
        mVorbisPlayer.release();
        mVorbisPlayer = null;

        mCurPosition = 0;
        startTime = 0;
    }

    private void playerPauseAndStop() {
        // Drops any queued player events with what 0, so stale progress or completion events from
        // this player are not handled after it stops.
        mHandler.removeMessages(0);

        btnPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_play_btn_bg));

        btnSeekBack.setEnabled(false);
        btnSeekForword.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // With a player present, the play button restarts after an end, pauses while playing, or
        // resumes. With no player it only acts after an end.
        switch(v.getId()) {
            case R.id.audio_study_play_btn:
                if(null != mVorbisPlayer) {
                    if(playEnd) {
                        playEnd = false;
                        setReplay();
                    } else if(mVorbisPlayer.isPlaying()) {
                        playerPause();
                    } else {
                        playerResume();
                    }
                } else {
                    if(playEnd) {
                        playEnd = false;
                        setReplay();
                    }
                }
                break;
        }
    }

    public int getDuration() {
        return mVorbisPlayer.getDuration();
    }

    public void clearTime() {
        timeList.clear();
    }

    /**
     * Returns the sum of all recorded segments in milliseconds. A segment still open is not
     * included until playerPause closes it.
     */
    public long getPlayTime() {
        int time = 0;

        for(Long timeTemp : timeList) {
            time += timeTemp.longValue();
        }

        return time;
    }

    /**
     * Key-driven version of the play-button logic in onClick; setReplay clears playEnd itself.
     */
    public void preesPlayBtn() {
        if(null != mVorbisPlayer) {
            if(playEnd) {
                setReplay();
            } else if(mVorbisPlayer.isPlaying()) {
                playerPause();
            } else {
                playerResume();
            }
        } else {
            if(playEnd) {
                setReplay();
            }
        }
    }

    // key codes: 89 = seek back, 90 = seek forward
    public void downSeekBtn(int pressedkey) {
        // Ignored while no player exists or the player reports a seek already in progress.
        if (mVorbisPlayer == null || mVorbisPlayer.singleProcessChecker() || mVorbisPlayer.isSeeking())
            return;

        boolean allowSeek = false;
        int seekDirection = 0;
        // A key only counts if its button is enabled, so seeking is blocked until playback has
        // been started.
        if (btnSeekBack.isEnabled() && (89 == pressedkey)) {
            allowSeek = true;
            seekDirection = 0;
            btnSeekBack.setPressed(true);
            btnSeekBack.playSoundEffect(0);
        } else if (btnSeekForword.isEnabled() && (90 == pressedkey)) {
            allowSeek = true;
            seekDirection = 1;
            btnSeekForword.setPressed(true);
            btnSeekForword.playSoundEffect(0);
        }

        // On key down the seek is prepared; upSeekBtn carries it out when the key is released.
        if (allowSeek)
            mVorbisPlayer.playerSeekPrecede(seekDirection);
    }

    /**
     * Carries out the seek prepared by downSeekBtn for the same key if that button is still
     * enabled, and releases the pressed look.
     */
    public void upSeekBtn(int pressedkey) {
        boolean allowSeek = false;
        int seekDirection = 0;
        if (89 == pressedkey) {
            allowSeek = btnSeekBack.isEnabled();
            seekDirection = 0;
            btnSeekBack.setPressed(false);
        } else if (90 == pressedkey) {
            allowSeek = btnSeekForword.isEnabled();
            seekDirection = 1;
            btnSeekForword.setPressed(false);
        }

        if (allowSeek)
            mVorbisPlayer.playerSeekExcute(seekDirection);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_replay_all:
                Toast.makeText(mContext,"전체 반복 재생",Toast.LENGTH_SHORT).show();
                break;
            case R.id.rb_replay_one:
                Toast.makeText(mContext,"하나 반복 재생",Toast.LENGTH_SHORT).show();
                break;
            case R.id.rb_replay_cancel:
                Toast.makeText(mContext,"반복 재생 중지",Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
