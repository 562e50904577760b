/*
 * The pinned header is not a child of the list: it is measured in onMeasure, placed at the top in
 * onLayout and drawn last in dispatchDraw. configureHeaderView asks the adapter for the first
 * visible position's state, shifts and fades the header, and sets the flag that dispatchDraw
 * checks; onLayout calls it on each layout pass once a header is set. Nothing is drawn until
 * setPinnedHeaderView has been given a view and the adapter implements PinnedHeaderAdapter.
 */
package pl.garrinix.acmobile_new.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose header for the current section stays pinned at the top. The adapter tells the
 * header's state for the first visible position and fills the header; the next section's first
 * row pushes it up and fades it.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		/** 0 gone, 1 visible, 2 pushed up by the next section's first row. */
		int getPinnedHeaderState(int position);

		/**
		 * Fills the header for position; alpha runs from 0 to MAX_ALPHA.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	private static final int MAX_ALPHA = 255;

	private View mHeaderView;
	/**
	 * Written only by configureHeaderView and read by dispatchDraw; it keeps its last value when
	 * there is no header or no pinning adapter.
	 */
	private boolean mHeaderViewVisible;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		// The pinned header covers the top edge, so the fading edge would only blur it.
		setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Places and fills the pinned header for the first visible position: in state 2 it moves up
	 * with the bottom of the first visible row and fades as it goes.
	 */
	public void configureHeaderView(int position) {
		ListAdapter adapter = getAdapter();
		if (mHeaderView == null || !(adapter instanceof PinnedHeaderAdapter)) {
			return;
		}
		PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) adapter;
		int width = mHeaderView.getMeasuredWidth();
		int height = mHeaderView.getMeasuredHeight();
		int y = 0;
		int alpha = MAX_ALPHA;
		switch (pinned.getPinnedHeaderState(position)) {
		case 1:
			break;
		case 2:
			View firstView = getChildAt(0);
			// With no rows laid out, bottom equals height, so the header neither moves nor fades.
			int bottom = firstView != null ? firstView.getBottom() : height;
			// Example: height 40 and the first row's bottom at 30 give y = -10 and alpha = 255 *
			// 30 / 40 = 191; multiplying before dividing keeps the integer alpha from dropping to
			// 0.
			if (bottom < height) {
				y = bottom - height;
				alpha = MAX_ALPHA * bottom / height;
			}
			break;
		default:
			// State 0 or any unknown value hides the header without calling the adapter.
			mHeaderViewVisible = false;
			return;
		}
		pinned.configurePinnedHeader(mHeaderView, position, alpha);
		mHeaderView.layout(0, y, width, height + y);
		mHeaderViewVisible = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			// Drawn after the rows so it covers the top one.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
