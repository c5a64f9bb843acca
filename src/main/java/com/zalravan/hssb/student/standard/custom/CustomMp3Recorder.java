package com.zalravan.hssb.student.standard.custom;

import android.os.Handler;

/** TEMPORARY placeholder until the media branch lands. */
public class CustomMp3Recorder {
	public CustomMp3Recorder(Handler h, int r) { }
	public boolean isRecording() { return false; }
	public void setFilePath(String p) { }
	public void start() { }
	public void stop() { }
}
