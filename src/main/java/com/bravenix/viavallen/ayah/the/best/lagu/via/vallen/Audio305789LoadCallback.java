/*
 * Routes track-info task results to the player: a successful load is posted with its item.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio305789LoadCallback
	implements RemoteTrackInfoTask.LoadCallback
{

	Audio305789LoadCallback(Audio305789 player, AudioItem item)
	{
		owner = player;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code)
	{
		// For codes -1 and -3 the returned HTML is kept in the player's lastBadHtml; every other
		// code is ignored.
		switch(code)
		{
		default:
			return;

		case -1: 
		case -3: 
			owner.lastBadHtml = html;
			return;
		}
	}

	@Override
	public final void onLoaded(StreamInfo info)
	{
		owner.postTrackInfo(item, info);
	}

	private final AudioItem item;
	private final Audio305789 owner;
}
