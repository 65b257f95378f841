/*
 * Fills Audio230763's track-info fields from a tag result and opens the info dialog. Title and
 * description always come from the item, and artist, album and year from the tags. The view is
 * updated and showingTrackInfo raised before the refresh dialog is dismissed and DIALOG_TRACK_INFO
 * is shown.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio230763TrackInfoCallback implements TrackInfoCallback {
	final Audio230763 owner;
	final AudioItem item;

	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(Audio230763.DIALOG_GETTING_INFO);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackinfo still opens the dialog, with artist, album and year set to empty
		// strings rather than null.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is always blanked on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.dismissRefreshDialog();
		owner.showDialog(Audio230763.DIALOG_TRACK_INFO);
	}

	Audio230763TrackInfoCallback(Audio230763 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
