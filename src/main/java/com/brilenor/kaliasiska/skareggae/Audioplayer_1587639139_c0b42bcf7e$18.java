package com.brilenor.kaliasiska.skareggae;

// Shows the track info dialog with only the audio item's own details
final class Audioplayer_1587639139_c0b42bcf7e$18 implements Runnable {
	final Audioplayer_1587639139_c0b42bcf7e outer;
	final AudioItem item;

	Audioplayer_1587639139_c0b42bcf7e$18(
	Audioplayer_1587639139_c0b42bcf7e activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public void run(){
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		// Here prepareTrackInfoDialog() runs before the track fields are set.
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		// These are cleared so no values from an earlier track remain.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;

		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
