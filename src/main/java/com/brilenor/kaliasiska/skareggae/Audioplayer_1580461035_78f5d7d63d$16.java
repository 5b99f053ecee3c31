package com.brilenor.kaliasiska.skareggae;

// Referenced classes of package com.brilenor.kaliasiska.skareggae:
//            Audioplayer_1580461035_78f5d7d63d, AudioItem

final class Audioplayer_1580461035_78f5d7d63d$16
    implements MediaResolver.Callback
{
    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 replace the owner's statusMessage; every other code is ignored.
        if(code == -3 || code == -1)
            owner.statusMessage = message;
    }

    @Override
    public final void onResolved(ResolvedMedia media)
    {
        // The resolved media is handed back to the owner together with the item this callback was
        // made for.
        Audioplayer_1580461035_78f5d7d63d.access$3300(owner, item, media);
    }

    final Audioplayer_1580461035_78f5d7d63d owner;
    final AudioItem item;

    Audioplayer_1580461035_78f5d7d63d$16(Audioplayer_1580461035_78f5d7d63d audioplayer_1580461035_78f5d7d63d, AudioItem audioitem)
    {
        owner = audioplayer_1580461035_78f5d7d63d;
        item = audioitem;
    }
}
