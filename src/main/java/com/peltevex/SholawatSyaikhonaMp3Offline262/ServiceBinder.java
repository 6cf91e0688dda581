/*
 * Wraps a service object in a Binder so that a bound client in the same process can call it
 * directly.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.os.Binder;

/**
 * Hands a bound client the service's API.
 */
class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
