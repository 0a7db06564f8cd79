package com.pelveno.nafs;

final class ItemInfoCallback implements TrackInfoListener {
	final Audioplayer_1608941111_47a9f142bf outer;
	final AudioItem item;

	ItemInfoCallback(Audioplayer_1608941111_47a9f142bf outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dismisses dialog 3 before the info dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = this.item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		}
		else
			outer.infoArtist = outer.infoAlbum = outer.infoYear = "";
		outer.infoComment = "";
		outer.infoFileName = this.item.fileName;
		outer.updateTrackInfo();
		// Set after updateTrackInfo so refreshControls and the dialog see complete data.
		outer.trackInfoReady = true;
		outer.refreshControls();
		outer.showDialog(2);
	}
}
