package com.calvotro.marshmello.songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands its clients; it holds the service weakly.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
