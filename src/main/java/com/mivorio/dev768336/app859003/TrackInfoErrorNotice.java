package com.mivorio.dev768336.app859003;

import android.widget.Toast;

final class TrackInfoErrorNotice
  implements Runnable
{
  final Radio243879 radio;

  TrackInfoErrorNotice(Radio243879 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio243879.TRACK_INFO_PROGRESS_ID);
    // The progress dialog is removed first, as in the other callbacks.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
