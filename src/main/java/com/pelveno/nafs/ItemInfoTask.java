package com.pelveno.nafs;

final class ItemInfoTask implements Runnable {
	final Audioplayer_1608941111_47a9f142bf outer;
	final AudioItem item;

	ItemInfoTask(Audioplayer_1608941111_47a9f142bf outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the info dialog with only the title and file name filled in, for use when no tag
		// info is fetched.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.refreshControls();
		outer.infoTitle = this.item.title;
		// All tag fields are blanked so no values from a previous track are shown.
		outer.infoArtist = outer.infoAlbum = outer.infoYear = outer.infoComment = "";
		outer.infoFileName = this.item.fileName;
		outer.updateTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
