package com.brilenor.kaliasiska.skareggae;

// Shows the track info dialog once track info has been received
final class Audioplayer_1587639139_c0b42bcf7e$17 implements TrackInfoListener {
	final Audioplayer_1587639139_c0b42bcf7e outer;
	final AudioItem item;

	Audioplayer_1587639139_c0b42bcf7e$17(
	Audioplayer_1587639139_c0b42bcf7e activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackdata) {
		// This runs whether or not track info arrived. Title and description always come from the
		// item.
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.trackTitle = item.title;
		if (trackdata != null) {
			outer.trackArtist = trackdata.artist;
			outer.trackAlbum = trackdata.album;
			outer.trackYear = trackdata.year;
		} else {
			// A null result leaves these as empty strings, not null.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;

		// All fields are set before updateTrackInfo() and showDialog(2) are called.
		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
		}
}
