package com.ixnetix.sara;

import android.os.Binder;

// What a bound service hands to the clients that bind to it: the service itself
public class ServiceBinder<S> extends Binder {
    /**
     * A plain local Binder: only clients in the same process can reach this.
     */
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
