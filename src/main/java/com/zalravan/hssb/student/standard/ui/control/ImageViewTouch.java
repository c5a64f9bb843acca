package com.zalravan.hssb.student.standard.ui.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one guide page, an image of the app's assets, fitted to the view.
 */
public class ImageViewTouch extends ImageView {

	public ImageViewTouch(Context context) {
		this(context, null);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	/** Shows the page read from the asset path; false when it can't be read. */
	public boolean setPage(int page, String assetPath) {
		// The stream is closed on every path.
		try (InputStream in = getContext().getAssets().open(assetPath)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// An image that can't be decoded leaves the page shown as it was.
			if (bitmap == null) {
				return false;
			}
			// The old page is freed only once the new one has decoded.
			clearBitmap();
			setImageBitmap(bitmap);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Frees the page shown. */
	public void clearBitmap() {
		Drawable drawable = getDrawable();
		// Detached before recycling, so the view never draws a recycled bitmap.
		setImageDrawable(null);
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			((BitmapDrawable) drawable).getBitmap().recycle();
		}
	}
}
