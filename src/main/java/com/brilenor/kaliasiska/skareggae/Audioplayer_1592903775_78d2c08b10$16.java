package com.brilenor.kaliasiska.skareggae;

final class Audioplayer_1592903775_78d2c08b10$16 implements Downloader.Listener
{
  final Audioplayer_1592903775_78d2c08b10 audioplayer;
  final AudioItem item;

  Audioplayer_1592903775_78d2c08b10$16(Audioplayer_1592903775_78d2c08b10 paramAudioplayer, AudioItem paramAudioItem)
  {
    audioplayer = paramAudioplayer;
    item = paramAudioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult paramResult)
  {
    Audioplayer_1592903775_78d2c08b10.access$3300(audioplayer, item, paramResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      audioplayer.errorMessage = paramString;
  }
}
