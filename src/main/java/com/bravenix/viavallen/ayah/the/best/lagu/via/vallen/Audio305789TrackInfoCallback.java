package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio305789TrackInfoCallback
	implements TrackInfoCallback
{

	Audio305789TrackInfoCallback(Audio305789 player, AudioItem item)
	{
		owner = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo clears artist, album and
		// year so no earlier track's values remain.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.dismissRefreshDialog();
		owner.showDialog(2);
	}

	private final AudioItem item;
	private final Audio305789 owner;
}
