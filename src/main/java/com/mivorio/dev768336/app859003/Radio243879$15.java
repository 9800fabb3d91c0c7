package com.mivorio.dev768336.app859003;

/**
 * Playback listener bound to one Radio243879 and the item that was added.
 */
final class Radio243879$15
  implements PlaybackCallbacks.Listener
{
  final Radio243879 radio;
  final AudioItem added;

  Radio243879$15(Radio243879 paramRadio243879, AudioItem paramAudioItem)
  {
    this.radio = paramRadio243879;
    this.added = paramAudioItem;
  }

  @Override
  public final void onItemReady(MediaItem paramMediaItem)
  {
    Radio243879.access$3100(this.radio, this.added, paramMediaItem);
  }

  @Override
  public final void onStatusChanged(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 store the message; every other status is ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.statusMessage = paramString;
  }
}
