/*
 * A nested-scrolling web view that can report whether its content can still scroll horizontally in
 * a given direction.
 */
package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

	public ExtendedWebView(Context context) {
		super(context);
    }

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

	/**
	 * A negative dir asks about scrolling left and any other value asks about scrolling right.
	 * hrange is the content width minus the visible width, so content that fits the view gives
	 * false. For example, range 1000, extent 400 and offset 598 give hrange 600 and true to the
	 * right, while offset 599 already counts as the end.
	 */
	public final boolean canScrollInDirection(int dir) {

        int hoffset = computeHorizontalScrollOffset();
        int hrange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (hrange == 0)
        	return false;
        
        if (dir < 0) {
	        return (hoffset > 0);
        }
    	
	    return (hoffset < hrange - 1);
	}


}
