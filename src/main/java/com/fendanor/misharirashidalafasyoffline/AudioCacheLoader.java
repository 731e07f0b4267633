package com.fendanor.misharirashidalafasyoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved audio cache from the app's files and registers it under its name.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader ()
    {
        super ( "AudioCacheLoader" );
    }

    /**
     * Set when the service is destroyed before a load is reported.
     */
    private volatile boolean cancelled;

    /**
     * Read the cache saved in the app's file of this name by AudioCacheSaver.write.
     *
     * @param context  The context that owns the file.
     * @param filename The name of the cache.
     * @return A new map holding the saved items.
     * @throws java.io.FileNotFoundException If there is no such file.
     * @throws IOException If the file can't be read.
     */
    static AudioCacheMap read ( Context context, String filename ) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap ( AudioCacheService.getDefaultCacheSize(), null );
        try ( DataInputStream in = new DataInputStream ( new BufferedInputStream (
                context.openFileInput ( filename ) ) ) )
        {
            for ( int count = in.readInt(); count > 0; --count )
            {
                CacheItem item = new CacheItem ( in.readUTF() );
                item.path = in.readUTF();
                item.priority = in.readInt();
                item.downloaded = in.readBoolean();
                item.status = item.downloaded ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.READY;
                map.put ( item.key, item );
            }
        }
        return map;
    }

    /**
     * Read the cache named by the FILENAME extra, register it and report LOADED, FILE_NOT_FOUND,
     * ERROR or CANCELLED, echoing the MERGE_AND_DELETE flag.
     */
    @Override
    protected void onHandleIntent ( Intent intent )
    {
        // Fetch the name of the cache to load
        String filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );
        String action;
        AudioCacheMap map = null;

        // Read the saved cache
        try
        {
            map = read ( this, filename );
            action = "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.LOADED";
        }
        catch ( FileNotFoundException e )
        {
            action = "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch ( IOException e )
        {
            action = "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.ERROR";
        }

        // A service destroyed meanwhile reports the load as cancelled and registers nothing
        if ( cancelled )
        {
            action = "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.CANCELLED";
        }
        else if ( map != null )
        {
            // Make the loaded cache available under its name
            AudioCacheService.registerCache ( filename, map );
        }

        // Tell the audio cache service how the load turned out
        Intent result = new Intent ( action );
        result.addCategory ( Intent.CATEGORY_DEFAULT );
        result.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME", filename );
        result.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.MERGE_AND_DELETE",
                          intent.getBooleanExtra ( "com.fendanor.misharirashidalafasyoffline.extra.MERGE_AND_DELETE", false ) );
        LocalBroadcastManager.getInstance ( this ).sendBroadcast ( result );
    }

    /**
     * Mark a load still under way as cancelled.
     */
    @Override
    public void onDestroy ()
    {
        cancelled = true;
        super.onDestroy();
    }
}
