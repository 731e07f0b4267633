package com.fendanor.misharirashidalafasyoffline;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache by key, holding at most its capacity of items. Past that the least
 * recently used item is dropped and its file deleted.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
{
    /**
     * Told whether the file of a dropped item was deleted.
     */
    public interface DeleteListener
    {
        void onDeleteResult ( String key, String path, boolean deleted );
    }

    /**
     * A map that stands for no cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap ( 0, null );

    /**
     * The listener told of status changes, or null.
     */
    StatusListener statusListener;

    /**
     * The listener told of the deletion of dropped items' files, or null.
     */
    DeleteListener deleteListener;

    /**
     * The most items the map holds.
     */
    private final int capacity;

    public AudioCacheMap ( int capacity, DeleteListener deleteListener )
    {
        super ( 16, 0.75f, true );
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The path where a file downloads before it is complete.
     *
     * @param path The path of the complete file.
     * @return The temporary path, or empty for an empty path.
     */
    static String toTempPath ( String path )
    {
        return ( path == null || path.length() == 0 ) ? "" : path + ".part";
    }

    /**
     * Drop the least recently used item once the map holds more than its capacity.
     */
    @Override
    protected boolean removeEldestEntry ( Map.Entry<String, CacheItem> eldest )
    {
        if ( size() <= capacity )
        {
            return false;
        }

        final String key = eldest.getKey();
        final String path = eldest.getValue().path;

        // Delete the dropped item's file, if it has one
        if ( path != null && path.length() > 0 && new File ( path ).exists() )
        {
            new FileDeleter ( new FileDeleter.DeleteCallback()
            {
                @Override
                public void onResult ( boolean deleted )
                {
                    if ( deleteListener != null )
                    {
                        deleteListener.onDeleteResult ( key, path, deleted );
                    }
                }
            } ).execute ( path );
        }
        return true;
    }

    /**
     * Get the item of this key, adding it when absent.
     */
    private CacheItem obtain ( String key )
    {
        CacheItem item = get ( key );
        if ( item == null )
        {
            item = new CacheItem ( key );
            put ( key, item );
        }
        return item;
    }

    public synchronized boolean contains ( String key )
    {
        return containsKey ( key );
    }

    /**
     * @return The item of this key, or an empty item if there is none.
     */
    public synchronized CacheItem getItem ( String key )
    {
        CacheItem item = get ( key );
        return ( item != null ) ? item : CacheItem.empty();
    }

    /**
     * Set the status of an item, adding it when absent, and tell the status listener of a change.
     */
    public synchronized void setStatus ( String key, CacheItem.CacheStatus status )
    {
        boolean added = ! containsKey ( key );
        CacheItem item = obtain ( key );
        if ( added || item.status != status )
        {
            item.status = status;
            if ( statusListener != null )
            {
                statusListener.onStatusChanged ( key, status );
            }
        }
    }

    public synchronized void setPriority ( String key, int priority )
    {
        obtain ( key ).priority = priority;
    }

    public synchronized void setPriorityAndStatus ( String key, int priority, CacheItem.CacheStatus status )
    {
        setPriority ( key, priority );
        setStatus ( key, status );
    }

    public synchronized void setDownloaded ( String key, boolean downloaded )
    {
        obtain ( key ).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded ( String key )
    {
        CacheItem item = get ( key );
        return item != null && item.downloaded;
    }

    public synchronized void setPath ( String key, String path )
    {
        obtain ( key ).path = path;
    }

    /**
     * @return The path of the item's file, or empty if there is none.
     */
    public synchronized String getPath ( String key )
    {
        CacheItem item = get ( key );
        return ( item != null && item.path != null ) ? item.path : "";
    }

    /**
     * @return Where the item's file lies while it downloads, or empty if it has no path.
     */
    public synchronized String getTempPath ( String key )
    {
        return toTempPath ( getPath ( key ) );
    }

    /**
     * Create a path in the cache directory unique to the key, keeping the key's file extension.
     */
    public String createPath ( String key )
    {
        StringBuilder name = new StringBuilder();
        try
        {
            for ( byte b : MessageDigest.getInstance ( "SHA-1" ).digest ( key.getBytes ( "UTF-8" ) ) )
            {
                name.append ( String.format ( "%02x", b ) );
            }
        }
        catch ( NoSuchAlgorithmException | java.io.UnsupportedEncodingException e )
        {
            throw new IllegalStateException ( e );
        }

        // Keep a short extension such as .mp3 from the key's last segment
        String last = key.substring ( key.lastIndexOf ( '/' ) + 1 );
        int query = last.indexOf ( '?' );
        last = ( query >= 0 ) ? last.substring ( 0, query ) : last;
        int dot = last.lastIndexOf ( '.' );
        if ( dot >= 0 && last.length() - dot <= 6 )
        {
            name.append ( last.substring ( dot ) );
        }
        return new File ( getDirectory(), name.toString() ).getAbsolutePath();
    }

    /**
     * The folder of the cached files: under the process's temporary folder, which on Android is
     * the app's cache folder.
     */
    public String getDirectory ()
    {
        return new File ( System.getProperty ( "java.io.tmpdir" ), "audio_cache" ).getAbsolutePath();
    }

    /**
     * Take in the other map's items, replacing those of the same key.
     */
    public synchronized void merge ( AudioCacheMap other )
    {
        synchronized ( other )
        {
            for ( CacheItem item : other.values() )
            {
                put ( item.key, item.copy() );
            }
        }
    }
}
