/*
 * Fills the activity's track-info fields from the item and the returned info, using empty strings
 * when info is null, then refreshes the activity and replaces dialog 3 with dialog 2.
 */
package com.pelveno.nafs;

final class ItemInfoCallback implements TrackInfoListener {
	final Audioplayer_1608941111_47a9f142bf activity;
	final AudioItem item;

	ItemInfoCallback(Audioplayer_1608941111_47a9f142bf activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.infoTitle = this.item.title;
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		}
		else
			activity.infoArtist = activity.infoAlbum = activity.infoYear = "";
		activity.infoComment = "";
		activity.infoFileName = this.item.fileName;
		// trackInfoReady is set only after updateTrackInfo, before the controls are refreshed.
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
}
