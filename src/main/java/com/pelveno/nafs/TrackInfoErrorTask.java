/*
 * Runnable that closes dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pelveno.nafs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audioplayer_1608941111_47a9f142bf activity;

	TrackInfoErrorTask(Audioplayer_1608941111_47a9f142bf activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
