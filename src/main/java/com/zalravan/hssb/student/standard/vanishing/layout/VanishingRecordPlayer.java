/*
 * Drives one listen, record and echo round on three button images and reports each finished step
 * through VanishingRecorderListener. setAudioPlay plays the question audio with a frame animation
 * stretched over its duration. stopAudioPlay then posts message 0/1001, which frees the player and
 * passes its duration to OnVorbisPlayComplete. setRecordPlayer posts 1/4000 to play a ding; when
 * the ding ends, recording starts with an automatic 1/4004 stop and a thread that posts 1/4007
 * every 200 ms to update the volume icon. recordEnd, reached from a tap or from 4004, stops
 * recording and reports onRecordComplete once the completion animation ends, and setEchoPlay plays
 * the recording back. The context must be a VanishingExamActivity, since the echo paths cast to
 * it.
 */
package com.zalravan.hssb.student.standard.vanishing.layout;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.custom.CustomMp3WavRecorder;
import com.zalravan.hssb.student.standard.custom.CustomVorbisPlayer;
import com.zalravan.hssb.student.standard.vanishing.VanishingExamActivity;

public class VanishingRecordPlayer extends LinearLayout implements View.OnClickListener {

    private Context mContext;

    private AnimationDrawable aniIng;
    private AnimationDrawable aniComplete;
    private LayoutInflater mInflater;

    private VanishingRecorderListener listener;
    private ImageView btnListen;
    private ImageView btnRecord;
    private ImageView btnEcho;

    private CustomVorbisPlayer mVorbisPlayer;
    private CustomMp3WavRecorder mWavRecorder;

    private MediaPlayer mRecordPlayer;

    /**
     * The ding player is created in recordNotiPlay and released by recordNotiEnd once it finishes;
     * a non-null value means a ding is pending.
     */
    private MediaPlayer mRecordNotiPlayer;
    /**
     * Automatic stop delay in ms from getMaxRecordTime; 0 or less means recording runs until
     * recordEnd is called.
     */
    private int mMaxRecTime = 0;
    /**
     * Volume polling thread. Both the handler and the thread's loop treat null as stopped.
     */
    private Thread mLeaningRecordThread = null;

    /**
     * Runs when the ding finishes. It starts recording first and then frees the ding player.
     */
    private MediaPlayer.OnCompletionListener mRecordNotiCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mContext == null) {
                return;
            }
            recordStart();
            recordNotiEnd();
        }
    };

    /**
     * Undoes the echo UI from setEchoPlay: restores normal echo volume through the activity, stops
     * and clears the speaker animation on the button's parent, and resets the icon before
     * notifying the listener.
     */
    private MediaPlayer.OnCompletionListener mRecordEchoCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            ((VanishingExamActivity)mContext).releaseEchoVolume();
            LinearLayout menuBarImage = (LinearLayout) btnEcho.getParent();
            ((AnimationDrawable) menuBarImage.getBackground()).stop();
            menuBarImage.setBackground(null);
            btnEcho.setImageDrawable(getResources().getDrawable(R.drawable.selector_echo_btn_bg));

            if (listener != null) {
                listener.onEchoComplete();
            }
        }
    };

    private MediaPlayer.OnPreparedListener mRecordEchoPrepare = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            ((VanishingExamActivity)mContext).setEchoVolume();
            mRecordPlayer.start();
        }
    };

    public VanishingRecordPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.vanishing_record_player, this, true);
        initLayout();
    }

    private void initLayout() {
        btnListen = (ImageView) findViewById(R.id.vanishing_cloze_listen_btn);

        btnRecord = (ImageView) findViewById(R.id.vanishing_cloze_record_btn);
        // Recording and echo stay disabled until their step comes; recordStart enables the record
        // button.
        btnRecord.setEnabled(false);
        btnRecord.setOnClickListener(this);

        btnEcho = (ImageView) findViewById(R.id.vanishing_cloze_next_btn);
        btnEcho.setEnabled(false);

        aniIng = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_list_record_ing);
        aniComplete = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_list_record_complete);
    }

    public void setOnVanishingRecorderListener(VanishingRecorderListener listener) {
        this.listener = listener;
    }

    public interface  VanishingRecorderListener {
        void OnVorbisPlayComplete(int duration);
        void onRecordComplete();
        void onEchoComplete();
    }

    /**
     * Runs on the thread that created the view. what 0 serves the question audio and what 1 the
     * recorder. arg1 picks the step: 1001 stops audio, 4000 plays the ding, 4004 ends recording
     * and 4007 refreshes the volume icon.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A stop that arrives after the player is already freed, by an earlier stop or
                    // by playerDestory, is ignored.
                    if (mVorbisPlayer == null) {
                        break;
                    }
                    if (msg.arg1 == 1001) {
                        LinearLayout menuBarImage = (LinearLayout) btnListen.getParent();
                        ((AnimationDrawable) menuBarImage.getBackground()).stop();
                        menuBarImage.setBackground(null);
                        btnListen.setImageDrawable(getResources().getDrawable(R.drawable.selector_headset_btn_bg));
                        btnListen.setEnabled(false);

                        // The duration is read before release, since the player is dropped right
                        // after.
                        int duration = mVorbisPlayer.getDuration();

                        mVorbisPlayer.stop();
                        mVorbisPlayer.release();
                        mVorbisPlayer = null;

                        if (listener != null) {
                            listener.OnVorbisPlayComplete(duration);
                        }
                    }
                    break;
                case 1:
                    if (mWavRecorder == null) {
                        break;
                    }
                    if (msg.arg1 == 4000) {
                        recordNotiPlay();
                    } else if (msg.arg1 == 4004) {
                        recordEnd();
                    } else if (msg.arg1 == 4007) {
                        // After stopLeaningRecordThread the field is null, so a 4007 posted during
                        // the thread's last sleep leaves the icon alone.
                        if (mLeaningRecordThread == null) {
                            return;
                        }
                        // Maps the shared RECORD_VOLUME to one of ten icons in steps of 10. For
                        // example, 35 falls in 31 to 40 and shows image 04, while 0 or below
                        // leaves the icon unchanged.
                        int level = ServiceCommon.RECORD_VOLUME;
                        Log.i("", "MSG_WHAT_RECORDER lastLevel = " + level);
                        if (level > 0 && level <= 10) {
                            btnRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_01));
                        } else if (level > 10 && level <= 20) {
                            btnRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_02));
                        } else if (level > 20 && level <= 30) {
                            btnRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_03));
                        } else if (level > 30 && level <= 40) {
                            btnRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_04));
                        } else if (level > 40 && level <= 50) {
                            btnRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_05));
                        } else if (level > 50 && level <= 60) {
                            btnRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_06));
                        } else if (level > 60 && level <= 70) {
                            btnRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_07));
                        } else if (level > 70 && level <= 80) {
                            btnRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_08));
                        } else if (level > 80 && level <= 90) {
                            btnRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_09));
                        } else if (level > 90) {
                            btnRecord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.seq_learning_record_volume_10));
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vanishing_cloze_record_btn:
                // The only click listener is on the record button, which recordStart enables, so a
                // tap ends recording early.
                recordEnd();
                break;
        }
    }

    public void setBtnListenEnable() {
        btnListen.setEnabled(true);
        btnRecord.setEnabled(false);
        btnEcho.setEnabled(false);
    }

    public void setBtnEchoEnable() {
        btnListen.setEnabled(false);
        btnRecord.setEnabled(false);
        btnEcho.setEnabled(true);
    }

    public void setBtnDisEnableAll() {
        btnListen.setEnabled(false);
        btnRecord.setEnabled(false);
        btnEcho.setEnabled(false);
    }

    public void setAudioPlay(String path) {
        setBtnListenEnable();

        btnListen.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_listen));
        // Drops a stop still queued from stopAudioPlay so that it cannot free the new player.
        mHandler.removeMessages(0);

        mVorbisPlayer = new CustomVorbisPlayer(mHandler, path);
        mVorbisPlayer.play();

        int duration = mVorbisPlayer.getDuration();

        LinearLayout menuBarImage = (LinearLayout) btnListen.getParent();
        AnimationDrawable animationDrawabletest = (AnimationDrawable) this.getResources().getDrawable(R.drawable.animation_list_listen_ing);

        AnimationDrawable animation = new AnimationDrawable();
        // Spreads the animation over the audio: each frame of the template list gets the duration
        // divided by the frame count. For example, 3000 over 10 frames gives 300 per frame, and
        // one-shot holds the last frame until the handler clears the background.
        int time = duration / animationDrawabletest.getNumberOfFrames();

        for (int i = 0; i < animationDrawabletest.getNumberOfFrames(); i++) {
            animation.addFrame(animationDrawabletest.getFrame(i), time);
        }
        animation.setOneShot(true); // Set this to true to avoid the repeat

        menuBarImage.setBackground(animation);
        animation = (AnimationDrawable) menuBarImage.getBackground();
        animation.start();
    }

    public void stopAudioPlay() {
        // The teardown runs through the handler after 100 ms. A new setAudioPlay before then
        // removes it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, 1001, 0), 100);
    }

    public void setRecordPlayer(String path, int playTime) {
        btnRecord.setEnabled(false);

        mWavRecorder = new CustomMp3WavRecorder(path, 16000);
        mMaxRecTime = getMaxRecordTime(20000, playTime);

        // Clears recorder messages left from an earlier take before queueing the ding 100 ms
        // later.
        mHandler.removeMessages(1);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4000, 0), 100);
    }

    public void stopRecordPlay() {
        // Ends recording 700 ms later through the same path as the timer. recordEnd then removes
        // any other queued recorder message.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4004, 0), 700);
    }

    /**
     * Returns twice playTime unless three times playTime fits in maxTime, in which case it returns
     * maxTime minus playTime. With maxTime 20000, playTime 5000 gives 15000 because 15000 fits,
     * 8000 gives 16000 because 24000 does not fit, and 0 gives 20000.
     */
    private int getMaxRecordTime(int maxTime, int playTime) {
        com.zalravan.hssb.student.standard.util.Log.i("", "getMaxRecordTime playDuration => " + playTime);
        int tempTime = playTime * 2;
        int halfMaxRecordTime = tempTime + playTime;
        int halfTime = maxTime - playTime;

        if (maxTime >= halfMaxRecordTime) {
            tempTime = halfTime;
        }

        com.zalravan.hssb.student.standard.util.Log.i("", "getMaxRecordTime customMaxRecordTime => " + halfMaxRecordTime + " maxRecordTime => " + tempTime);
        return tempTime;
    }

    private void recordNotiPlay() {
        // Only one ding plays at a time, so a call while one is pending does nothing. If
        // MediaPlayer.create returns null, the completion listener is never set and recording does
        // not start.
        if (mRecordNotiPlayer == null) {
            mRecordNotiPlayer = MediaPlayer.create(mContext, R.raw.ding);
            if (mRecordNotiPlayer != null) {
                mRecordNotiPlayer.setOnCompletionListener(mRecordNotiCompletion);
                mRecordNotiPlayer.start();
            }
        }
    }

    private void recordNotiEnd() {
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
     * Called only from the ding completion, after setRecordPlayer has created mWavRecorder.
     */
    private void recordStart() {
        btnRecord.setEnabled(true);

        LinearLayout menuBarImage = (LinearLayout) btnRecord.getParent();
        menuBarImage.setBackground(this.getResources().getDrawable(R.drawable.btn_learning_record_bg_n));

        mWavRecorder.start();
        // A 4004 after mMaxRecTime ms ends the take through recordEnd, unless a tap or
        // stopRecordPlay gets there first, since recordEnd's removeMessages cancels it.
        if (mMaxRecTime > 0) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4004, 0), mMaxRecTime);
        }

        runLeaningRecordThread();
    }

    private void runLeaningRecordThread() {
        mLeaningRecordThread = new Thread("recordVolumeThread") {
            public void run() {
                // SystemClock.sleep ignores interrupts, so the loop ends through the null check
                // after stopLeaningRecordThread clears the field, possibly after one more post.
                while (mLeaningRecordThread != null && !mLeaningRecordThread.isInterrupted()) {
                    SystemClock.sleep(200L);
                    mHandler.sendMessage(mHandler.obtainMessage(1, 4007, 0));
                }
            }
        };
        mLeaningRecordThread.start();
    }

    private void stopLeaningRecordThread() {
        if (mLeaningRecordThread != null) {
            mLeaningRecordThread.interrupt();
            mLeaningRecordThread = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the polling thread so that it does not keep posting to the handler once the view
        // leaves the window.
        stopLeaningRecordThread();
    }

    private void recordEnd() {
        // Cancels the pending automatic stop and any queued volume update so that neither runs
        // after this take.
        mHandler.removeMessages(1);
        btnRecord.setEnabled(false);        // 버튼 비활성화

        mWavRecorder.stop();        // 녹음 중지
        stopLeaningRecordThread();              // 스레드 종료

        LinearLayout menuBarImage = (LinearLayout) btnRecord.getParent();

        menuBarImage.setBackground(aniComplete);
        btnRecord.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_record));
        aniComplete.setOneShot(true);
        aniComplete.start();

        // aniComplete is shared with checkAniEnd, which waits on this same instance.
        checkAniEnd();
    }

    public void checkAniEnd() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Polls every 100 ms off the UI thread until the one-shot animation stops or shows
                // its last frame.
                while (aniComplete.isRunning() && aniComplete.getCurrent() != aniComplete.getFrame(aniComplete.getNumberOfFrames() - 1)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                aniComplete.stop();

                btnRecord.setImageDrawable(getResources().getDrawable(R.drawable.selector_record_btn_bg));
                btnRecord.setEnabled(false);
                LinearLayout menuBarImage = (LinearLayout) btnRecord.getParent();
                menuBarImage.setBackground(null);

                if (listener != null) {
                    listener.onRecordComplete();
                }
            }
        }.execute();
    }

    /**
     * Returns the recording's length from MediaPlayer.getDuration in ms, or 0 when loading fails.
     * The prepared listener raises the echo volume and starts playback.
     */
    public int setEchoPlay(String path) {
        btnEcho.setImageDrawable(getResources().getDrawable(R.drawable.btn_learning_repeat));

        int duration = 0;
        try {
            // Frees the player of an earlier echo before making a new one.
            if (mRecordPlayer != null) {
                mRecordPlayer.release();
            }
            mRecordPlayer = new MediaPlayer();
            mRecordPlayer.reset();
            mRecordPlayer.setDataSource(path);
            mRecordPlayer.setOnCompletionListener(mRecordEchoCompletion);
            mRecordPlayer.setOnPreparedListener(mRecordEchoPrepare);
            mRecordPlayer.prepare();
            duration = mRecordPlayer.getDuration();
            com.zalravan.hssb.student.standard.util.Log.i("", "recordPlay echoDuration => " + duration);

        } catch (Exception e) {
            // On failure the echo volume and icon are reset and onEchoComplete is sent at once, as
            // at normal completion.
            e.printStackTrace();
            ((VanishingExamActivity)mContext).releaseEchoVolume();
            btnEcho.setImageDrawable(getResources().getDrawable(R.drawable.selector_echo_btn_bg));
            if (listener != null) {
                listener.onEchoComplete();
            }
        }
        int animDuration = mRecordPlayer.getDuration();

        LinearLayout menuBarImage = (LinearLayout) btnEcho.getParent();

        AnimationDrawable animationDrawabletest = (AnimationDrawable) this.getResources().getDrawable(R.drawable.animation_list_speaker_ing);

        AnimationDrawable animation = new AnimationDrawable();
        // Uses the same even frame split as setAudioPlay, with the speaker template list.
        int time = animDuration / animationDrawabletest.getNumberOfFrames();

        for (int i = 0; i < animationDrawabletest.getNumberOfFrames(); i++) {
            animation.addFrame(animationDrawabletest.getFrame(i), time);
        }
        animation.setOneShot(true); // Set this to true to avoid the repeat

        menuBarImage.setBackground(animation);
        animation = (AnimationDrawable) menuBarImage.getBackground();
        animation.start();

        return duration;
    }

    public void playerDestory() {
        // Frees the question audio player, so a later 0/1001 message hits the handler's null
        // check.
        if (mVorbisPlayer != null) {
            mVorbisPlayer.stop();
            mVorbisPlayer.release();
            mVorbisPlayer = null;
        }
    }
}
