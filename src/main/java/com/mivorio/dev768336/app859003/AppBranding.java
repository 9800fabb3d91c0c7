package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

public final class AppBranding {

	/**
	 * The app's name, coloured with accentColor where it is shown as styled text.
	 */
	public static CharSequence getAppName(Context context, int accentColor) {
		SpannableString name = new SpannableString(context.getString(R.string.app_name));
		name.setSpan(new ForegroundColorSpan(accentColor), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return name;
	}

	/**
	 * The colorAccent of the context's theme.
	 */
	public static int getAccentColor(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
		return value.data;
	}
}
