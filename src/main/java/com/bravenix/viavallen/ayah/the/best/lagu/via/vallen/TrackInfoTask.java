package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.os.AsyncTask;

/**
 * A screen's "Track info" lookup, which the screen keeps while it runs and cancels when it goes:
 * a live stream's statistics or a file's tags.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
