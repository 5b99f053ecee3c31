package com.brilenor.kaliasiska.skareggae;

// Passes download results for an audio item back to the activity
final class Audioplayer_1587639139_c0b42bcf7e$16 implements Downloader.Listener {
	final Audioplayer_1587639139_c0b42bcf7e outer;
	final AudioItem item;

	Audioplayer_1587639139_c0b42bcf7e$16(
	Audioplayer_1587639139_c0b42bcf7e activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public void onDownloaded(DownloadResult result){
		outer.handleDownloadResult(item, result);
	}

	@Override
	public void onStatus(String s, int i) {
		// Only status codes -3 and -1 update the activity's message. All other codes are ignored.
		if (i == -3 || i == -1) {
			outer.downloadStatusMessage = s;
		
			}
		
	}
}
