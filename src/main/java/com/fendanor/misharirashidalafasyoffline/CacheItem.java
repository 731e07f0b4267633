package com.fendanor.misharirashidalafasyoffline;

/**
 * An item of an audio cache: the key of an audio file, where it is stored and how far it got.
 */
public class CacheItem
{
    /**
     * The states an item goes through.
     */
    public enum CacheStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The key of the item, usually the URI of the audio file.
     */
    String key;

    /**
     * The path of the item's file, or empty when none is assigned.
     */
    String path = "";

    /**
     * The status of the item.
     */
    CacheStatus status = CacheStatus.READY;

    /**
     * The priority of the item.
     */
    int priority;

    /**
     * True if the item's file is downloaded and kept for offline use.
     */
    boolean downloaded;

    CacheItem ( String key )
    {
        this.key = key;
    }

    /**
     * Create an item that stands for no item.
     *
     * @return An item with an empty key and path.
     */
    public static CacheItem empty ()
    {
        return new CacheItem ( "" );
    }

    /**
     * Copy this item.
     *
     * @return An item with the same values.
     */
    CacheItem copy ()
    {
        CacheItem item = new CacheItem ( key );
        item.path = path;
        item.status = status;
        item.priority = priority;
        item.downloaded = downloaded;
        return item;
    }
}
