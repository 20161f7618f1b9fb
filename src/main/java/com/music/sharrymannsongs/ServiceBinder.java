package com.music.sharrymannsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients get the service from serviceRef; the
 * weak reference keeps a bound client from holding a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // get() returns null once the service has been collected. Clients must check for null
        // before use.
        serviceRef = new WeakReference<>(service);
    }
}
