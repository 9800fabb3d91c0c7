package com.mivorio.dev768336.app859003;

import android.content.Context;

public class Call20550 {

    public void runIntent(Context c) {
        // Passes the fixed number and the caller's Context to PhoneDialer.dial.
        PhoneDialer.dial(c, "+15555550100");
    }
}
