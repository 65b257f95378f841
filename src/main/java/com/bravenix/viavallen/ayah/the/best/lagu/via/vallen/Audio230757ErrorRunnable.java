/*
 * Failure path of the track-info lookup on the Audio230757 screen: it closes dialog 3 and shows a
 * long toast saying track info is unavailable.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.widget.Toast;

final class Audio230757ErrorRunnable implements Runnable {
	final Audio230757 owner;

	@Override
	public void run() {
		owner.removeDialog(3);
		// No info dialog opens here.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio230757ErrorRunnable(Audio230757 owner) {
		this.owner = owner;
	}
}
