package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

/**
 * Hands a loaded stream for item to the owner. Error codes -1 and -3 keep the text in lastBadHtml;
 * other codes are ignored.
 */
final class Audio305789LoadCallback
	implements RemoteTrackInfoTask.LoadCallback
{

	Audio305789LoadCallback(Audio305789 player, AudioItem audioitem)
	{
		owner = player;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		switch(i)
		{
		default:
			return;

		case -1: 
		case -3: 
			owner.lastBadHtml = s;
			return;
		}
	}

	@Override
	public final void onLoaded(StreamInfo streaminfo)
	{
		owner.postTrackInfo(item, streaminfo);
	}

	private final AudioItem item;
	private final Audio305789 owner;
}
