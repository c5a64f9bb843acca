package com.zalravan.hssb.student.standard.custom;

import android.os.Handler;

/** TEMPORARY placeholder until the media branch lands. */
public class CustomMp3WavRecorder {
	public CustomMp3WavRecorder(String p, int r) { }
	public void setHandler(Handler h) { }
	public void start() { }
	public void stop() { }
}
