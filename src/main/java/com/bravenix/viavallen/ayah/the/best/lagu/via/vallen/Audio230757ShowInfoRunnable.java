/*
 * Shows the Audio230757 track-info dialog built from the item alone. Dialog 3 and the refresh
 * dialog are closed first, and showingTrackInfo is raised before dialog 2 opens.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio230757ShowInfoRunnable implements Runnable {
	final Audio230757 owner;
	final AudioItem item;

	@Override
	public void run() {
		// This path has no track details: only title and description come from the item, and every
		// other field is blanked.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.dismissRefreshDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The view fields are refreshed from the values just set, so they show this item when the
		// dialog appears.
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio230757ShowInfoRunnable(Audio230757 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
