/*
 * A LinearLayout that, on its first draw, records the largest bitmap size the hardware canvas
 * supports into BitmapLimits and then stops drawing itself.
 */
package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Drawing is turned on so that onDraw runs at least once, because LinearLayout skips it by
		// default.
		setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// On a software canvas or below Ice Cream Sandwich nothing is recorded, and BitmapLimits
		// keeps its earlier values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {	
			// Record the maximum bitmap size supported by the hardware canvas
			BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
			BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Turns onDraw off after one pass, even when nothing was recorded.
		setWillNotDraw(true);
	}
	

}
