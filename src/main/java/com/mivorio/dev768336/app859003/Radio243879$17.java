package com.mivorio.dev768336.app859003;

final class Radio243879$17
  implements Runnable
{
  final Radio243879 radio;
  final AudioItem added;

  Radio243879$17(Radio243879 paramRadio243879, AudioItem paramAudioItem)
  {
    this.radio = paramRadio243879;
    this.added = paramAudioItem;
  }

  /**
   * Path with no track info: the same fields as the loaded case, all left blank except the item
   * title and source.
   */
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio243879.access$5200(this.radio);
    Radio243879.access$5400(this.radio);
    this.radio.infoItemTitle = this.added.title;
    this.radio.infoArtist = "";
    this.radio.infoTitle = "";
    this.radio.infoAlbum = "";
    this.radio.infoComment = "";
    this.radio.infoSource = this.added.source;
    Radio243879.access$5000(this.radio);
    this.radio.infoAvailable = true;
    this.radio.showDialog(2);
  }
}
