package com.fendanor.misharirashidalafasyoffline;

import android.os.Binder;

/**
 * The binder handed to clients in this process, giving them the service itself.
 *
 * @param <T> The type of the service.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder ( T service )
    {
        this.service = service;
    }

    public T getService ()
    {
        return service;
    }
}
