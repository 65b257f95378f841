/*
 * Removes the player's progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.widget.Toast;

final class Audio305789ErrorRunnable
	implements Runnable
{

	Audio305789ErrorRunnable(Audio305789 player)
	{
		owner = player;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio305789.DIALOG_PROGRESS);
		// Dismisses the progress dialog first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio305789 owner;
}
