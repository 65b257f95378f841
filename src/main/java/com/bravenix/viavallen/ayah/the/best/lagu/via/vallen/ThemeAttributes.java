/*
 * Resolves attributes against a context's theme. getColor reads one attribute through a TypedArray
 * and the colour helpers build on it, while getThemeStyle gives a wrapped context whose theme
 * those helpers can read.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the theme. */
final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The resource an attribute of the theme names, or 0. */
    static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so an attribute that points at another attribute
        // yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with a style laid over its theme. */
    static Context getThemeStyle(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The colour of text in a themed context. */
    static int getThemeColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed halfway to the themed context's primary colour, for what is off. */
    static int getBlendedColor(Context themed, int color) {
        // Each channel lands midway: white blended with a black primary gives 0xFF7F7F7F.
        return ColorUtils.blendARGB(color, getColor(themed, R.attr.colorPrimary), 0.5f);
    }

    static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            // A missing attribute gives 0, which is fully transparent; recycle returns the array
            // to the shared pool.
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
