package com.brilenor.kaliasiska.skareggae;

// Referenced classes of package com.brilenor.kaliasiska.skareggae:
//            Audioplayer_1580461035_78f5d7d63d, AudioItem

final class Audioplayer_1580461035_78f5d7d63d$18
    implements Runnable
{
    @Override
    public final void run()
    {
        // This gives the same result as a null track info, except that access$5500 runs before the
        // fields are filled rather than after infoLoaded is set.
        owner.removeDialog(3);
        Audioplayer_1580461035_78f5d7d63d.access$5300(owner);
        Audioplayer_1580461035_78f5d7d63d.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audioplayer_1580461035_78f5d7d63d.access$5100(owner);
        owner.infoLoaded = true;
        owner.showDialog(2);
    }

    final Audioplayer_1580461035_78f5d7d63d owner;
    final AudioItem item;

    Audioplayer_1580461035_78f5d7d63d$18(Audioplayer_1580461035_78f5d7d63d audioplayer_1580461035_78f5d7d63d, AudioItem audioitem)
    {
        owner = audioplayer_1580461035_78f5d7d63d;
        item = audioitem;
    }
}
