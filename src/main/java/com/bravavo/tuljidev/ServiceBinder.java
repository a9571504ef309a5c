package com.bravavo.tuljidev;

import android.os.Binder;

/**
 * ServiceBinder
 * Hands a bound client the service itself (local binding, same process).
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
