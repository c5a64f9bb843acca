/*
 * Progress bar that, before each draw, sets the bounds of the layer with id progress inside a
 * LayerDrawable from the current progress. Short bars are given a minimum width and very short
 * ones are hidden. setProgress invalidates the view so onDraw recomputes the bounds for the new
 * value.
 */
package com.zalravan.hssb.student.standard.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.zalravan.hssb.student.standard.R;

public class BothSideRoundProgressBar extends ProgressBar {

	public BothSideRoundProgressBar(Context context) {
		super(context);
	}

	public BothSideRoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BothSideRoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		updateProgressBar();
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		invalidate();
	}

	private float getScale(int progress) {
		// Returns 0 when max is 0 or less, which avoids a division by zero.
		return getMax() > 0 ? (float)progress / getMax() : 0;
	}

	private void updateProgressBar() {
		final Drawable drawable = getProgressDrawable();
		
		if (drawable != null && drawable instanceof LayerDrawable) {
			final LayerDrawable layerDrawable = (LayerDrawable) drawable;
			final float scale = getScale(getProgress());
			
			final Drawable progressDrawable = layerDrawable.findDrawableByLayerId(R.id.progress);
			final int maxWidth = layerDrawable.getBounds().right - layerDrawable.getBounds().left;
		
			if (progressDrawable != null) {
				final Rect rect = progressDrawable.copyBounds();
				// Adding 0.5 before the cast rounds the width to the nearest pixel.
				final int progressBarWidth = rect.left + (int) (maxWidth * scale + 0.5f);
				
				// Example with a 200 px track, rect.left of 0 and a max of 100: progress 5 gives
				// 10 px, which is not above 15, so the bar is hidden; progress 10 gives 20 px,
				// which is raised to 40; progress 50 gives 100 px and is kept.
				if (scale != 0 && progressBarWidth > 15) {
					if(progressBarWidth < 40) {
						rect.right = 40;
					} else {
						rect.right = progressBarWidth;
					}
				} else {
					rect.right = 0;
				}
				
				progressDrawable.setBounds(rect);
			}
		}
	}
}
