package com.tordator.btsmusicoffline.fullbass;

import android.os.Binder;

/**
 * Hands the bound service itself to clients in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }

}
