package com.brilenor.kaliasiska.skareggae;

import android.widget.Toast;

final class Audioplayer_1592903775_78d2c08b10$19
  implements Runnable
{
  final Audioplayer_1592903775_78d2c08b10 audioplayer;

  Audioplayer_1592903775_78d2c08b10$19(Audioplayer_1592903775_78d2c08b10 paramAudioplayer)
  {
    audioplayer = paramAudioplayer;
  }

  @Override
  public final void run()
  {
    audioplayer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
  }
}
