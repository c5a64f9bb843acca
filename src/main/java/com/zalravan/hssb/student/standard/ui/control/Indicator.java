package com.zalravan.hssb.student.standard.ui.control;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.NewHomeActivity;
import com.zalravan.hssb.student.standard.ui.NewSettingActivity;
import com.zalravan.hssb.student.standard.util.Preferences;

/**
 * The title bar of the screens: the title, the Wi-Fi signal, and the home, setting and close
 * buttons. The setting button opens the settings unless it is given a listener of its own.
 */
public class Indicator extends LinearLayout {

	private TextView mTitle;
	private ImageView mSignal;
	private View mHome;
	private View mSetting;
	private View mClose;

	public Indicator(Context context) {
		this(context, null);
	}

	public Indicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaching to this view makes the layout's children its own, so the lookups below find
		// them; a missing id leaves that field null.
		LayoutInflater.from(context).inflate(R.layout.layout_indicator, this, true);
		mTitle = findViewById(R.id.titlebar_text);
		mSignal = findViewById(R.id.titlebar_signal);
		mHome = findViewById(R.id.titlebar_btn_home);
		mSetting = findViewById(R.id.setting_base);
		mClose = findViewById(R.id.titlebar_btn_close);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/** Shows the signal level 0 - 4 of the network in use. */
	public void setSensitiveIcon(boolean show, int level) {
		mSignal.setVisibility(show ? View.VISIBLE : View.GONE);
		// The level is clamped to 0 - 4 and scaled to the drawable's 0 - 10000 range: level 3
		// gives 7500, and -1 or 9 give 0 or 10000.
		mSignal.setImageLevel(Math.max(0, Math.min(4, level)) * 2500);
	}

	/** Hides the signal while no network is in use. */
	public void reflectChangeStatus() {
		// This only hides the signal; only setSensitiveIcon shows it again.
		if (Preferences.getNetworkType(getContext()) < 0) {
			mSignal.setVisibility(View.GONE);
		}
	}

	/** Without a listener of its own, the home button goes back to the home screen. */
	public void showHomeButton(boolean show, View.OnClickListener listener) {
		if (listener == null) {
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), NewHomeActivity.class);
					// An existing home screen is brought forward, with the screens above it
					// closed, and gets the intent instead of a new copy being made.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					getContext().startActivity(intent);
				}
			};
		}
		showButton(mHome, show, listener);
	}

	public void showSettingButton(boolean show, View.OnClickListener listener) {
		if (listener == null) {
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getContext().startActivity(new Intent(getContext(), NewSettingActivity.class));
				}
			};
		}
		showButton(mSetting, show, listener);
	}

	public void showCloseButton(boolean show, View.OnClickListener listener) {
		// There is no default action here: with a null listener the button does nothing when
		// pressed.
		showButton(mClose, show, listener);
	}

	private void showButton(View button, boolean show, View.OnClickListener listener) {
		button.setVisibility(show ? View.VISIBLE : View.GONE);
		button.setOnClickListener(listener);
	}
}
