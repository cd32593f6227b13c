/*
 * Lets a bound client reach the service object through serviceReference without the binder holding
 * a strong reference.
 */
package com.dalrinor.topnokiaringtone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; get() may then return null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Final, so one binder always refers to the same service.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
