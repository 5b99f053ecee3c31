package com.brilenor.kaliasiska.skareggae;

// Referenced classes of package com.brilenor.kaliasiska.skareggae:
//            Audioplayer_1580461035_78f5d7d63d, AudioItem

final class Audioplayer_1580461035_78f5d7d63d$16
    implements Downloader.Listener
{
    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 replace the owner's statusMessage; every other code is ignored.
        if(code == -3 || code == -1)
            owner.statusMessage = message;
    }

    @Override
    public final void onDownloaded(DownloadResult media)
    {
        // The download result is handed back to the owner together with the item this callback was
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
