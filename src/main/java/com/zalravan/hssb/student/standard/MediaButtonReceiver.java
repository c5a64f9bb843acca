/*
 * Turns media-button broadcasts into volume steps on the music stream, with the system volume
 * panel shown: on key release, next raises the volume, previous lowers it, and any other key is
 * left alone.
 */
package com.zalravan.hssb.student.standard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Receives the media buttons registered by BaseActivity: next and previous raise and lower the
 * volume, as they do in the app's screens.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			return;

		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only the release counts, so one press moves the volume one step; a broadcast without a
		// key event is ignored.
		if (event == null || event.getAction() != KeyEvent.ACTION_UP)
			return;

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;
			default:
				return;
		}
		// A handled key stops an ordered broadcast here; unhandled keys returned above and pass
		// on.
		if (isOrderedBroadcast())
			abortBroadcast();
	}
}
