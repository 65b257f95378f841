/*
 * Carries a remote track-info load for one item back to Audio230763. Stream info goes to
 * showTrackInfo with that item, and an error can do no more than record its html in lastBadHtml.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio230763LoadCallback implements RemoteTrackInfoTask.LoadCallback {
	final Audio230763 owner;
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

	Audio230763LoadCallback(Audio230763 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
