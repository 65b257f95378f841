/*
 * serviceReference.get() returns null once the service has been collected, so a client must check
 * it on each use.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the weak reference keeps the binder from holding it alive. */
public class ServiceBinder<S> extends Binder {
    final WeakReference<S> serviceReference;

    ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
