package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.widget.Toast;

final class Audio230757ErrorRunnable implements Runnable {
	final Audio230757 owner;

	@Override
	public void run() {
		owner.removeDialog(3);
		// Toast length 1 is Toast.LENGTH_LONG; no info dialog opens here.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio230757ErrorRunnable(Audio230757 owner) {
		this.owner = owner;
	}
}
