/*
 * Both checks read the external storage state fresh on each call: reading is allowed when storage
 * is mounted or mounted read-only, writing only when it is fully mounted.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.os.Environment;

/** Whether the offline cache's external storage can be read or written. */
final class StorageUtils {
    private StorageUtils() {
    }

    static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
