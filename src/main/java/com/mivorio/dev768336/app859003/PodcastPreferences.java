package com.mivorio.dev768336.app859003;

import android.content.Context;

/**
 * The player settings the user has stored.
 */
public final class PodcastPreferences {

	/**
	 * The stored player mode, STREAM when none is stored.
	 */
	public static PlayerMode getPlayerMode(Context context) {
		String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("player_mode", PlayerMode.STREAM.name());
		return PlayerMode.valueOf(name);
	}
}
