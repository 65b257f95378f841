/*
 * Opens Audio230763's track-info dialog from the item alone when no tags are available. In order:
 * the getting-info and refresh dialogs close, the fields are reset and refilled, the view is
 * updated, showingTrackInfo is raised and DIALOG_TRACK_INFO is shown.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio230763ShowInfoRunnable implements Runnable {
	final Audio230763 owner;
	final AudioItem item;

	@Override
	public void run() {
		// This path has no track details: only title and description come from the item, and every
		// other field is blanked.
		owner.removeDialog(Audio230763.DIALOG_GETTING_INFO);
		owner.resetTrackInfo();
		owner.dismissRefreshDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio230763.DIALOG_TRACK_INFO);
	}

	Audio230763ShowInfoRunnable(Audio230763 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
