/*
 * Runs when track info can't be obtained: it drops dialog 3 on the audio screen and shows a long
 * failure toast instead of the info dialog.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.widget.Toast;

final class Audio230753ErrorRunnable implements Runnable {
	final Audio230753 audio;

	Audio230753ErrorRunnable(Audio230753 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the failure toast.
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
