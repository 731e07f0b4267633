package com.fendanor.misharirashidalafasyoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a file over HTTP into a temporary path, moves it to its destination once complete and
 * reports each step as a local broadcast.
 */
public class FileDownloader extends IntentService
{
    /**
     * The least time between two progress broadcasts, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * The local broadcast manager used to send download events.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set once the service is destroyed, ending the download under way.
     */
    private volatile boolean cancelled;

    public FileDownloader ()
    {
        super ( "FileDownloader" );
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance ( this );
    }

    @Override
    public void onDestroy ()
    {
        // Tell the copy loop to stop
        cancelled = true;

        super.onDestroy();
    }

    /**
     * Download the file named by FROM_URI to TO_PATH.
     *
     * @param intent The intent holding the download request.
     */
    @Override
    protected void onHandleIntent ( Intent intent )
    {
        String from = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI" );
        String to = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH" );
        String acceptHeader = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.ACCEPT_HEADER" );
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra (
            "com.fendanor.misharirashidalafasyoffline.extra.UNACCEPTABLE_MIME_TYPES" );

        // Keep a file already at the destination unless told to overwrite it
        File toFile = new File ( to );
        if ( ! intent.getBooleanExtra ( "com.fendanor.misharirashidalafasyoffline.extra.OVERWRITE", false )
                && toFile.exists() )
        {
            broadcastDownloaded ( intent );
            return;
        }

        // Notify any listeners that the download started
        broadcastManager.sendBroadcast (
            createBroadcast ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.DOWNLOADING", intent ) );

        // The file is written to the temporary path and moved to the destination when complete
        File tempFile = new File ( AudioCacheMap.toTempPath ( to ) );
        HttpURLConnection connection = null;
        try
        {
            connection = ( HttpURLConnection ) new URL ( from ).openConnection();
            if ( acceptHeader != null )
            {
                connection.setRequestProperty ( "Accept", acceptHeader );
            }

            // Check for a failing HTTP status
            int status = connection.getResponseCode();
            if ( status >= 400 )
            {
                broadcastError ( intent, getString ( R.string.download_http_error, status ) );
                return;
            }

            // Check the MIME type, ignoring any parameters after a ';'
            String contentType = connection.getContentType();
            if ( contentType != null && unacceptableMimeTypes != null )
            {
                String mimeType = contentType.split ( ";" )[0].trim();
                for ( String unacceptable : unacceptableMimeTypes )
                {
                    if ( mimeType.equalsIgnoreCase ( unacceptable ) )
                    {
                        broadcastError ( intent, getString ( R.string.download_unacceptable_type, mimeType ) );
                        return;
                    }
                }
            }

            // The content length is -1 when unknown
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = SystemClock.elapsedRealtime() - PROGRESS_INTERVAL;

            // Copy the answer to the temporary file until it ends or the service is destroyed
            try ( InputStream in = connection.getInputStream();
                  OutputStream out = new FileOutputStream ( tempFile ) )
            {
                byte[] buffer = new byte[8192];
                int count;
                while ( ! cancelled && ( count = in.read ( buffer ) ) != -1 )
                {
                    out.write ( buffer, 0, count );
                    progressBytes += count;

                    // Report the progress now and then
                    long now = SystemClock.elapsedRealtime();
                    if ( now - lastProgressTime >= PROGRESS_INTERVAL )
                    {
                        lastProgressTime = now;
                        broadcastProgress ( intent, progressBytes, totalBytes );
                    }
                }
            }

            // Drop the partial file if the service was destroyed first
            if ( cancelled )
            {
                tempFile.delete();
                broadcastManager.sendBroadcast ( createBroadcast (
                    "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.CANCELLED", intent ) );
                return;
            }

            // Move the complete file to its destination
            if ( ! tempFile.renameTo ( toFile ) )
            {
                throw new IOException ( "Unable to move " + tempFile + " to " + toFile );
            }

            broadcastDownloaded ( intent );
        }
        catch ( IOException e )
        {
            tempFile.delete();
            broadcastError ( intent, getString ( R.string.download_failed, e.toString() ) );
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Create a download event naming the file of the request.
     *
     * @param action  The action of the event.
     * @param request The intent holding the download request.
     * @return The event with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME set.
     */
    private Intent createBroadcast ( String action, Intent request )
    {
        Intent intent = new Intent();
        intent.setAction ( action );
        intent.addCategory ( Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI",
                          request.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI" ) );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH",
                          request.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH" ) );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUDIO_CACHE_FILENAME",
                          request.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUDIO_CACHE_FILENAME" ) );
        return intent;
    }

    /**
     * Broadcast how many bytes have arrived.
     */
    private void broadcastProgress ( Intent request, long progressBytes, long totalBytes )
    {
        Intent intent = createBroadcast ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.PROGRESS",
                                          request );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.PROGRESS_BYTES", progressBytes );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TOTAL_BYTES", totalBytes );
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * Broadcast that the file is at its destination, echoing the autoplay extras.
     */
    private void broadcastDownloaded ( Intent request )
    {
        Intent intent = createBroadcast ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.DOWNLOADED",
                                          request );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY",
                          request.getBooleanExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY", false ) );
        PendingIntent autoplayIntent = request.getParcelableExtra (
                                           "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY_INTENT" );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY_INTENT", autoplayIntent );
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * Broadcast that the download failed.
     */
    private void broadcastError ( Intent request, String message )
    {
        Intent intent = createBroadcast ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.ERROR",
                                          request );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.ERROR_MESSAGE", message );
        broadcastManager.sendBroadcast ( intent );
    }
}
