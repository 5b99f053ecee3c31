package com.brilenor.kaliasiska.skareggae;

import android.os.Binder;

/**
 * The binder a bound client gets a local service from.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
