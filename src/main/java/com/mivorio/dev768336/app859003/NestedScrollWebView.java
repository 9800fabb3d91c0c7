package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that ExtendedWebView builds on.
 */
public class NestedScrollWebView extends WebView {

	public NestedScrollWebView(Context context) {
		super(context);
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
