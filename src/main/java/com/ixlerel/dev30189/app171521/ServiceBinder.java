/*
 * A client in the same process gets the service object straight from onBind's result, as
 * AudioCacheTest's bind does.
 */
package com.ixlerel.dev30189.app171521;

import android.os.Binder;

/** A local Binder that hands a bound client the service itself. */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
