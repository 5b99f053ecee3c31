package com.brilenor.kaliasiska.skareggae;

import android.widget.Toast;

// Reports that track info could not be retrieved
final class Audioplayer_1587639139_c0b42bcf7e$19 implements Runnable {
	final Audioplayer_1587639139_c0b42bcf7e outer;

	Audioplayer_1587639139_c0b42bcf7e$19(
	Audioplayer_1587639139_c0b42bcf7e activity) {
		outer = activity;
	}

	@Override
	public void run() {
		// Dialog 3 is removed before the failure toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
