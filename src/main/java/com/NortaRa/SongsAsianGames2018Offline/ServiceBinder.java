/*
 * Lets a bound client reach the service instance without the binder keeping that instance alive.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It holds the service
 * weakly, so serviceRef.get() may return null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
