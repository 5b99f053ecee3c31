package com.brilenor.kaliasiska.skareggae;

final class Audioplayer_1592903775_78d2c08b10$17 implements TrackInfoListener
{
  final Audioplayer_1592903775_78d2c08b10 audioplayer;
  final AudioItem item;

  Audioplayer_1592903775_78d2c08b10$17(Audioplayer_1592903775_78d2c08b10 paramAudioplayer, AudioItem paramAudioItem)
  {
    audioplayer = paramAudioplayer;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before the details are filled in, and dialog 2 is shown with them.
    audioplayer.removeDialog(3);
    Audioplayer_1592903775_78d2c08b10.access$5300(audioplayer);
    audioplayer.infoTitle = item.title;
    // Without track info, artist, album and genre are cleared to empty strings rather than left
    // from the previous track. The comment is always cleared.
    if (paramTrackInfo != null)
    {
      audioplayer.infoArtist = paramTrackInfo.artist;
      audioplayer.infoAlbum = paramTrackInfo.album;
      audioplayer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      audioplayer.infoArtist = "";
      audioplayer.infoAlbum = "";
      audioplayer.infoGenre = "";
    }
    audioplayer.infoComment = "";
    audioplayer.infoUrl = item.url;
    Audioplayer_1592903775_78d2c08b10.access$5100(audioplayer);
    // Here trackInfoLoaded is set before access$5500 is called.
    audioplayer.trackInfoLoaded = true;
    Audioplayer_1592903775_78d2c08b10.access$5500(audioplayer);
    audioplayer.showDialog(2);
  }
}
