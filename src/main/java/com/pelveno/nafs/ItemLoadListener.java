/*
 * Hands a fetched track and its item to activity.playFetchedTrack, and keeps the message of
 * certain fetch errors on the activity.
 */
package com.pelveno.nafs;

final class ItemLoadListener implements TrackFetcher.Listener {
	final Audioplayer_1608941111_47a9f142bf activity;
	final AudioItem item;
	
	ItemLoadListener(Audioplayer_1608941111_47a9f142bf activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackFetched(final FetchedTrack track) {
		activity.playFetchedTrack(this.item, track);
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only not-started and download errors store the message; other codes are ignored.
		if (code == TrackFetcher.ERROR_NOT_STARTED
				|| code == TrackFetcher.ERROR_DOWNLOAD)
			activity.lastErrorMessage = message;
	}
}
