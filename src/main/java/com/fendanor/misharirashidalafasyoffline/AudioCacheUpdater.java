package com.fendanor.misharirashidalafasyoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a named cache that is not the current one, and saves that cache.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * The local broadcast manager used to send update events.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set once the service is destroyed, cancelling the update under way.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater ()
    {
        super ( "AudioCacheUpdater" );
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance ( this );

        // Started with startForegroundService, so enter the foreground at once
        AudioCacheSaver.enterForeground ( this );
    }

    @Override
    public void onDestroy ()
    {
        // Tell an update under way not to save
        cancelled = true;

        super.onDestroy();
    }

    /**
     * Mark KEY downloaded at PATH in the cache named AUDIO_CACHE_FILENAME and save that cache.
     *
     * @param intent The intent holding the update request.
     */
    @Override
    protected void onHandleIntent ( Intent intent )
    {
        if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals (
                intent.getAction() ) )
        {
            String filename = intent.getStringExtra (
                                  "com.fendanor.misharirashidalafasyoffline.extra.AUDIO_CACHE_FILENAME" );
            String key = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.KEY" );
            String path = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.PATH" );

            try
            {
                // Use the registered cache, else the one saved under this name, else a new one
                AudioCacheMap map = AudioCacheService.getCache ( filename );
                if ( map == null )
                {
                    try
                    {
                        map = AudioCacheLoader.read ( this, filename );
                    }
                    catch ( FileNotFoundException e )
                    {
                        map = new AudioCacheMap ( AudioCacheService.getDefaultCacheSize(), null );
                    }
                }

                // Check if the service was destroyed first
                if ( cancelled )
                {
                    broadcast ( "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.broadcast.CANCELLED", intent );
                    return;
                }

                // Record the downloaded file and save the cache
                map.setDownloaded ( key, true );
                map.setPath ( key, path );
                map.setStatus ( key, CacheItem.CacheStatus.DOWNLOADED );
                AudioCacheSaver.write ( this, filename, map );

                broadcast ( "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.broadcast.SAVED", intent );
            }
            catch ( IOException e )
            {
                broadcast ( "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.broadcast.ERROR", intent );
            }
        }
    }

    /**
     * Broadcast an update event with the KEY, PATH and autoplay extras of the request.
     *
     * @param action  The action of the event.
     * @param request The intent holding the update request.
     */
    private void broadcast ( String action, Intent request )
    {
        Intent intent = new Intent();
        intent.setAction ( action );
        intent.addCategory ( Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.KEY",
                          request.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.KEY" ) );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.PATH",
                          request.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.PATH" ) );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY",
                          request.getBooleanExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY", false ) );
        PendingIntent autoplayIntent = request.getParcelableExtra (
                                           "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY_INTENT" );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY_INTENT", autoplayIntent );
        broadcastManager.sendBroadcast ( intent );
    }
}
