/*
 * Routes a remote track-info result for one item back to the Audio230757 screen. Stream info goes
 * to showTrackInfo together with that item; an error touches nothing but lastBadHtml.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio230757LoadCallback implements RemoteTrackInfoTask.LoadCallback {
	final Audio230757 owner;
	final AudioItem item;

	@Override
	public void onLoaded(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public void onError(String html, int code) {
		// Only codes -1 and -3 keep the html in lastBadHtml; any other code is ignored.
		switch (code) {
			case -1:
			case -3:
				owner.lastBadHtml = html;
				return;
		}
	}

	Audio230757LoadCallback(Audio230757 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
