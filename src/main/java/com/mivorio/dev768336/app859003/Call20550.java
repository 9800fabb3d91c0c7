/*
 * Passes one fixed phone number, with the caller's context, to PhoneDialer.dial.
 */
package com.mivorio.dev768336.app859003;

import android.content.Context;

public class Call20550 {

    public void runIntent(Context context) {
        PhoneDialer.dial(context, "+15555550100");
    }
}
