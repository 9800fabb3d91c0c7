package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads and shows no ad, so the ad layout
 * stays empty.
 */
public final class AdManager {

	public static void loadContentAd(Context context, LinearLayout adLayout) {
	}

	public static void reset() {
	}
}
