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
		// The progress dialog is removed before the track-info dialog is shown. A null trackinfo
		// clears artist, album and year so no earlier track's values remain.
		owner.removeDialog(Audio305789.DIALOG_PROGRESS);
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
		owner.showDialog(Audio305789.DIALOG_TRACK_INFO);
	}

	private final AudioItem item;
	private final Audio305789 owner;
}
