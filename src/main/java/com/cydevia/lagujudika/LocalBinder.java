package com.cydevia.lagujudika;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 * The reference is weak so a client's binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Callers must check get() for null: it returns null once the service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
