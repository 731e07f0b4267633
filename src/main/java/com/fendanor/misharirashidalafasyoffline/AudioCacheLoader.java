package com.fendanor.misharirashidalafasyoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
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

    @Override
    protected void onHandleIntent ( Intent intent )
    {
        // TODO
    }
}
