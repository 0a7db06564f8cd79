package com.pelveno.nafs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audioplayer_1608941111_47a9f142bf outer;

	TrackInfoErrorTask(Audioplayer_1608941111_47a9f142bf outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Closes dialog 3 so it does not stay open after the failure; only a toast reports the
		// error.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
