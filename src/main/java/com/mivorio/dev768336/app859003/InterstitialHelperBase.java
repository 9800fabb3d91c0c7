/*
 * Holds static state shared with subclasses: a receiver for audio service state broadcasts that
 * captures the current item from the next Paused broadcast when asked. Setting awaitingCurrentItem
 * to true arms the capture, and the receiver clears the flag after storing one item.
 */
package com.mivorio.dev768336.app859003;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {
	
	static boolean awaitingCurrentItem;
	static AudioServiceReceiver audioReceiver;
	static LocalBroadcastManager broadcastManager;
	static AudioItem currentItem;
	
	// Stores the current audio item when playback pauses while one is awaited
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			String action = intent.getAction();
			// Only state-change broadcasts are handled, and their state extra must hold the name
			// of an AudioService.State constant.
			if (action != null && "com.mivorio.dev768336.app859003.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev768336.app859003.extra.STATE");
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
				case Playing:
					break;
				case Paused:
					//  Grab the audio item 
					if (InterstitialHelperBase.awaitingCurrentItem) {
						InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev768336.app859003.extra.CURRENT_ITEM");
						InterstitialHelperBase.awaitingCurrentItem = false;
					}
					break;
				case Stopped:
					break;
				case Preparing:
					// Nothing to do
					break;
				}
			}
		}
	}



}
