/*
 * Opens the track-info dialog for an item using the item alone. It clears dialog 3 and the refresh
 * dialog, resets the screen's track fields, fills in title and description, pushes them to the
 * view and shows dialog 2.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio230753ShowInfoRunnable implements Runnable {
	final Audio230753 audio;
	final AudioItem item;

	Audio230753ShowInfoRunnable(Audio230753 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback without track info: only the title and description come from the item.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.dismissRefreshDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoFields();

		// showingTrackInfo is raised only once the fields are filled, just before the dialog
		// opens.
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
