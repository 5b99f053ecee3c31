package com.brilenor.kaliasiska.skareggae;

final class Audioplayer_1592903775_78d2c08b10$18
  implements Runnable
{
  final Audioplayer_1592903775_78d2c08b10 audioplayer;
  final AudioItem item;

  Audioplayer_1592903775_78d2c08b10$18(Audioplayer_1592903775_78d2c08b10 paramAudioplayer, AudioItem paramAudioItem)
  {
    audioplayer = paramAudioplayer;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows the item's title and URL with every other field empty.
    audioplayer.removeDialog(3);
    Audioplayer_1592903775_78d2c08b10.access$5300(audioplayer);
    // Here access$5500 runs before trackInfoLoaded is set, the reverse of the listener in $17.
    Audioplayer_1592903775_78d2c08b10.access$5500(audioplayer);
    audioplayer.infoTitle = item.title;
    audioplayer.infoArtist = "";
    audioplayer.infoAlbum = "";
    audioplayer.infoGenre = "";
    audioplayer.infoComment = "";
    audioplayer.infoUrl = item.url;
    Audioplayer_1592903775_78d2c08b10.access$5100(audioplayer);
    audioplayer.trackInfoLoaded = true;
    audioplayer.showDialog(2);
  }
}
