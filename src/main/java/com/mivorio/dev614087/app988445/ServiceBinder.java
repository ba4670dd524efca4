/*
 * Wraps a service in a weak reference for local binding; serviceRef.get() returns null once the
 * service has been collected.
 */
package com.mivorio.dev614087.app988445;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its clients. The service is held weakly, so a
 * binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
