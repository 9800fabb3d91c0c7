package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling: a vertical drag is offered to the nested
 * scrolling parent first, the page scrolls by the rest, and a drag the page cannot scroll goes
 * back to the parent.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	private final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];
	// How far the parent has moved this view since the touch went down
	private int nestedOffsetY;
	// How much of the drag the parent has taken since the touch went down
	private int consumedY;
	private int lastY;

	public NestedScrollWebView(Context context) {
		super(context);
		setNestedScrollingEnabled(true);
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
			consumedY = 0;
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
		}
		// The event as if this view had not moved since the touch went down
		MotionEvent event = MotionEvent.obtain(ev);
		event.offsetLocation(0, nestedOffsetY);
		int y = (int) event.getY();
		if (action == MotionEvent.ACTION_MOVE) {
			int dy = lastY - y;
			if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
				dy -= scrollConsumed[1];
				consumedY += scrollConsumed[1];
				nestedOffsetY += scrollOffset[1];
			}
			if (dy != 0 && !canScrollVertically(dy) && dispatchNestedScroll(0, 0, 0, dy, scrollOffset))
				nestedOffsetY += scrollOffset[1];
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			stopNestedScroll();
		}
		lastY = y;
		// The page sees the drag less the part the parent took
		event.offsetLocation(0, consumedY);
		boolean handled = super.onTouchEvent(event);
		event.recycle();
		return handled;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll();
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}
}
