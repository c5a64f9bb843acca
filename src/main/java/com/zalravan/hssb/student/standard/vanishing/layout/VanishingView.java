/*
 * Lays out a sentence token by token as centered horizontal rows of word views. It can then fade
 * out chosen words by index, or show them again in a set color. setVanishingWord first estimates a
 * line count and a length class; these pick each word's text size and how many characters a row
 * may hold, and addTextLinear then appends each token to the last row or opens a new one. The view
 * passes audio, record and echo calls to the embedded VanishingRecordPlayer. It forwards the
 * player's completion callbacks, and the finish of a seven-second timer, to the hosting
 * VanishingExamActivity, so the context must be that activity.
 */
package com.zalravan.hssb.student.standard.vanishing.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.vanishing.VanishingExamActivity;
import com.zalravan.hssb.student.standard.vanishing.data.VanishingWord;

import java.util.ArrayList;

public class VanishingView extends LinearLayout implements VanishingRecordPlayer.VanishingRecorderListener{
	private Context mContext;
	private LayoutInflater mInflater;
	
	private TextView txtStepInfo;
	private TextView txtQuestionCnt;
	private LinearLayout textLinearLayout;

	private VanishingRecordPlayer recordPlayer;
	private TextView vanishingToolTip;
	
	/**
	 * Counts down 7000 ms with 1000 ms ticks that do nothing; only onFinish matters, and it casts
	 * mContext to VanishingExamActivity.
	 */
	private CountDownTimer mCountTimer = new CountDownTimer(7000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			((VanishingExamActivity)mContext).endFiveTimeCounter();
		}
	};
	
	public VanishingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mInflater.inflate(R.layout.vanishing_cloze, this, true);
		
		initLayout();
	}

	private void initLayout() {
		
		txtStepInfo = (TextView)findViewById(R.id.vanishing_cloze_step_info);
		txtQuestionCnt = (TextView)findViewById(R.id.vanishing_cloze_question_count_text);
		textLinearLayout = (LinearLayout)findViewById(R.id.text_linear);
		recordPlayer = (VanishingRecordPlayer) findViewById(R.id.vanishing_cloze_three_btn_parent_layout);
		// Registers this view so the player's completion callbacks reach OnVorbisPlayComplete,
		// onRecordComplete and onEchoComplete below.
		recordPlayer.setOnVanishingRecorderListener(this);
		vanishingToolTip = (TextView)findViewById(R.id.vanishing_tooltip_text);
	}
	
	public String getStepInfo() {
		// Returns an empty string rather than null when the view holds no text.
		if(txtStepInfo.getText() == null) {
			return "";
		}
		else {
			return txtStepInfo.getText().toString();
		}
	}
	
	public String getQuestionCnt() {
		if(txtQuestionCnt.getText() == null) {
			return "";
		}
		else {
			return txtQuestionCnt.getText().toString();
		}
	}
	
	public void setStepInfo(String info) {
		txtStepInfo.setText(info);
	}
	
	public void setQuestionCnt(String cnt) {
		txtQuestionCnt.setText(cnt);
	}
	
	public void setVanishingWord(VanishingWord word) {
		textLinearLayout.removeAllViews();
		// Resets the row-start offset so wrapping for this sentence counts from character zero.
		beforIndex = 0;
		ArrayList<String> strList = word.getStrList();
		
		int line = 0;
		// Must run before the loop: besides returning the estimated line count, it sets isNewLine,
		// which every word layout below reads.
		line = isSmaillFont(strList);
		
		int size = 0;
		// Length class from the whole sentence: up to 135 characters gives 0, 136 to 154 gives 1,
		// 155 or more gives 2; for example, 150 characters gives 1.
		if(word.getTextSentence().length() > 135) {
			size = 1;
			if(word.getTextSentence().length() >= 155) {
				size = 2;
			}
		}

		int index = 0;
		for(int i=0; i<strList.size(); i++) {
			String pattern = strList.get(i);
			
			VanishingWordLayout wordLayout = new VanishingWordLayout(mContext, pattern, line, size, isNewLine);
			// index is the running character count including this token, so addTextLinear sees
			// where the token ends in the sentence.
			index += pattern.length();
			// The id is the token's position in strList, and the show methods match vanishingIndex
			// against it.
			wordLayout.setId(i);
			wordLayout.setLineColor(Color.parseColor("#333333"));
			wordLayout.setTextColor(Color.parseColor("#333333"));
			addTextLinear(wordLayout, index, line, size);
		}
	}
	
	// Estimates the number of display lines: explicit line breaks plus a wrap every ~40 characters
	private int isSmaillFont(ArrayList<String> strList) {
		int lineEnter = 0;
		isNewLine = false;
		int size = 0;
		int before = 0;
		int cnt = 1;
		for(int i=0; i<strList.size(); i++) {
			String pattern = strList.get(i);
			size += pattern.length();
			
			if(isNewLineWord(pattern)) {
				lineEnter ++;
			}
			else {
				// Starts a new estimated line once the characters since the current line start
				// exceed 40, and that line starts at this token. For token lengths 30 then 15, the
				// total reaches 45 and 45 - 0 > 40, so before becomes 30 and cnt becomes 2.
				if(size - before > 40) {
					before = size  - pattern.length();
					cnt ++;
				}
			}
		}
		
		// isNewLine is true only if at least one token held a line break.
		if(lineEnter > 0) {
			isNewLine = true;
		}
		
		return cnt + lineEnter;
	}
	
	
	private boolean isNewLineWord(String pattern) {
		if(pattern.contains("\n")) {
			return true;
		}
		return false;
	}
	
	/**
	 * State shared across calls for one sentence: beforIndex is the character offset where the
	 * current row began, beforNewLine marks a pending break from a skipped newline token, and
	 * isNewLine comes from isSmaillFont.
	 */
	private int beforIndex = 0;
	private boolean beforNewLine = false;
	private boolean isNewLine = false;
	private void addTextLinear(VanishingWordLayout wordLayout, int index, int line, int size) {
		int i = textLinearLayout.getChildCount();
		String pattern = wordLayout.getWord();
		
		// Newline tokens get no view; they only push the next non-punctuation token onto a new
		// row.
		if(isNewLineWord(pattern)) {
			beforNewLine = true;
			return;
		}
		
		int lineLength = 0;
		// Extra characters a row may hold beyond 40. Later checks override earlier ones, so a
		// 140-character sentence with a line estimate of 3 gets 16, not 11.
		if(line >2) {
			lineLength = 11;
		}
		
		if(size == 1) {
			lineLength = 16;
		}
		
		if(size == 2) {
			lineLength = 24;
		}
		
		if(line > 3) {
			if(isNewLine) {
				lineLength = 24;
			}
		}
		
		// With no rows yet, the token opens the first row unless it is a single space or empty. In
		// that case it is dropped, and the next token is again treated as the first.
		if(i == 0) {
			beforIndex = 0;
			
			if(beforNewLine) {
				beforNewLine = false;
			}
			
			if(!" ".equals(pattern) && !"".equals(pattern)) {
				LinearLayout linearWord = new LinearLayout(mContext);
				linearWord.setOrientation(HORIZONTAL);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				linearWord.setLayoutParams(params);
				linearWord.addView(wordLayout);
				textLinearLayout.addView(linearWord);
			}

		} else {
			// Punctuation never opens a row, so it stays attached to the word before it.
			if(!isPunctuation(pattern)) {
				// Wraps when the text since the row start passes 40 plus the allowance. With an
				// allowance of 0, beforIndex 0 and a token ending at index 45, 45 > 40, so the
				// token opens a row. A lone space that would open a row is dropped instead.
				if((index - beforIndex) > (40+lineLength) || beforNewLine) {
					if(" ".equals(pattern)) {
						return;
					}
					LinearLayout linearWord = new LinearLayout(mContext);
					linearWord.setOrientation(HORIZONTAL);
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					linearWord.setLayoutParams(params);
					linearWord.addView(wordLayout);
					textLinearLayout.addView(linearWord);
					// The new row starts where this token starts, so the token's own length counts
					// toward the next wrap check.
					beforIndex = index - pattern.length();

					if(beforNewLine) {
						beforNewLine = false;
					}
					return;
				}
			}
							
			// Otherwise the token joins the last row.
			if(textLinearLayout.getChildAt(i-1) instanceof LinearLayout) {
				LinearLayout l = (LinearLayout)textLinearLayout.getChildAt(i-1);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				l.setLayoutParams(params);
				l.addView(wordLayout);
			}
		}
	}
	
	private boolean isPunctuation(String str) {
		// Only these exact strings count; punctuation inside a longer token does not.
		if("?".equals(str) || "!".equals(str) || ".".equals(str) || ",".equals(str) || "?\" ".equals(str) || "!\" ".equals(str)) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Underlines and fades only words whose id is listed; newline tokens have no view, so their
	 * ids never match. The cast holds because addTextLinear puts only VanishingWordLayout children
	 * into rows.
	 */
	public void showVanishingFadeOut (ArrayList<Integer> vanishingIndex) {
		for(int i=0; i<textLinearLayout.getChildCount(); i++) {
			if(textLinearLayout.getChildAt(i) instanceof LinearLayout) {
				LinearLayout l = (LinearLayout)textLinearLayout.getChildAt(i);
				for(int j=0; j<l.getChildCount(); j++) {
					VanishingWordLayout wordLayout = (VanishingWordLayout) l.getChildAt(j);
					for(int k=0; k<vanishingIndex.size(); k++) {
						if(wordLayout.getId() == vanishingIndex.get(k)) {
							wordLayout.setLineVisual(View.VISIBLE);
							wordLayout.startAnimation();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Makes the listed words and their lines visible again and colors both #888888.
	 */
	public void showRedLineTextBlack(ArrayList<Integer> vanishingIndex) {
		for(int i=0; i<textLinearLayout.getChildCount(); i++) {
			if(textLinearLayout.getChildAt(i) instanceof LinearLayout) {
				LinearLayout l = (LinearLayout)textLinearLayout.getChildAt(i);
				for(int j=0; j<l.getChildCount(); j++) {
					VanishingWordLayout wordLayout = (VanishingWordLayout) l.getChildAt(j);
					for(int k=0; k<vanishingIndex.size(); k++) {
						if(wordLayout.getId() == vanishingIndex.get(k)) {
							wordLayout.setLineVisual(View.VISIBLE);
							wordLayout.setWordVisual(View.VISIBLE);
							wordLayout.setLineColor(Color.parseColor("#888888"));
							wordLayout.setTextColor(Color.parseColor("#888888"));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Works like showRedLineTextBlack but uses the color_black resource for word and line.
	 */
	public void showRedLineTextRed(ArrayList<Integer> vanishingIndex) {
		for(int i=0; i<textLinearLayout.getChildCount(); i++) {
			if(textLinearLayout.getChildAt(i) instanceof LinearLayout) {
				LinearLayout l = (LinearLayout)textLinearLayout.getChildAt(i);
				for(int j=0; j<l.getChildCount(); j++) {
					VanishingWordLayout wordLayout = (VanishingWordLayout) l.getChildAt(j);
					for(int k=0; k<vanishingIndex.size(); k++) {
						if(wordLayout.getId() == vanishingIndex.get(k)) {
							wordLayout.setLineVisual(View.VISIBLE);
							wordLayout.setWordVisual(View.VISIBLE);
							wordLayout.setLineColor(getResources().getColor(R.color.color_black));
							wordLayout.setTextColor(getResources().getColor(R.color.color_black));
						}
					}
				}
			}
		}
	}
	
	public void showToolTip(int visible) {
		vanishingToolTip.setVisibility(visible);
	}
	
	/**
	 * Starts the seven-second countdown; stopCountDownTimer cancels it before onFinish fires.
	 */
	public void setCountDownTimer() {
		mCountTimer.start();
	}
	
	public void stopCountDownTimer() {
		mCountTimer.cancel();
	}
	
	public void setAudioPlay(String value) {
		recordPlayer.setAudioPlay(value);
	}
	
	public void stopAudioPlay() {
		recordPlayer.stopAudioPlay();
	}
	
	public void setRecordPlayer(String filePath, int cnt) {
		recordPlayer.setRecordPlayer(filePath, cnt);
	}
	
	public void stopRecordPlay() {
		recordPlayer.stopRecordPlay();
	}
	
	/**
	 * Returns the value from the player's setEchoPlay unchanged.
	 */
	public int setEchoPlayer(String filePath) {
		return recordPlayer.setEchoPlay(filePath);
	}

	/**
	 * Each player callback is passed to the hosting activity with its value unchanged.
	 */
	@Override
	public void OnVorbisPlayComplete(int value) {
		((VanishingExamActivity)mContext).sendVorbisComplete(value);
	}

	@Override
	public void onRecordComplete() {
		((VanishingExamActivity)mContext).sendRecordComplete();
	}

	@Override
	public void onEchoComplete() {
		((VanishingExamActivity)mContext).sendEchoComplete();
	}
	
	public void recordPlayDestroy(){
		recordPlayer.playerDestory();
	}

	public void initTimer(){
	}
}
