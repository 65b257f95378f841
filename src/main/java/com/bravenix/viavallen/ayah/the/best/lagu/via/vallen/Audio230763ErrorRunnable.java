/*
 * Failure path of the Audio230763 track-info lookup: the getting-info dialog goes away and a long
 * toast reports that track info could not be fetched.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.widget.Toast;

final class Audio230763ErrorRunnable implements Runnable {
	final Audio230763 owner;

	@Override
	public void run() {
		owner.removeDialog(Audio230763.DIALOG_GETTING_INFO);
		// No info dialog opens here.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio230763ErrorRunnable(Audio230763 owner) {
		this.owner = owner;
	}
}
