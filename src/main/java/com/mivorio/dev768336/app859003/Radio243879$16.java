package com.mivorio.dev768336.app859003;

final class Radio243879$16
  implements TrackInfoCallback
{
  final Radio243879 radio;
  final AudioItem added;

  Radio243879$16(Radio243879 paramRadio243879, AudioItem paramAudioItem)
  {
    this.radio = paramRadio243879;
    this.added = paramAudioItem;
  }

  /**
   * With null track info, artist, title and album fall back to "". The fields and infoAvailable
   * are set before showDialog(2).
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    Radio243879.access$5200(this.radio);
    this.radio.infoItemTitle = this.added.title;
    if (paramTrackInfo != null)
    {
      this.radio.infoArtist = paramTrackInfo.artist;
      this.radio.infoTitle = paramTrackInfo.title;
      this.radio.infoAlbum = paramTrackInfo.album;
    }
    else
    {
      this.radio.infoArtist = "";
      this.radio.infoTitle = "";
      this.radio.infoAlbum = "";
    }
    this.radio.infoComment = "";
    this.radio.infoSource = this.added.source;
    Radio243879.access$5000(this.radio);
    this.radio.infoAvailable = true;
    Radio243879.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
