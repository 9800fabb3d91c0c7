package com.mivorio.dev768336.app859003;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network. Callers hand in no Context, so the process's Application is
 * used.
 */
public final class NetworkChecker {

	public static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isAvailable();
	}

	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	/**
	 * ActivityThread.currentApplication() is hidden from the SDK, so it is reached by reflection.
	 */
	static Application application() {
		try {
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
