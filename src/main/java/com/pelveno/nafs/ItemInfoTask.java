/*
 * Runnable that fills the activity's track-info fields from the item alone, with artist, album,
 * year and comment empty, then replaces dialog 3 with dialog 2.
 */
package com.pelveno.nafs;

final class ItemInfoTask implements Runnable {
	final Audioplayer_1608941111_47a9f142bf activity;
	final AudioItem item;

	ItemInfoTask(Audioplayer_1608941111_47a9f142bf activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Controls are refreshed here before the fields are filled.
		activity.refreshControls();
		activity.infoTitle = this.item.title;
		activity.infoArtist = activity.infoAlbum = activity.infoYear = activity.infoComment = "";
		activity.infoFileName = this.item.fileName;
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
