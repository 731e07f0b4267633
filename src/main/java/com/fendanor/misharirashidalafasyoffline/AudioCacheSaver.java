package com.fendanor.misharirashidalafasyoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves a registered audio cache to the app's files under its name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver ()
    {
        super ( "AudioCacheSaver" );
    }

    /**
     * Set when the service is destroyed before a save is reported.
     */
    private volatile boolean cancelled;

    /**
     * Write a cache to the app's file of this name, in the format AudioCacheLoader.read reads.
     *
     * @param context  The context that owns the file.
     * @param filename The name of the cache.
     * @param map      The cache to write.
     * @throws IOException If the file can't be written.
     */
    static void write ( Context context, String filename, AudioCacheMap map ) throws IOException
    {
        try ( DataOutputStream out = new DataOutputStream ( new BufferedOutputStream (
                context.openFileOutput ( filename, Context.MODE_PRIVATE ) ) ) )
        {
            synchronized ( map )
            {
                out.writeInt ( map.size() );
                for ( CacheItem item : map.values() )
                {
                    out.writeUTF ( item.key );
                    out.writeUTF ( item.path != null ? item.path : "" );
                    out.writeInt ( item.priority );
                    out.writeBoolean ( item.downloaded );
                }
            }
        }
    }

    /**
     * Move a service started with startForegroundService into the foreground, on the audio_cache
     * channel that AudioCacheService creates.
     *
     * @param service The service to move.
     */
    static void enterForeground ( Service service )
    {
        service.startForeground ( R.id.audio_cache_notification,
                                  new NotificationCompat.Builder ( service, "audio_cache" )
                                      .setSmallIcon ( android.R.drawable.stat_sys_download )
                                      .setCategory ( NotificationCompat.CATEGORY_SERVICE )
                                      .setShowWhen ( false )
                                      .build() );
    }

    /**
     * Enter the foreground at once, as a service started with startForegroundService must.
     */
    @Override
    public void onCreate ()
    {
        super.onCreate();
        enterForeground ( this );
    }

    /**
     * Write the cache registered under the FILENAME extra and report SAVED, ERROR or CANCELLED.
     */
    @Override
    protected void onHandleIntent ( Intent intent )
    {
        // Fetch the name of the cache to save
        String filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );
        String action = "com.fendanor.misharirashidalafasyoffline.AudioCacheSaver.broadcast.ERROR";

        // Write the map registered under this name, if there is one
        AudioCacheMap map = AudioCacheService.getCache ( filename );
        if ( map != null )
        {
            try
            {
                write ( this, filename, map );
                action = "com.fendanor.misharirashidalafasyoffline.AudioCacheSaver.broadcast.SAVED";
            }
            catch ( IOException e )
            {
                // Reported as an error below
            }
        }

        // A service destroyed meanwhile reports the save as cancelled
        if ( cancelled )
        {
            action = "com.fendanor.misharirashidalafasyoffline.AudioCacheSaver.broadcast.CANCELLED";
        }

        // Tell the audio cache service how the save turned out
        Intent result = new Intent ( action );
        result.addCategory ( Intent.CATEGORY_DEFAULT );
        result.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME", filename );
        LocalBroadcastManager.getInstance ( this ).sendBroadcast ( result );
    }

    /**
     * Mark a save still under way as cancelled.
     */
    @Override
    public void onDestroy ()
    {
        cancelled = true;
        super.onDestroy();
    }
}
