package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.widget.Toast;

/**
 * This removes dialog 3 and shows a long toast, without resetting track info or opening dialog 2.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio230767 outer;

	TrackInfoErrorRunnable(final Audio230767 audio230767) {
		this.outer = audio230767;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
