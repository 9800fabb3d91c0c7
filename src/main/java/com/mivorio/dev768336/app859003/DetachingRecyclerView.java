/*
 * A RecyclerView that clears its adapter after the normal detach work, so a list shown again needs
 * its adapter set again.
 */
package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Drop the adapter when detached so its view holders are released
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true makes RecyclerView remove and recycle the views it currently shows while
		// the adapter is swapped out.
		swapAdapter(null, true);
	}

}
