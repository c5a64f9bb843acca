package com.zalravan.hssb.student.standard.ui.control;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * A copy of a frame animation that tells a listener when its last frame has shown.
 */
public class AnimationDrawableWithCallback extends AnimationDrawable {

	public interface IAnimationFinishListener {
		void onAnimationFinished();
	}

	private IAnimationFinishListener mListener = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The frames are the source's own drawables with the same durations; later changes to the
	 * source aren't followed.
	 */
	public AnimationDrawableWithCallback(AnimationDrawable source) {
		for (int i = 0; i < source.getNumberOfFrames(); i++) {
			addFrame(source.getFrame(i), source.getDuration(i));
		}
		setOneShot(source.isOneShot());
	}

	public void setAnimationFinishListener(IAnimationFinishListener listener) {
		mListener = listener;
	}

	private int getFramesDuration() {
		int total = 0;
		for (int i = 0; i < getNumberOfFrames(); i++) {
			total += getDuration(i);
		}
		return total;
	}

	@Override
	public void start() {
		super.start();
		// A restart drops the callback left from the run before, so each run reports once.
		mHandler.removeCallbacksAndMessages(null);
		// One-shot animations end after their frames; a looping one never does.
		if (isOneShot()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onAnimationFinished();
					}
				}
			}, getFramesDuration());
		}
	}

	@Override
	public void stop() {
		// A stopped animation never reports that it finished.
		mHandler.removeCallbacksAndMessages(null);
		super.stop();
	}
}
