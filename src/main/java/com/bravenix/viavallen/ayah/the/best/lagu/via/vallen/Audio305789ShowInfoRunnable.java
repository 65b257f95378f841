package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

/**
 * Shows the track-info dialog with only title and description. The other fields are cleared so values from an
 * earlier track do not linger.
 */
final class Audio305789ShowInfoRunnable
	implements Runnable
{

	Audio305789ShowInfoRunnable(Audio305789 player, AudioItem item)
	{
		owner = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio305789.DIALOG_PROGRESS);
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
		owner.showDialog(Audio305789.DIALOG_TRACK_INFO);
	}

	private final AudioItem item;
	private final Audio305789 owner;
}
