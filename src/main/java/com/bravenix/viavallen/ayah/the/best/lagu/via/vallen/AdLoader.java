/*
 * Keeps a screen's ad area out of view: loadInto hides the given layout and does nothing for a
 * null one, and resume does nothing at all.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build has none of: the ad area stays empty and hidden.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
