/*
 * Draws a divider drawable under each child currently attached to a RecyclerView, across the
 * list's width inside its left and right padding; it paints in onDrawOver, so the line lies over
 * item content.
 */
package com.zalravan.hssb.student.standard.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalravan.hssb.student.standard.R;

public class StudyResultsItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public StudyResultsItemDecoration(Context context) {
        // Loaded once and reused, with new bounds, for every child.
        mDivider = ContextCompat.getDrawable(context, R.drawable.study_result_line_divider);
    }

    @Override
    public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // A child ending at 120 with a bottom margin of 4 gets its line from 124 down by the
            // drawable's intrinsic height.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
