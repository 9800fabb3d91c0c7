package com.mivorio.dev768336.app859003;

import android.widget.Toast;

final class Radio243879$18
  implements Runnable
{
  final Radio243879 radio;

  Radio243879$18(Radio243879 paramRadio243879)
  {
    this.radio = paramRadio243879;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the other callbacks.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
