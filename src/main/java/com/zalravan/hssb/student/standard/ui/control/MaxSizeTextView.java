/*
 * A TextView that fits its text to its own height: every draw resets the text size to the drawing
 * rect's height less 6 pixels. Only the two-argument constructor turns off font padding.
 */
package com.zalravan.hssb.student.standard.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class MaxSizeTextView extends TextView {

    public MaxSizeTextView(final Context context) {
        super(context);
    }

    public MaxSizeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setIncludeFontPadding(false);
    }

    public MaxSizeTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Rect textZone = new Rect();

        this.getDrawingRect(textZone);
        // A drawing rect 40 px high gives 34 px text.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textZone.height() - 6);
        super.onDraw(canvas);
    }
}
