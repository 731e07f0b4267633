package com.fendanor.misharirashidalafasyoffline;

/**
 * Told of each change to the status of an item in an audio cache.
 */
public interface StatusListener
{
    void onStatusChanged ( String key, CacheItem.CacheStatus status );
}
