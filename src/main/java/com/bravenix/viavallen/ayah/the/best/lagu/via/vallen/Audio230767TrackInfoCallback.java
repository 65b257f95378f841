/*
 * Receives the tag result for one item and turns it into Audio230767's track-info dialog, which
 * replaces the getting-info dialog.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio230767TrackInfoCallback implements TrackInfoCallback {
	private final Audio230767 outer;
	private final AudioItem item;

	Audio230767TrackInfoCallback(final Audio230767 outer, final AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(Audio230767.DIALOG_GETTING_TRACK_INFO);
		// The fields are reset before they are refilled for this item.
		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked. Title and
		// description always come from the item itself.
		if (trackInfo != null ) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Tags carry no shoutcast value, so this field is blank on every run.
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
		// All fields are set before this call and before showDialog(DIALOG_TRACK_INFO), so the dialog shows the
		// new values.
		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;

		// The refresh dialog is dismissed only after the fields are ready.
		outer.dismissRefreshDialog();
		outer.showDialog(Audio230767.DIALOG_TRACK_INFO);
	}
}
