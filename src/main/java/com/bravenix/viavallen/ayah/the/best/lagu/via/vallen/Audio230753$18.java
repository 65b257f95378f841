package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

final class Audio230753$18 implements Runnable {
	final Audio230753 audio;
	final AudioItem item;

	Audio230753$18(Audio230753 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback without track info: only the title and description come from the item.
		audio.removeDialog(3);
		Audio230753.access$5100(audio);
		Audio230753.access$5300(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio230753.access$4900(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
