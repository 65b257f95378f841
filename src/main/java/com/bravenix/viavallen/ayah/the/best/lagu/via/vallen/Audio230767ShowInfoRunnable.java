/*
 * Fallback that opens Audio230767's track-info dialog when no tag data is available.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

/**
 * This shows only the item's own title and description, with every other track info field blanked
 * before updateTrackInfoFields runs.
 */
final class Audio230767ShowInfoRunnable implements Runnable {
	private final Audio230767 outer;
	private final AudioItem item;

	Audio230767ShowInfoRunnable(final Audio230767 outer, final AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		// The getting-info dialog is removed and the refresh dialog dismissed before any field
		// changes.
		outer.removeDialog(Audio230767.DIALOG_GETTING_TRACK_INFO);
		outer.resetTrackInfo();
		outer.dismissRefreshDialog();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoFields();
		// showingTrackInfo is raised after the fields reach the view and before DIALOG_TRACK_INFO
		// opens.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio230767.DIALOG_TRACK_INFO);
	}
}
