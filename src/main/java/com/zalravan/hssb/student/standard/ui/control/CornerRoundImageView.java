/*
 * Image view that clips its drawing to a rectangle the size of the view, rounding only the corners
 * that the XML attributes turn on, with one radius for all rounded corners. The corner choices are
 * read once in the constructors. Each onDraw builds a new clip path from them and the current
 * width and height, then lets ImageView draw inside it.
 */
package com.zalravan.hssb.student.standard.ui.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalravan.hssb.student.standard.R;

public class CornerRoundImageView extends ImageView {
	/**
	 * The radius is static, so every instance shares it; changing it affects all of them on their
	 * next draw.
	 */
	public static float radius = 8.0f;

	private boolean mTopLeft = false;
	private boolean mTopRight = false;
	private boolean mBottomRight = false;
	private boolean mBottomLeft = false;

	public CornerRoundImageView(Context context) {
		super(context);
	}

	public CornerRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.corner_values_attr);
			// These are indices into R.styleable.corner_values_attr, and a corner stays square
			// when its attribute is absent. The constructor without attributes leaves all four
			// corners square.
			mTopLeft = a.getBoolean(2, false);
			mTopRight = a.getBoolean(3, false);
			mBottomRight = a.getBoolean(1, false);
			mBottomLeft = a.getBoolean(0, false);
		}

	}

	public CornerRoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.corner_values_attr);
			mTopLeft = a.getBoolean(2, false);
			mTopRight = a.getBoolean(3, false);
			mBottomRight = a.getBoolean(1, false);
			mBottomLeft = a.getBoolean(0, false);
		}

	}

	private Path getPath(float radius, boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
		final Path path = new Path();
		// addRoundRect takes an x and a y radius for each corner in the order top-left, top-right,
		// bottom-right, bottom-left; entries left at 0 give square corners.
		final float[] radiusArray = new float[8];

		if (topLeft) {
			radiusArray[0] = radius;
			radiusArray[1] = radius;
		}
		if (topRight) {
			radiusArray[2] = radius;
			radiusArray[3] = radius;
		}
		if (bottomRight) {
			radiusArray[4] = radius;
			radiusArray[5] = radius;
		}
		if (bottomLeft) {
			radiusArray[6] = radius;
			radiusArray[7] = radius;
		}

		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radiusArray, Path.Direction.CW);

		return path;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();

		if (drawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			// A recycled bitmap cannot be drawn, so the frame is skipped.
			if (b != null && b.isRecycled()) {
				return;
			}
		}

		// A runtime exception while clipping or drawing is printed and the frame is left undrawn,
		// so the view does not crash.
		try {
			canvas.clipPath(getPath(radius, mTopLeft, mTopRight, mBottomRight, mBottomLeft));
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

	}
}
