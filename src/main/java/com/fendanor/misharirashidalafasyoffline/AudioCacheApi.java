/*
 * Declares the calls a bound client makes on an audio cache, keyed by item: setting priority,
 * status or pinning, asking whether an item is held or downloaded and where its files lie,
 * starting a download, and deleting an item.
 */
package com.fendanor.misharirashidalafasyoffline;

import android.app.PendingIntent;

/**
 * The item calls an audio cache offers to its bound clients.
 */
public interface AudioCacheApi
{
    void setItemPriority ( String key, int priority );

    void setItemPriorityStatus ( String key, int priority, CacheItem.CacheStatus status );

    void setItemStatus ( String key, CacheItem.CacheStatus status );

    void setItemPinned ( String key, boolean pinned );

    String getCacheDirectory ();

    boolean containsItem ( String key );

    boolean isDownloaded ( String key );

    CacheItem getItem ( String key );

    String getItemPath ( String key );

    String getItemTempPath ( String key );

    boolean download ( String audioUri );

    boolean startDownload ( String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent );

    boolean deleteItem ( String key );
}
