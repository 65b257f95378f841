/*
 * Turns a tag result into the screen's track-info dialog. After dialog 3 is cleared and the fields
 * are reset, title and description come from the item and artist, album and year from the tags.
 * The fields are then pushed to the view, and the refresh dialog gives way to dialog 2.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio230753TrackInfoCallback implements TrackInfoCallback {
	final Audio230753 audio;
	final AudioItem item;

	Audio230753TrackInfoCallback(Audio230753 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfo();

		audio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty rather than null.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The tag result has no shoutcast value, so the field is blanked on every run.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoFields();

		// The flag is set before dialog 2 is shown.
		audio.showingTrackInfo = true;

		audio.dismissRefreshDialog();
		audio.showDialog(2);
	}
}
