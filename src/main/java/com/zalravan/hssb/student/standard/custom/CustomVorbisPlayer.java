package com.zalravan.hssb.student.standard.custom;

import android.os.Handler;
import android.view.View;

/** TEMPORARY placeholder until the media branch lands. */
public class CustomVorbisPlayer {
	public interface OnVorbisSeekCompleteListener { void OnSeekCompleteEvent(int a, int b); }
	public View.OnTouchListener seekTouchListener = null;
	public CustomVorbisPlayer(Handler h, String p) { }
	public CustomVorbisPlayer(Handler h, String p, boolean b) { }
	public int getCurrentPosition() { return 0; }
	public int getDuration() { return 0; }
	public int getState() { return 0; }
	public boolean isPlaying() { return false; }
	public boolean isSeeking() { return false; }
	public void pause() { }
	public void play() { }
	public void playerSeekExcute(int i) { }
	public void playerSeekPrecede(int i) { }
	public void release() { }
	public void seekTo(double d) { }
	public void seekTo(double d, boolean b) { }
	public void setOnVorbisSeekCompleteListener(OnVorbisSeekCompleteListener l) { }
	public boolean singleProcessChecker() { return false; }
	public void stop() { }
}
