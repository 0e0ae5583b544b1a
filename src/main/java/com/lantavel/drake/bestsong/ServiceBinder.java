/*
 * Wraps a service in a weak reference for its clients. serviceRef is set once in the constructor,
 * and its get() returns null once the service has been garbage collected.
 */
package com.lantavel.drake.bestsong;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: it carries only a weak reference to the service,
 * so a client that keeps the binder does not keep a destroyed service alive. A client that finds
 * the reference cleared has no service.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
