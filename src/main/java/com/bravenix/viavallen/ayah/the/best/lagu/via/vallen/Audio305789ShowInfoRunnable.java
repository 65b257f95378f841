package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

/**
 * Shows dialog 2 with only title and description. The other fields are cleared so values from an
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
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}

	private final AudioItem item;
	private final Audio305789 owner;
}
