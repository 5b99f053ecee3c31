package com.brilenor.kaliasiska.skareggae;

// Referenced classes of package com.brilenor.kaliasiska.skareggae:
//            Audioplayer_1580461035_78f5d7d63d, AudioItem

final class Audioplayer_1580461035_78f5d7d63d$17
    implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // When info is null, artist, album and year are blanked. Title and URL always come from
        // the item, and the comment is always empty.
        owner.removeDialog(3);
        Audioplayer_1580461035_78f5d7d63d.access$5300(owner);
        owner.infoTitle = item.title;
        if(info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audioplayer_1580461035_78f5d7d63d.access$5100(owner);
        // infoLoaded is set only after every info field is written and just before showDialog(2).
        owner.infoLoaded = true;
        Audioplayer_1580461035_78f5d7d63d.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1580461035_78f5d7d63d owner;
    final AudioItem item;

    Audioplayer_1580461035_78f5d7d63d$17(Audioplayer_1580461035_78f5d7d63d audioplayer_1580461035_78f5d7d63d, AudioItem audioitem)
    {
        owner = audioplayer_1580461035_78f5d7d63d;
        item = audioitem;
    }
}
