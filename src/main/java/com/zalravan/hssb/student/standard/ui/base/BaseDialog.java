/*
 * Base dialog that keeps its window full screen with the navigation bar hidden, turns the media
 * next and previous keys into music volume steps, and reports a back-key cancel to an optional
 * listener along with a caller-assigned id. The immersive flags are set when the dialog is
 * created, set again whenever the system bars change visibility, and set again whenever the window
 * regains focus, so the bars do not stay visible. Layouts set through setContentView are passed to
 * CommonUtil right after inflation.
 */
package com.zalravan.hssb.student.standard.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalravan.hssb.student.standard.util.CommonUtil;

public class BaseDialog extends Dialog {

	/**
	 * Result codes sent to the listener as dialogResult; within this class only DIALOG_CANCEL is
	 * sent.
	 */
	public static final int DIALOG_CONFIRM = 1;
	public static final int DIALOG_CANCEL = 2;
	
	public interface OnDialogDismissListener{
		public void onDialogDismiss(int dialogResult, int id);
	}
	
	protected Context mContext = null;
	/**
	 * Caller-chosen id, 0 until setId is called, handed back in each dismiss callback so one
	 * listener can tell several dialogs apart.
	 */
	private int mDialogId = 0;
	protected OnDialogDismissListener mDismissListener = null;
	
	public BaseDialog(Context context, int theme) {
		super(context, theme);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public void setId(int id) {
		mDialogId = id;
	}
	
	public int getId() {
		return mDialogId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting the flags again from the listener hides the navigation bar each time the system
		// shows it, for example after a swipe from the screen edge.
		final View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
		    @Override
		    public void onSystemUiVisibilityChange(int visibility) {
		        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		    }
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs after super.setContentView so the inflated views are already in the decor view tree
		// when the helpers walk it.
		CommonUtil.setGlobalFont(getContext(), getWindow().getDecorView());
		CommonUtil.setSizeLayout(getContext(), getWindow().getDecorView());
	}
	
	public void setOnDialogDismissListener(OnDialogDismissListener dismiss) {
		mDismissListener = dismiss;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both media keys adjust STREAM_MUSIC by one step with the system volume panel shown, and
		// the event is consumed by returning true; every other key goes to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				final AudioManager audioUpManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				audioUpManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				final AudioManager audioDownManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				audioDownManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The listener is told before the default handling, which may close the dialog;
				// the return value still comes from the superclass.
				if (mDismissListener != null) {
					mDismissListener.onDialogDismiss(DIALOG_CANCEL, getId());
				}
				return super.onKeyUp(keyCode, event);
			// Up events for these keys are consumed with no action and skip the default handling;
			// the media ones match the volume change already made on key down.
			case KeyEvent.KEYCODE_MENU:
				break;
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				break;
			default:
				return super.onKeyUp(keyCode, event);
		}

		return true;
	}
	
}
