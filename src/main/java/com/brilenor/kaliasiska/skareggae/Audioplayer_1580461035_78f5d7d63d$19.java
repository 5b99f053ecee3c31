package com.brilenor.kaliasiska.skareggae;

import android.widget.Toast;

// Referenced classes of package com.brilenor.kaliasiska.skareggae:
//            Audioplayer_1580461035_78f5d7d63d

final class Audioplayer_1580461035_78f5d7d63d$19
    implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first. The duration 1 equals Toast.LENGTH_LONG, so the message that
        // track info could not be fetched stays up longer.
        Toast.makeText(owner, com.brilenor.kaliasiska.skareggae.R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1580461035_78f5d7d63d owner;

    Audioplayer_1580461035_78f5d7d63d$19(Audioplayer_1580461035_78f5d7d63d audioplayer_1580461035_78f5d7d63d)
    {
        owner = audioplayer_1580461035_78f5d7d63d;
    }
}
