/*
 * Lays out every adapter item side by side on each layout pass, each at the view's full height and
 * its own measured width. The row scrolls sideways, clamped to 0..mMaxScrollX. One GestureDetector
 * handles both drag scrolling and tap-to-click, using the children's positions from the last
 * layout. A change in the adapter's data triggers a new layout through the registered observer.
 * Each layout recomputes mMaxScrollX and re-clamps the scroll.
 */
package com.zalravan.hssb.student.standard.ui.control;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that lays its adapter's items out in a row and scrolls sideways. While it is dragged, the
 * vertical list that holds it (setDisListView) is kept from taking the touch.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter = null;
	private ListView mDisListView = null;
	/**
	 * Total item width minus the view width, never below 0. For example, three 200-wide items in a
	 * 450-wide view give 150.
	 */
	private int mMaxScrollX = 0;
	private final GestureDetector mGesture;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown keeps the detector receiving the rest of the gesture,
				// so drags and taps can be recognised.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mDisListView != null) {
					// Keeps the vertical list from taking the touch partway through a sideways
					// drag.
					mDisListView.requestDisallowInterceptTouchEvent(true);
				}
				// scrollBy goes through the overridden scrollTo, so dragging cannot pass either
				// end.
				scrollBy((int) distanceX, 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adding the scroll offset puts the touch into the same coordinates as the
				// children's left and right edges. Child index equals adapter position because
				// onLayout adds every item in order.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	public void setDisListView(ListView listView) {
		mDisListView = listView;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls the item at the position into view. */
	@Override
	public void setSelection(int position) {
		// Before the first layout there are no children, so any position is ignored.
		if (position >= 0 && position < getChildCount()) {
			scrollTo(getChildAt(position).getLeft(), 0);
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		// Every scroll is clamped horizontally and forced to y 0.
		super.scrollTo(Math.max(0, Math.min(x, mMaxScrollX)), 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Every layout pass throws away all children and asks the adapter for new views, with null
		// as convertView.
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			addViewInLayout(child, -1, generateDefaultLayoutParams(), true);
			// An unspecified width lets each item take its natural width, while the height matches
			// the view exactly.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		mMaxScrollX = Math.max(0, x - (right - left));
		// Re-clamps the current scroll, since the content may have shrunk since the last pass.
		scrollTo(getScrollX(), 0);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepts only move events the detector has consumed, so taps still reach the children
		// while drags are taken over.
		return mGesture.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_MOVE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}
}
