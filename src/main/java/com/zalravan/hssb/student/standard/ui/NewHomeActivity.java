/*
 * Home screen with two menu entries. Each entry opens its own activity: book selection for
 * studying, or audio review. The title bar shows the main title and a settings menu.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.settingreview.ReviewAudioStudyActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;

public class NewHomeActivity extends BaseActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		setTitlebarText(getString(R.string.title_activity_main));
		showTitlebarSettingMenu();
		
		findViewById(R.id.home_menu_studying).setOnClickListener(this);
		findViewById(R.id.home_menu_reviewing).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each entry starts a new activity on top of this one without finishing the home screen,
		// so back returns here.
		switch (v.getId()) {
			case R.id.home_menu_studying:
				startActivity(new Intent(this, StudyBookSelectActivity.class));
				break;
			case R.id.home_menu_reviewing:
				startActivity(new Intent(this, ReviewAudioStudyActivity.class));
				break;
		}
	}
}
