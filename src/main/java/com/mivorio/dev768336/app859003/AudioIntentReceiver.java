/*
 * Broadcast receiver whose onReceive ignores every intent, so any broadcast it is registered for
 * has no effect.
 */
package com.mivorio.dev768336.app859003;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally does nothing.
    }
}
