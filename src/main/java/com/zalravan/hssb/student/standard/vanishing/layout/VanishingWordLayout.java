/*
 * Builds one word of the sentence: a text view with an underline image, both inflated from
 * vanishing_item. The constructor picks the text size from the line estimate, length class and
 * newline flag that VanishingView computes. It uses a smaller set of sizes on the VT10 or YS25
 * device, or when ServiceCommon.IS_SOFTKEY is set. Setters recolor or hide the word and line, and
 * startAnimation runs a fade-out that leaves the word hidden.
 */
package com.zalravan.hssb.student.standard.vanishing.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.util.CommonUtil;

public class VanishingWordLayout extends LinearLayout implements Animation.AnimationListener{

	private TextView mWord;
	private ImageView mLine;
	private Animation fadeOutAnimation;

	public VanishingWordLayout(Context context, String pattern, int line, int size, boolean isNewLine) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.vanishing_item, this, true);
		mWord = (TextView) findViewById(R.id.vanishing_txt);
		// Gray by default; VanishingView sets #333333 right after construction.
		mWord.setTextColor(Color.parseColor("#888888"));
		// Text size changes here only for an estimate above two lines. From four lines with a line
		// break, the smallest size is used whatever the length class; otherwise a larger length
		// class gets a smaller size, so size 1 picks dimen_25 on other devices.
		if(line > 2) {
			if(CommonUtil.isVT10Device() || CommonUtil.isYS25Device() || ServiceCommon.IS_SOFTKEY) {
				if(line > 3) {
					if(isNewLine) {
						mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_19));
					} else {
						if(size == 0) {
							mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_25));
						}else if(size == 1) {
							mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_24));
						}else {
							mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_21));
						}
					}
				} else {
					if(size == 0) {
						mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_25));
					}else if(size == 1) {
						mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_24));
					}else {
						mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_21));
					}
				}
			} else {				
				if(line > 3) {
					if(isNewLine) {
						mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_21));
					} else {
						if(size == 0) {
							mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_28));
						}else if(size == 1) {
							mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_25));
						}else {
							mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_22));
						}
					}
				} else {
					if(size == 0) {
						mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_28));
					}else if(size == 1) {
						mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_25));
					}else {
						mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_22));
					}
				}
			}		
		} else {
			// For two lines or fewer, only the listed devices or soft-key mode get dimen_32;
			// elsewhere the size from the layout file stays.
			if(CommonUtil.isVT10Device() || CommonUtil.isYS25Device() || ServiceCommon.IS_SOFTKEY) {
				mWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_32));
			}
		}
		
		mLine = (ImageView) findViewById(R.id.vanishing_line);
		mLine.setBackgroundColor(Color.parseColor("#888888"));
		mWord.setText(pattern);
		// Each word loads its own Animation, so the listener set here belongs to this word only.
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		fadeOutAnimation.setAnimationListener(this);
		// Called last, after the text and its size are set, over the whole inflated tree.
		CommonUtil.setGlobalFont(context, view);
	}

	public void setWord(String word) {
		mWord.setText(word);
	}
	
	public String getWord() {
		return mWord.getText().toString();
	}
	
	public void setLineColor(int color) {
		mLine.setBackgroundColor(color);
	}
	
	public void setTextColor(int color) {
		mWord.setTextColor(color);
	}
	
	/**
	 * Counts the characters of the shown text.
	 */
	public int getLength() {
		return mWord.getText().length();
	}
	
	/**
	 * Takes a View visibility constant such as View.VISIBLE; setWordVisual works the same way for
	 * the text.
	 */
	public void setLineVisual(int visual) {
		mLine.setVisibility(visual);
	}
	
	public void setWordVisual(int visual) {
		mWord.setVisibility(visual);
	}
	
	public void startAnimation() {
		mWord.startAnimation(fadeOutAnimation);
	}


	@Override
	public void onAnimationStart(Animation animation) {
		// Hiding the word at the start does not cut the fade short, since a ViewGroup still draws
		// a child with a running animation. When the fade ends, the word stays invisible.
		mWord.setVisibility(View.INVISIBLE);	
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
