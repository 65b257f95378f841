/*
 * Passes a remote track-info load for one item on to the screen: stream info goes to showTrackInfo
 * together with the item it was made for, and error html is kept on the screen only for the listed
 * codes.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio230753LoadCallback implements RemoteTrackInfoTask.LoadCallback {
	final Audio230753 audio;
	final AudioItem item;

	Audio230753LoadCallback(Audio230753 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int loadError) {
		// Only errors -3 and -1 keep the returned html. Other codes are dropped.
		switch (loadError) {
		case -3:
			/* fall-through */
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
