/*
 * Failure end of an Audio230767 track-info lookup; the screen's track fields and showingTrackInfo
 * keep their values.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.widget.Toast;

/**
 * This removes the progress dialog and shows a long toast, without resetting track info or opening
 * the track-info dialog.
 */
final class Audio230767ErrorRunnable implements Runnable {
	private final Audio230767 outer;

	Audio230767ErrorRunnable(final Audio230767 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		// removeDialog drops the cached dialog instance as well, so the next lookup builds the
		// progress dialog anew.
		outer.removeDialog(Audio230767.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
