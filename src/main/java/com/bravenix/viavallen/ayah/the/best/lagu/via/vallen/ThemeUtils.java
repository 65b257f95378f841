/*
 * Both lookups use the given context: the accent colour is read from the theme's colorAccent
 * attribute, and the name is a fixed string resource.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.content.Context;

/** The app's theme as the screens name it. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme's accent colour. */
    static int getDefaultTheme(Context context) {
        return ThemeAttributes.getColor(context, R.attr.colorAccent);
    }

    /** The app's name, whatever the accent colour. */
    static String getThemeName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
