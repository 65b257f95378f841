/*
 * Links the load results of RemoteTrackInfoTask to Audio230767 for a single item.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

/**
 * This forwards the stream info for one item to showTrackInfo. For error codes other than -3 and
 * -1, lastBadHtml keeps its previous value.
 */
final class Audio230767LoadCallback implements RemoteTrackInfoTask.LoadCallback {
	private final Audio230767 outer;
	private final AudioItem item;

	Audio230767LoadCallback(final Audio230767 outer, final AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo)
	{
		// The item captured at construction is passed along, so the info is shown for the track
		// this callback was created for.
		outer.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode)
	{
		// Only these error codes keep the returned text
		switch (errorCode) {
		case -3:
		case -1:
			this.outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
