/*
 * Wraps one service instance in a Binder so that a client in the same process can call the service
 * directly after binding.
 */
package com.elralia.com;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: it hands the service itself to a client bound in the
 * app.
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
