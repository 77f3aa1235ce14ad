/*
 * Holds the service only weakly, so a client keeping the binder doesn't keep the service
 * reachable; serviceReference.get() returns null once the service is collected.
 */
package com.Tortera.rinto;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a bound service; it gives them the service itself.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
