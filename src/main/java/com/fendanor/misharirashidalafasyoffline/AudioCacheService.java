/*
 * Keeps an in-memory audio cache map alive inside an Android service that can be both started and
 * bound, and coordinates helper services that download audio files, save and load caches, and
 * record downloads into caches that are not current. Requests arrive as start intents handled in
 * onStartCommand or as direct calls through the binder. Results come back as local broadcasts
 * caught by four inner receivers, which update item status, the pending-download set and the
 * active-download count, then re-broadcast the outcome under the service's own AudioCache actions.
 * Named caches live in a static registry shared by every instance, and savingFilename and
 * loadingFilename make a repeated save or load of the same name a no-op while one is running.
 * Foreground status is held while downloads are counted and dropped, after saving any unsaved
 * changes, when the count returns to zero.
 */
package com.fendanor.misharirashidalafasyoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a service that allows audio caches to be retained independently of the activity.
 * It is also used when downloading audio track files.
 *
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * The notification manager that supports the notifications for this service.
     */
    private NotificationManager notificationManager;

    /**
     * The item containing the set of properties used to create notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The number of downloads of audio files currently active.
     */
    private int activeDownloads;

    /**
     * The local broadcast manager used to send and receive events.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The receiver used to catch file download events.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * A receiver used to catch details about cache saves and other events performed in the background.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * A receiver to catch details about cache loads performed in the background.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * A receiver to catch details about a cache updates performed in the background.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The cache that is currently being edited.
     */
    AudioCacheMap cache;

    /**
     * The name of the currently active cache.
     */
    String currentFilename = "";

    /**
     * The name of the cache being saved.
     */
    private String savingFilename;

    /**
     * The name of the cache being loaded.
     */
    private String loadingFilename;

    /**
     * The name of a cache waiting to be loaded.
     */
    private String queuedFilename = "";

    /**
     * A set of URIs that are queued and pending download.
     */
    private Set<String> pendingDownloads;

    /**
     * An optional listener for status changes.
     */
    private StatusListener listener;

    /**
     * The last time the cache was changed or loaded.
     */
    private long lastLoadTime;

    /**
     * The time the last completed save was started.
     */
    private long lastSaveTime;

    /**
     * The time the save in progress was started.
     */
    private long saveStartTime;

    /**
     * The platform creates services through a public no-argument constructor. The field
     * initializers and the instance block that builds the default cache run as part of this
     * constructor, in textual order, before onCreate is ever called.
     */
    public AudioCacheService ()
    {
    }

    /**
     * The default maximum number of items in an audio cache.
     *
     * @return The default cache size.
     */
    static int getDefaultCacheSize ()
    {
        // This is the capacity handed to every AudioCacheMap the service creates itself: in the
        // instance block, in onCreate when the field is empty, and in switchCache when a name has
        // no registered map.
        return 1024;
    }

    /**
     * A logical reference to the registry of audio cache objects, indexed by name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Count a new download and show the notification, moving the service into the foreground.
     *
     * @param notification A pre-built notification.
     */
    private void showForegroundNotification ( Notification notification )
    {
        // Update the number of active downloads.
        ++activeDownloads;

        // Show the notification to the user and change the notification to a foreground service.
        startForeground ( R.id.audio_download_notification, notification );
    }

    /**
     * Add the specified URI to the set of pending downloads.
     *
     * @param fromUri The URI of a pending download.
     */
    private void addPending ( String fromUri )
    {
        // Create the set of pending download URIs if it doesn't exist
        if ( pendingDownloads == null )
        {
            // The set is created lazily, and every receiver sets it back to null once its last URI
            // is removed, so null and empty both mean nothing is pending. ArraySet ignores a
            // second add of the same URI. That matters because startDownload and the DOWNLOADING
            // event both add the same URI.
            pendingDownloads = new ArraySet<>();
        }

        // Add this download URI to the set of downloads pending.
        pendingDownloads.add ( fromUri );
    }

    /**
     * Indicate whether a download job for the specified URI has been queued and is pending.
     *
     * @param uri The URI for the download.
     * @return True if a job for this URI is queued, false otherwise.
     */
    final boolean isPending ( String uri )
    {
        // The check is null-safe on both sides: a null set or a null URI answers false.
        // startDownload relies on a true answer to avoid launching a second downloader for the
        // same URI. The receivers use it to decide whether an event for a non-current cache still
        // owes a decrement of activeDownloads.
        return ( pendingDownloads != null && uri != null && pendingDownloads.contains ( uri ) );
    }

    /**
     * Change the audio cache being worked with to the one named.
     *
     * @param filename The name of an audio cache. If no cache of that name is registered, a new cache is used.
     * @param merge True to merge the current cache into the named one, false to simply switch to it.
     */
    final void switchCache ( String filename, boolean merge )
    {
        // Find the cache that was saved in memory
        AudioCacheMap savedMap = getCache ( filename );

        // Check if no map was found
        if ( savedMap == null )
        {
            // Create a new cache and store it in the registry
            cache = new AudioCacheMap ( getDefaultCacheSize(), deleteListener );
            // The AudioCacheMap constructor only takes the delete listener, so the status listener
            // is attached separately here. Without it, status changes on the new map would not
            // stamp lastLoadTime, would not be broadcast and would not reach the optional
            // listener.
            cache.statusListener = statusListener;
            // The map is registered before loadFile runs, so getCache(filename) returns this empty
            // map at once and a second switchCache to the same name reuses it instead of creating
            // another. loadFile itself skips the request when the name is already recorded in
            // loadingFilename.
            registerCache ( filename, cache );

            // Schedule a load for this cache, making its contents available as soon as it becomes available
            loadFile ( filename );
        }
        else
        {
            // Update the delete listener and status listener
            savedMap.deleteListener = deleteListener;
            // A map taken from the static registry may have had its listeners cleared by
            // onDestroy, or set by an earlier service instance. Both listeners are therefore
            // rebound to this instance before the map becomes current. For example, with merge
            // true, current map A and registered map B, A's entries are merged into B and B
            // becomes current; with merge false, A is simply left behind.
            savedMap.statusListener = statusListener;

            // Check if the saved map should take in the contents of a different current map
            if ( merge && cache != null && savedMap != cache )
            {
                // Update the contents of the saved map with those in the default map
                savedMap.merge ( cache );
            }

            // Make the saved map the default map
            cache = savedMap;
        }

        // Indicate the current cache is now the one named
        currentFilename = filename;
    }

    /**
     * Create the service, initializing the audio caching behavior.
     */
    @Override
    public void onCreate()
    {
        // onCreate runs once per instance, before any onStartCommand or onBind. Everything set up
        // here therefore exists before the first request arrives: the broadcast manager used by
        // every broadcast method, the notification channel and the four receivers.
        super.onCreate();

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance ( this );

        // Create and register the notification channel used by audio downloads.
        notificationManager = (NotificationManager) getSystemService ( Context.NOTIFICATION_SERVICE );
        // Notification channels exist only from Android O. The channel id audio_cache created here
        // must match the id passed to NotificationCompat.Builder in getNotificationBuilder, or the
        // download notifications will not appear on O and later. Low importance keeps progress
        // updates silent. Older versions ignore the builder's channel id.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Create a new notification channel with low importance (no sound) and add it to the notification manager.
            NotificationChannel notificationChannel = new NotificationChannel ( "audio_cache",
                                                      getString ( R.string.audio_manager_notification_channel ),
                                                      android.app.NotificationManager.IMPORTANCE_LOW );

            // Prevent the notification from being shown on the lock screen.
            notificationChannel.setLockscreenVisibility ( Notification.VISIBILITY_SECRET );

            // Prevent the notification from showing a badge on the app's icon.
            notificationChannel.setShowBadge ( false );

            // Prevent the notification from displaying or using a light
            notificationChannel.enableLights ( false );

            // Prevent the notification from vibrating the device.
            notificationChannel.enableVibration ( false );

            // Add the notification channel to the system so it can be used.
            notificationManager.createNotificationChannel ( notificationChannel );
        }

        // Initialize the audio cache if it hasn't been set
        if ( cache == null || cache == AudioCacheMap.EMPTY )
        {
            // The instance block has normally built a map already, so this branch runs only when
            // the field is null or holds AudioCacheMap.EMPTY. The status listener is attached on
            // the next line either way, because the instance block ran before statusListener was
            // assigned.
            cache = new AudioCacheMap ( getDefaultCacheSize(), deleteListener );
        }

        // Start listening to cache status changes
        cache.statusListener = statusListener;

        // Check if no receiver currently exists
        if ( downloaderReceiver == null )
        {
            // Define the events to match and the handler for the audio cacher
            IntentFilter intentFilter =
                new IntentFilter ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.DOWNLOADED" );
            // One filter covers all five FileDownloader outcomes. A single onReceive then branches
            // on the action string. The DEFAULT category lets broadcasts that carry
            // CATEGORY_DEFAULT match, since every category on an intent must appear in the filter.
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            // The receiver is created only while the field is null, so a receiver of the same kind
            // is never registered twice on this instance.
            downloaderReceiver = new FileDownloaderReceiver();

            // Register this receiver so it starts receiving messages.
            if ( downloaderReceiver != null )
            {
                // Registration goes through LocalBroadcastManager, so only broadcasts sent in this
                // process through that manager reach the receiver, and onReceive runs on the main
                // thread. This is why the counters and name fields are read and written without
                // locking.
                broadcastManager.registerReceiver ( downloaderReceiver, intentFilter );
            }
        }

        // Check if no receiver for cache save events currently exists
        if ( saverReceiver == null )
        {
            // Define the event filter that handles saves
            IntentFilter intentFilter =
                new IntentFilter ( "com.fendanor.misharirashidalafasyoffline.AudioCacheSaver.broadcast.SAVED" );
            // Save outcomes come as SAVED, CANCELLED or ERROR. The saver receiver acts only on
            // those whose FILENAME matches savingFilename.
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();

            // Register this receiver so it starts receiving messages.
            if ( saverReceiver != null )
            {
                // savingFilename is reset here so it starts as an empty name rather than null. The
                // SAVED, CANCELLED and ERROR handlers compare against it with equals and act only
                // on a matching name.
                broadcastManager.registerReceiver ( saverReceiver, intentFilter );

                // Indicate no cache is being saved at this point
                savingFilename = "";
            }
        }

        // Check if no receiver for cache load events currently exists
        if ( loaderReceiver == null )
        {
            // Define the event filter that handles cache loads
            IntentFilter intentFilter =
                new IntentFilter ( "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.LOADED" );
            // Loader outcomes add FILE_NOT_FOUND to the three actions the saver also uses. The
            // loader receiver handles loads flagged MERGE_AND_DELETE differently from ordinary
            // loads for each of them.
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Register this receiver so it starts receiving messages.
            if ( loaderReceiver != null )
            {
                // loadingFilename starts empty, so loadFile accepts the first non-empty name it is
                // given.
                broadcastManager.registerReceiver ( loaderReceiver, intentFilter );

                // Indicate no cache is being loaded at this point
                loadingFilename = "";
            }
        }

        // Check if no receiver for offline audio file availability events currently exists
        if ( updaterReceiver == null )
        {
            // Define the event filter that handles file availability events
            IntentFilter intentFilter =
                new IntentFilter ( "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.broadcast.SAVED" );
            // Updater outcomes report on downloads that belong to a cache other than the current
            // one. FileDownloaderReceiver hands those downloads to AudioCacheUpdater.
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction ( "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // Register this receiver so it starts receiving messages.
            if ( updaterReceiver != null )
            {
                // From here on, all four receivers stay registered until onDestroy unregisters
                // them in the same order.
                broadcastManager.registerReceiver ( updaterReceiver, intentFilter );
            }
        }
    }

    /**
     * Called when a task of this application has been removed by the user.
     */
    @Override
    public void onTaskRemoved ( Intent rootIntent )
    {
        // No cache work is done when the task is removed; only the superclass behavior runs, and
        // any save waits for onDestroy or for the last counted download to end.
        super.onTaskRemoved ( rootIntent );
    }

    /**
     * Handle the results of attempts to delete audio files belonging to items removed from the cache.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener ()
    {
        /**
         * Handle the results of an attempt to delete an audio file that was no longer needed.
         *
         * @param key The name of a file to delete that belongs to an item removed from the cache.
         * @param path The path to the audio file to be deleted from storage.
         * @param deleted True if the file was deleted, false otherwise.
         */
        @Override
        public final void onDeleteResult ( String key, String path, boolean deleted )
        {
            // Check if the file was deleted
            if ( deleted )
            {
                // A successful delete is reported as DELETED, with the key in FROM_URI and the
                // path in TO_PATH. A failed one becomes an ERROR broadcast that carries the key
                // and the formatted unable_to_delete_file message.
                broadcastDeleted ( key, path );
            }
            else
            {
                // Unable to delete the file denoted by this path.
                broadcastErrorFor ( key, getString ( R.string.unable_to_delete_file, path ) );
            }
        }
    };

    // The default cache, created once the delete listener exists.
    {
        // Field initializers and instance blocks run in textual order. deleteListener above is
        // already assigned when this map is built, while statusListener below is still null;
        // onCreate attaches it later. Moving this block above deleteListener would give the map a
        // null delete listener.
        cache = new AudioCacheMap ( getDefaultCacheSize(), deleteListener );
    }

    /**
     * Handle changes to the status of items in the cache.
     */
    private StatusListener statusListener = new StatusListener ()
    {
        // Every status change stamps lastLoadTime, which keeps hasUnsavedChanges true until a
        // save started later completes. For example, a change at 5000 ms after a save that started
        // at 4000 ms gives 5000 > 4000, so the next saveIfChanged starts a save. The broadcast
        // happens before the optional listener is called.
        @Override
        public final void onStatusChanged ( String key, CacheItem.CacheStatus status )
        {
            // Indicate a status change has been made, flagging the need for a later save
            lastLoadTime = System.currentTimeMillis();

            // Broadcast this status change for auditing purposes
            broadcastStatusChange ( key, status );

            // Check if a listener has been defined
            if ( listener != null )
            {
                // Notify the listener with the updated status
                listener.onStatusChanged ( key, status );
            }
        }
    };

    /**
     * Broadcast a message indicating that an item in the audio cache has been deleted, so that the UI can update
     * the corresponding item's status.
     *
     * @param from  The URL of the file that was deleted.
     * @param path  The full path to the audio file.
     */
    final void broadcastDeleted ( String from, String path )
    {
        // Send out a broadcast that a downloaded file has been deleted.
        Intent intent = new Intent();
        // Each broadcast builds a fresh intent with CATEGORY_DEFAULT. A receiver must list that
        // category in its filter, because every category on an intent has to appear in the filter
        // for a match.
        intent.setAction ( "com.fendanor.misharirashidalafasyoffline.AudioCache.broadcast.DELETED" );
        intent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI", from );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH", path );
        // LocalBroadcastManager.sendBroadcast queues delivery and returns immediately. Receivers
        // run later on the main thread, after the current callback has finished.
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * Broadcast a message indicating that a requested audio file was already present in the cache.
     *
     * @param from  The URL of the file that was already present in the cache.
     * @param path  The full path to the audio file.
     */
    private void broadcastAlreadyInCache ( String from, String path )
    {
        // Send out a broadcast that the file is already in the cache.
        Intent intent = new Intent();
        // ALREADY_IN_CACHE is sent when startDownload finds the item flagged downloaded and its
        // file still on disk. No downloader starts and no DOWNLOADED broadcast follows for that
        // request.
        intent.setAction ( "com.fendanor.misharirashidalafasyoffline.AudioCache.broadcast.ALREADY_IN_CACHE" );
        intent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI", from );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH", path );
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * Broadcast a message indicating that a cached audio file has been downloaded and is ready for use.
     *
     * @param from  The URL of the file to be downloaded.
     * @param path  The full path to the audio file.
     */
    final void broadcastDownloaded ( String from, String path )
    {
        // Notify any listeners that the download is complete.
        Intent intent = new Intent();
        // DOWNLOADED is sent from FileDownloaderReceiver for items of the current map, and from
        // AudioCacheUpdaterReceiver once the updater has recorded a download. Listeners therefore
        // see it for current and non-current caches alike.
        intent.setAction ( "com.fendanor.misharirashidalafasyoffline.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI", from );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH", path );
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * Broadcast a message indicating that an error occurred, without naming a file.
     */
    final void broadcastError ()
    {
        // Notify any listeners that an error occurred.
        Intent intent = new Intent();
        // This variant carries an empty FILE extra and no ERROR_MESSAGE, so a listener cannot tell
        // which file or cache the error concerns. It is used for failed saves and loads, and for
        // download errors that arrive without a message.
        intent.setAction ( "com.fendanor.misharirashidalafasyoffline.AudioCache.broadcast.ERROR" );
        intent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILE", "" );
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * Broadcast a message indicating that a cached audio file's download encountered an error.
     *
     * @param file  The URL of the file that encountered the problem.
     * @param error The error reported.
     */
    final void broadcastErrorFor ( String file, String error )
    {
        // Notify any listeners that the download resulted in an error.
        Intent intent = new Intent();
        // This variant names the file and carries a readable message. The delete paths call it
        // with the unable_to_delete_file string formatted with the path that could not be removed.
        intent.setAction ( "com.fendanor.misharirashidalafasyoffline.AudioCache.broadcast.ERROR" );
        intent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.ERROR_MESSAGE", error );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILE", file );
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * Broadcast a message indicating that a cache was loaded.
     *
     * @param file The file that contains the audio cache data.
     */
    final void broadcastLoaded ( String file )
    {
        // Notify any listeners that the cache was loaded
        Intent intent = new Intent();
        // LOADED carries the cache name in FILENAME. It is sent after an ordinary load of the
        // current cache and after a merge-and-delete load has been folded into the current map.
        intent.setAction ( "com.fendanor.misharirashidalafasyoffline.AudioCache.broadcast.LOADED" );
        intent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME", file );
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * Broadcast a message indicating that the status of a cache item has changed.
     *
     * @param file The key of the cache item whose status changed.
     * @param status The new status of the item.
     */
    final void broadcastStatusChange ( String file, CacheItem.CacheStatus status )
    {
        // Notify any listeners that the status changed
        Intent intent = new Intent();
        // The status travels as its enum constant name, for example DOWNLOADING, so a receiver can
        // rebuild it with CacheStatus.valueOf. The item key goes in FILE, the same extra the error
        // broadcasts use.
        intent.setAction ( "com.fendanor.misharirashidalafasyoffline.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.STATUS", status.name() );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILE", file );
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * Broadcast a message indicating that a cache load or save was cancelled.
     *
     * @param file The file that contains the audio cache data.
     */
    final void broadcastCancelled ( String file )
    {
        // Notify any listeners that the operation was cancelled
        Intent intent = new Intent();
        // Save cancellations and load cancellations share this one action and its FILENAME extra,
        // so a listener cannot tell which kind of operation was cancelled.
        intent.setAction ( "com.fendanor.misharirashidalafasyoffline.AudioCache.broadcast.CANCELLED" );
        intent.addCategory ( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME", file );
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * Indicate that the service is being destroyed, cleaning up the resources.
     */
    @Override
    public void onDestroy ()
    {
        // Receivers are unregistered before any state is cleared. Each field is nulled so a later
        // onCreate on the same object would create and register a new receiver.
        if ( downloaderReceiver != null )
        {
            broadcastManager.unregisterReceiver ( downloaderReceiver );
            downloaderReceiver = null;
        }

        // Unregistering the saver receiver means no SAVED broadcast will reach this instance for
        // the save that saveIfChanged may start below.
        if ( saverReceiver != null )
        {
            broadcastManager.unregisterReceiver ( saverReceiver );
            saverReceiver = null;
            // With savingFilename emptied, the saveIfChanged call below cannot be skipped because
            // a save of the same name is still recorded as running.
            savingFilename = "";
        }

        if ( loaderReceiver != null )
        {
            broadcastManager.unregisterReceiver ( loaderReceiver );
            loaderReceiver = null;
            // loadingFilename is emptied for the same bookkeeping reason. A load that completes
            // after this point has no receiver left to report to.
            loadingFilename = "";
        }

        // The updater receiver goes last; updates that finish later are no longer counted against
        // activeDownloads.
        if ( updaterReceiver != null )
        {
            broadcastManager.unregisterReceiver ( updaterReceiver );
            updaterReceiver = null;
        }

        // Save the current cache if something has changed
        saveIfChanged();

        // Unhook any listeners
        if ( cache != null )
        {
            // The map can outlive this instance inside the static registry. Its listeners are
            // cleared so later status or delete events do not call into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // Discard the default cache
        cache = null;

        // The order matters: saveIfChanged runs while cache is still set, because startSaver does
        // nothing when the map it is given is null. super.onDestroy comes last.
        super.onDestroy();
    }

    /**
     * Handle a command sent to the service.
     */
    @Override
    public int onStartCommand ( Intent intent, int flags, int startId )
    {
        // Process different actions depending on which intent came in
        final String action = intent.getAction();
        // The action string picks exactly one branch. START only brings the service up, so it is
        // running and can take later commands or binds. SET_ITEM matches none of the inner
        // branches and does nothing.
        if ( action.equals ( "com.fendanor.misharirashidalafasyoffline.AudioCache.action.START" ) )
        {
            // Nothing to do beyond starting the service
        }

        // Check if a cache save was requested
        else if ( action.equals ( "com.fendanor.misharirashidalafasyoffline.AudioCache.action.SAVE_CACHE" ) )
        {
            // Fetch the name of the cache file to save
            String filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );
            // An empty or missing FILENAME falls back to currentFilename. For example, with
            // FILENAME absent and currentFilename "main", the cache is saved as "main". If both
            // are empty, startSaver ignores the request. When ONLY_IF_CHANGED is true and
            // lastLoadTime is not after lastSaveTime, nothing is saved.
            if ( ( filename == null || filename.length() == 0 ) && currentFilename != null
                    && currentFilename.length() > 0 )
            {
                // Use the last set name for the cache when saving
                filename = currentFilename;
            }

            // Fetch the flag indicating whether to save only if the cache was changed.
            boolean onlyIfChanged = intent.getBooleanExtra (
                                        "com.fendanor.misharirashidalafasyoffline.extra.ONLY_IF_CHANGED", false );

            // Check if only the cache should be saved if it actually changed
            if ( !onlyIfChanged || hasUnsavedChanges() )
            {
                // Save the audio cache loaded into memory
                saveCache ( filename );
            }
        }

        // Check if a cache load was requested
        else if ( action.equals ( "com.fendanor.misharirashidalafasyoffline.AudioCache.action.LOAD_CACHE" ) )
        {
            // Fetch the name of the cache file to load
            String filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );
            // Load requests use the same fallback to currentFilename. loadFile then drops the
            // request if the name is empty or is the one already loading.
            if ( ( filename == null || filename.length() == 0 ) && currentFilename != null
                    && currentFilename.length() > 0 )
            {
                // Use the last set name for the cache when loading
                filename = currentFilename;
            }

            // Trigger a load event to get the cache data
            loadFile ( filename );
        }
        // Check if requesting to set a specific item status
        else if ( !action.equals ( "com.fendanor.misharirashidalafasyoffline.AudioCache.action.SET_ITEM" ) )
        {
            // Check if a file download was requested
            if ( action.equals ( "com.fendanor.misharirashidalafasyoffline.AudioCache.action.DOWNLOAD" ) )
            {
                // Start downloading the file requested
                startDownload ( intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI" ),
                                intent.getBooleanExtra ( "com.fendanor.misharirashidalafasyoffline.extra.OVERWRITE", false ),
                                intent.getBooleanExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY", false ),
                                intent.getParcelableExtra (
                                    "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY_INTENT" )
                              );
            }
            // Check if requesting to delete an item's offline file
            else if ( action.equals ( "com.fendanor.misharirashidalafasyoffline.AudioCache.action.DELETE" ) )
            {
                // Delete the file pointed to and reset the item in the cache
                deleteItem ( intent.getStringExtra (
                                 "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI" ) );
            }
        }

        // START_NOT_STICKY means that if the system kills the service after this returns, it is
        // not recreated unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * When binding is requested, return a binder that gives access to this service.
     */
    @Override
    public IBinder onBind ( Intent intent )
    {
        // Each bind returns a new LocalBinder that wraps this instance. In-process clients use it
        // to call startDownload, setItemStatus and the other public methods directly instead of
        // sending start intents.
        return new LocalBinder<> ( this );
    }

    /**
     * Allow clients to rebind later.
     *
     * @param intent The intent that was used to bind to this service.
     * @return Always true.
     */
    @Override
    public boolean onUnbind ( Intent intent )
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    /**
     * Called when the system is running low on memory.
     */
    @Override
    public void onLowMemory()
    {
        // Nothing is released from the cache under memory pressure; only the superclass behavior
        // runs.
        super.onLowMemory();
    }

    /**
     * Set the priority of an item in the current cache.
     *
     * @param key   The key for a file whose priority will be set.
     * @param priority The cache priority to assign to this item.
     */
    public final void setItemPriority ( String key, int priority )
    {
        // Check that the cache exists
        if ( cache != null )
        {
            // Set priority for specified item in the audio cache
            cache.setPriority ( key, priority );
        }
    }

    /**
     * Set the status of an item and call the handler assigned in order to update the user interface with any status
     * changes while setting the cache priority.
     *
     * @param key The key for the cache item being modified.
     * @param priority The priority to assign the cache item.
     * @param status The status to assign the cache item.
     */
    public final void setItemPriorityStatus ( String key, int priority, CacheItem.CacheStatus status )
    {
        // Check that the cache exists
        if ( cache != null )
        {
            // Set status and priority for specified item in the audio cache
            cache.setPriorityAndStatus ( key, priority, status );
        }
    }

    /**
     * Set the status of an item and call the handler assigned in order to update the user interface with any status
     * changes.
     *
     * @param key   The key for a file whose status will be set by key.
     * @param status The status to assign.
     */
    public final void setItemStatus ( String key, CacheItem.CacheStatus status )
    {
        // Check that the cache exists
        if ( cache != null )
        {
            // Set status for specified item in the audio cache
            cache.setStatus ( key, status );
        }
    }

    /**
     * Set the pinned state of an item in the current cache.
     *
     * @param key   The key for a file whose state will be set.
     * @param pinned True if the item is to be pinned, false otherwise.
     */
    public final void setItemPinned ( String key, boolean pinned )
    {
        // Check that the cache exists
        if ( cache != null )
        {
            // Set the flag for specified item in the audio cache
            cache.setDownloaded ( key, pinned );
        }
    }

    /**
     * Indicate whether the cache has changed since it was last saved.
     *
     * @return True if the cache was modified after the last completed save, false otherwise.
     */
    private boolean hasUnsavedChanges ()
    {
        // lastLoadTime is stamped on every status change and after loads and merges. lastSaveTime
        // takes the start time of the save when a SAVED broadcast for the saving name arrives. Both
        // start at 0, so a fresh service reports no changes until something happens. A change made
        // while that save ran still compares as unsaved.
        return ( lastLoadTime > lastSaveTime );
    }

    /**
     * Start saving the current audio cache if it has changed since the last save.
     */
    private void saveIfChanged ()
    {
        // This runs when the last counted download ends and from onDestroy. It saves under
        // currentFilename, which startSaver ignores while it is empty, so a cache that was never
        // given a name is not written.
        if ( hasUnsavedChanges() )
        {
            startSaver ( currentFilename, cache );
        }
    }

    /**
     * Save the current cache to persistent storage under the specified name.
     *
     * @param filename The name of the file used for storing the audio cache.
     */
    final void saveCache ( String filename )
    {
        // Unlike saveIfChanged, this always requests a save. startSaver still skips it for an
        // empty name, a null map, or a save of the same name already running. Otherwise startSaver
        // registers the map under the name, records savingFilename, and starts AudioCacheSaver
        // through startForegroundService.
        startSaver ( filename, cache );
    }

    /**
     * Start loading the saved cache of the specified name.
     */
    final void loadFile ( String filename )
    {
        // Check that the filename is set and not already loading
        if ( filename != null && filename.length() > 0 && ! filename.equals ( loadingFilename ) )
        {
            // Kick off a background task to load the audio cache
            Intent intent = new Intent ( this, AudioCacheLoader.class );
            // The loader is started as a plain service, unlike the saver and updater. Setting
            // loadingFilename just below makes repeat requests for this name no-ops until the
            // loader receiver clears it after LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for an
            // ordinary load.
            intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME", filename );

            // Indicate this file is being loaded now
            loadingFilename = filename;

            // Don't show a notification for any AudioCacheLoader
            startService ( intent );

            // Check if this was the name of the current file that was previously queued before a save
            if ( filename.equals ( queuedFilename ) )
            {
                // Clear the queued filename
                queuedFilename = "";
            }
        }
    }

    /**
     * Record that the cache file of the specified name was not found.
     *
     * @param context  The context used to open the preferences.
     * @param filename The name of the cache file.
     */
    private static void markNotFound ( Context context, String filename )
    {
        // Check that the filename is set
        if ( filename != null && filename.length() > 0 )
        {
            // The flag lives in a private preferences file named AudioCacheService, under the key
            // notfound_ followed by the cache name. For a cache called main, the key is
            // notfound_main.
            SharedPreferences preferences = context.getSharedPreferences ( "AudioCacheService", Context.MODE_PRIVATE );
            // The method is static, so it takes its context as an argument; both callers pass the
            // service itself.
            if ( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null )
                {
                    // Flag this cache file as missing
                    editor.putBoolean ( "notfound_" + filename, true );
                    // apply commits the change to disk in the background and reports no failure,
                    // so the flag may not yet be written when this method returns.
                    editor.apply();
                }
            }
        }
    }

    /**
     * A class to handle events generated by the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Process a file download event.
         *
         * @param context   The context within which the event occurred.
         * @param intent    The intent describing the download event.
         */
        @Override
        public void onReceive ( Context context, Intent intent )
        {
            // Each action is tested with its own if. An intent has one action, so at most one
            // branch runs. currentCache is true only when AUDIO_CACHE_FILENAME equals
            // currentFilename. startDownload stamps that extra, so a download started before a
            // cache switch arrives here as non-current.
            String action = intent.getAction();

            // Fetch the name of the cache associated with this download
            String audioCacheFilename = intent.getStringExtra (
                                            "com.fendanor.misharirashidalafasyoffline.extra.AUDIO_CACHE_FILENAME" );

            // Indicate whether the cache is the current one
            boolean currentCache = audioCacheFilename != null && audioCacheFilename.equals ( currentFilename );

            // Check if the file is downloading
            if ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.DOWNLOADING".equals ( action ) )
            {
                // Fetch the parameters for this downloading event from the local broadcast.
                String from = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI" );

                // Check if a source URI was given
                if ( from != null && from.length() > 0 )
                {
                    // Check if handling a request for the current cache or the cache does contain this item
                    if ( currentCache || cache.contains ( from ) )
                    {
                        // A downloading event is acted on when it belongs to the current cache, or
                        // when the current map already holds the URI. The URI is added to the
                        // pending set again, which the set ignores if it is already there.
                        String path = intent.getStringExtra (
                                          "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH" );

                        // Assign the status of this item to be downloading
                        cache.setStatus ( from, CacheItem.CacheStatus.DOWNLOADING );

                        // Add a pending download URI to the set of pending downloads
                        addPending ( from );

                        // Notify any listeners that the download just started.
                        Intent downloadingIntent = new Intent();
                        // The start is re-announced under the service's own DOWNLOADING action,
                        // with the same FROM_URI and TO_PATH values the downloader sent.
                        downloadingIntent.setAction (
                            "com.fendanor.misharirashidalafasyoffline.AudioCache.broadcast.DOWNLOADING" );
                        downloadingIntent.addCategory ( Intent.CATEGORY_DEFAULT );
                        downloadingIntent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI", from );
                        downloadingIntent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH", path );
                        broadcastManager.sendBroadcast ( downloadingIntent );
                    }
                }
            }

            // Check if the file was downloaded
            if ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.DOWNLOADED".equals ( action ) )
            {
                // Fetch the parameters for this downloading event from the local broadcast.
                String from = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI" );

                // Check if a source URI was given
                if ( from != null && from.length() > 0 )
                {
                    // Check if handling a request for the current cache or the cache does contain this item
                    if ( currentCache || cache.contains ( from ) )
                    {
                        // The path comes from the downloader's event, not from the cache, and is
                        // passed on unchanged in the DOWNLOADED broadcast.
                        String path = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH" );

                        // Indicate the status has changed to downloaded for this cache item
                        cache.setDownloaded ( from, true );
                        // The downloaded flag is set before the status, so anything reacting to
                        // the DOWNLOADED status already finds isDownloaded true for the item.
                        cache.setStatus ( from, CacheItem.CacheStatus.DOWNLOADED );

                        // Check if this downloaded file should start playing after it has downloaded
                        boolean autoplay = intent.getBooleanExtra (
                                               "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY", false );
                        // AUTOPLAY echoes the value startDownload put on the downloader intent.
                        // Playback is triggered only when an AUTOPLAY_INTENT came back with it.
                        if ( autoplay )
                        {
                            // Fetch the pending intent that starts playback
                            PendingIntent autoplayIntent = intent.getParcelableExtra (
                                                        "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY_INTENT" );
                            if ( autoplayIntent != null )
                            {
                                // Send the pending intent to trigger the autoplay action.
                                try
                                {
                                    // Sending a PendingIntent that has been cancelled throws
                                    // CanceledException. That failure is swallowed so the
                                    // bookkeeping below still runs.
                                    autoplayIntent.send();
                                }
                                catch ( PendingIntent.CanceledException e )
                                {
                                    // The pending intent was canceled.
                                }
                            }
                        }

                        // Check if this is the current cache or this is a queued download
                        boolean release = ( currentCache || isPending ( from ) );

                        // Remove the downloaded URL from the list of pending downloads
                        if ( pendingDownloads != null )
                        {
                            // Remove this downloaded item as being queued for download
                            pendingDownloads.remove ( from );

                            // Check if there are no more downloads pending left in the queue
                            if ( pendingDownloads.isEmpty() )
                            {
                                // Indicate that the downloads pending list is no longer needed
                                pendingDownloads = null;
                            }
                        }

                        // Notify any listeners that the download is complete
                        broadcastDownloaded ( from, path );

                        // Check if the download is related to this cache or is a queued download
                        if ( release )
                        {
                            // Indicate this download has completed and remove the foreground status if there aren't more
                            --activeDownloads;
                            // release was computed before the URI left pendingDownloads; evaluated
                            // afterwards, isPending would answer false. Example: two downloads
                            // raise activeDownloads to 2. The first completion leaves 1 and keeps
                            // the notification; the second reaches 0, requests a save if anything
                            // changed, and stopForeground(true) removes the notification.
                            if ( activeDownloads <= 0 )
                            {
                                // Resetting to 0 keeps an extra completion, beyond those counted,
                                // from leaving the counter negative and holding the service in the
                                // foreground through the next download.
                                activeDownloads = 0;

                                // Save the cache if it changed
                                saveIfChanged();

                                // Return the service to the background state.
                                stopForeground ( true );
                            }
                        }
                    }

                    // Check if the download belongs to a cache other than the current one
                    if ( ! currentCache )
                    {
                        // Let the updater record the download in its own cache
                        String path = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH" );

                        // Check if the intent data to be assigned to the updater is properly set
                        if ( audioCacheFilename != null && ! audioCacheFilename.isEmpty()
                                && from != null && ! from.isEmpty()
                                && path != null && ! path.isEmpty() )
                        {
                            // Create an intent used to launch the updater service, indicating information about the
                            // audio download is now available
                            Intent updaterIntent = new Intent (
                                "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class );

                            // Check if data was set
                            if ( intent != null )
                            {
                                // Every extra of the downloader's event, including AUTOPLAY and
                                // AUTOPLAY_INTENT, is copied onto the updater intent first. The
                                // cache name, KEY and PATH are then set explicitly.
                                // AudioCacheUpdaterReceiver later reads KEY, PATH and the autoplay
                                // extras from the updater's SAVED broadcast.
                                updaterIntent.putExtras ( intent.getExtras() );
                            }

                            // Specify the cache filename
                            updaterIntent.putExtra (
                                "com.fendanor.misharirashidalafasyoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename );

                            // Start the updater service
                            updaterIntent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.KEY", from );
                            // The updater runs only when the cache name, URI and path are all
                            // non-empty, and separately from the branch above. A URI that the
                            // current map also holds is therefore updated both here and in the
                            // other cache.
                            updaterIntent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.PATH", path );
                            // startForegroundService lets the updater be started while the app is
                            // in the background on Android O and later. A service started this way
                            // has to call startForeground soon after it starts.
                            ContextCompat.startForegroundService ( AudioCacheService.this, updaterIntent );
                        }
                    }
                }
            }

            // Check if the action was a file download in progress indicator.
            if ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.PROGRESS".equals ( action ) )
            {
                // Fetch the parameters for this progress event from the local broadcast.
                String from = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI" );

                // Check if a source URI was given
                if ( from != null && from.length() > 0 )
                {
                    // Check if handling a request for the current cache or the cache does contain this item
                    if ( currentCache || cache.contains ( from ) )
                    {
                        // Fetch the progress information and show it in a new notification
                        long progress = intent.getLongExtra (
                                            "com.fendanor.misharirashidalafasyoffline.extra.PROGRESS_BYTES", 0 );
                        // A missing byte count defaults to 0. Both counts are cast to int for
                        // setProgress. For example, 512000 of 1024000 bytes shows a half-filled
                        // bar.
                        long size = intent.getLongExtra (
                                        "com.fendanor.misharirashidalafasyoffline.extra.TOTAL_BYTES", 0 );
                        // The destination's file name becomes the notification text. The
                        // notification is posted under the same id that startForeground used, so
                        // it replaces the foreground notification in place instead of adding a
                        // second one.
                        String path = intent.getStringExtra (
                                          "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH" );

                        // Check if no path was given
                        if ( path == null )
                        {
                            // Set the path to the empty file name
                            path = "";
                        }

                        // Check if the path got specified
                        else
                        {
                            // Find the last slash, falling back to the last backslash if there is none
                            int separator = path.lastIndexOf ( '/' );
                            // Forward slashes are tried first and backslashes only when there are
                            // none. "/a/b/track.mp3" gives "track.mp3", "a\b.mp3" gives "b.mp3",
                            // and a name with neither separator is shown whole.
                            if ( separator < 0 )
                            {
                                // lastIndexOf returns -1 when the character is absent, which
                                // leaves the path untouched below.
                                separator = path.lastIndexOf ( '\\' );
                            }

                            // Extract the name of the file
                            if ( separator >= 0 )
                            {
                                // Adding 1 skips the separator itself. A path that ends in a
                                // separator gives an empty name.
                                path = path.substring ( separator + 1 );
                            }
                        }

                        // Create an updated notification builder and get the notification to update.
                        final Notification notification = getNotificationBuilder()
                                                          .setContentText ( path )
                                                          .setProgress ( ( int ) size, ( int ) progress, false )
                                                          .build();
                        // Report the updated progress
                        notificationManager.notify ( R.id.audio_download_notification, notification );
                    }
                }
            }

            // Check if the action was a file download cancellation broadcast.
            if ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.CANCELLED".equals ( action ) )
            {
                // Fetch the parameters for this cancellation event from the local broadcast.
                String from = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI" );

                // Check if a source URI was given
                if ( from != null && from.length() > 0 )
                {
                    // Check if handling a request for the current cache or the cache does contain this item
                    if ( currentCache || cache.contains ( from ) )
                    {
                        // Mark the status of the cache item as canceled
                        cache.setStatus ( from, CacheItem.CacheStatus.CANCELLED );

                        // Check if this is the current cache or this is a queued download
                        boolean removePending = ( currentCache || isPending ( from ) );

                        // Check if the pending download set is initialized
                        if ( pendingDownloads != null )
                        {
                            // Remove the cancelled download URI from the list of pending downloads
                            pendingDownloads.remove ( from );

                            // Check if there are no more downloads pending left in the queue
                            if ( pendingDownloads.isEmpty() )
                            {
                                // Indicate that the downloads pending list is no longer needed
                                pendingDownloads = null;
                            }
                        }

                        // Check if this is a download caused by the current cache or download queue
                        if ( removePending )
                        {
                            // Indicate this download has completed and remove the foreground status if there aren't more
                            --activeDownloads;
                            // A cancellation releases a counted download just as a completion
                            // does. The item becomes CANCELLED, and removePending was captured
                            // before the URI left the pending set.
                            if ( activeDownloads <= 0 )
                            {
                                // The same reset-to-zero, save and stopForeground sequence as
                                // after a completion.
                                activeDownloads = 0;

                                // Save the cache if it changed
                                saveIfChanged();

                                // Return the service to the background state.
                                stopForeground ( true );
                            }
                        }
                    }
                }
            }

            // Check if the action was a file download error broadcast message.
            if ( "com.fendanor.misharirashidalafasyoffline.FileDownloader.broadcast.ERROR".equals ( action ) )
            {
                // Fetch the parameters for this download error event from the local broadcast.
                String from = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI" );

                // Check if a source URI was given
                if ( from != null && from.length() > 0 )
                {
                    // Check if handling a request for the current cache or the cache does contain this item
                    if ( currentCache || cache.contains ( from ) )
                    {
                        // Update the status to an error
                        cache.setStatus ( from, CacheItem.CacheStatus.ERROR );

                        // The message comes from the downloader's ERROR_MESSAGE extra.
                        String errorMessage = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.ERROR_MESSAGE" );
                        // A non-empty message is forwarded inside the service's ERROR broadcast.
                        // Without one, broadcastError sends ERROR with an empty FILE.
                        if ( errorMessage != null && errorMessage.length() > 0 )
                        {
                            // Notify any listeners the download resulted in the specified error.
                            // The failed URI travels in FILE and the message in ERROR_MESSAGE.
                            broadcastErrorFor ( from, errorMessage );
                        }
                        else
                        {
                            // Notify any listeners that the download resulted in an error.
                            broadcastError();
                        }

                        // Check if this is the current cache or this is a queued download
                        boolean removePending = ( currentCache || isPending ( from ) );

                        // Check if the pending download set is initialized
                        if ( pendingDownloads != null )
                        {
                            // Remove the errant download URI from the list of pending downloads
                            pendingDownloads.remove ( from );

                            // Check if there are no more downloads pending left in the queue
                            if ( pendingDownloads.isEmpty() )
                            {
                                // Indicate that the downloads pending list is no longer needed
                                pendingDownloads = null;
                            }
                        }

                        // Check if this is a download caused by a current cache or queued download
                        if ( removePending )
                        {
                            // Indicate this download has completed and remove the foreground status if there aren't more
                            --activeDownloads;
                            // A failed download ends a counted download too, so an error cannot
                            // keep the service in the foreground.
                            if ( activeDownloads <= 0 )
                            {
                                // The clamp and the save follow the same rules as the completion
                                // and cancellation branches.
                                activeDownloads = 0;

                                // Save the cache if it changed
                                saveIfChanged();

                                // Return the service to the background state.
                                stopForeground ( true );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A class to handle events generated by the audio cache saver after an audio cache saving has completed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Process the audio cache completion event.
         *
         * @param context   The context within which the event occurred.
         * @param intent    The intent indicating how the audio cache turned out after being saved.
         */
        @Override
        public void onReceive ( Context context, Intent intent )
        {
            // Every branch ignores broadcasts whose filename differs from savingFilename. If a
            // save of another name replaced savingFilename, the outcome of the earlier save is
            // dropped.
            String action = intent.getAction();
            // filename is read again from the FILENAME extra in each branch.
            String filename;

            // Check if the cache was saved
            if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheSaver.broadcast.SAVED".equals ( action ) )
            {
                // Fetch the name of the saved cache
                filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );

                // Check if this save request matches the save requested file that's in progress
                if ( filename != null && filename.equals ( savingFilename ) )
                {
                    // Mark the cache saved as of the time this save started
                    lastSaveTime = saveStartTime;

                    // Broadcast that the cache finished saving
                    Intent savedIntent = new Intent();
                    // SAVED is re-sent under the service's own action only after lastSaveTime has
                    // been stamped. savingFilename is then cleared and any queued cache name is
                    // loaded, so a load that waited for this save starts only after the file has
                    // been written.
                    savedIntent.setAction ( "com.fendanor.misharirashidalafasyoffline.AudioCache.broadcast.SAVED" );
                    savedIntent.addCategory ( Intent.CATEGORY_DEFAULT );
                    savedIntent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME", filename );
                    broadcastManager.sendBroadcast ( savedIntent );

                    // Indicate the save has completed and no other cache is being saved
                    savingFilename = "";

                    // Check if there is a queued filename to load immediately afterwards
                    if ( queuedFilename != null && queuedFilename.length() > 0 )
                    {
                        // Initiate the load for the queued filename at this time
                        loadFile ( queuedFilename );

                        // Mark the queued filename as no longer needing to be loaded
                        queuedFilename = "";
                    }
                }
            }

            // Check if the action was an audio cache save cancellation broadcast.
            else if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheSaver.broadcast.CANCELLED".equals ( action ) )
            {
                // A cancelled save clears savingFilename and starts any queued load, just like a
                // completed one. lastSaveTime is not touched, so the changes still count as
                // unsaved.
                filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );

                // Check if this cancellation is for a file being saved
                if ( filename != null && filename.equals ( savingFilename ) )
                {
                    // Send out a broadcast that a cache save was cancelled
                    broadcastCancelled ( filename );

                    // Mark the cache as no longer associated with a cancelled save
                    savingFilename = "";

                    // Check if there is a queued filename to load immediately afterwards
                    if ( queuedFilename != null && queuedFilename.length() > 0 )
                    {
                        // Initiate the load for the queued filename at this time
                        loadFile ( queuedFilename );

                        // Mark the queued filename as no longer needing to be loaded
                        queuedFilename = "";
                    }
                }
            }

            // Check if the action was an audio cache save error broadcast message.
            else if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheSaver.broadcast.ERROR".equals ( action ) )
            {
                // An error ends the save the same way. lastSaveTime is not stamped, so the next
                // saveIfChanged tries again.
                filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );

                // Check if the error is for the file being saved
                if ( filename != null && filename.equals ( savingFilename ) )
                {
                    // Notify any listeners that the save resulted in an error.
                    broadcastError();

                    // Indicate the current file is no longer being saved
                    savingFilename = "";

                    // Check if there is a queued filename

                    if ( queuedFilename != null && queuedFilename.length() > 0 )
                    {
                        // Initiate the load for the queued filename at this time
                        loadFile ( queuedFilename );

                        // Mark the queued filename as no longer needing to be loaded
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A class to handle events generated when an audio cache has finished loading into memory.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Process the audio cache load completion event.
         *
         * @param context   The context within which the event occurred.
         * @param intent    The intent indicating how the audio cache turned out after being loaded.
         */
        @Override
        public void onReceive ( Context context, Intent intent )
        {
            // LOADED covers two kinds of load. A MERGE_AND_DELETE load folds another cache's
            // contents into the current map and removes that cache's file. An ordinary load
            // applies only when its name still equals currentFilename; loads of names switched
            // away from are ignored.
            String action = intent.getAction();
            // For FILE_NOT_FOUND, a merge load only records the missing file with markNotFound,
            // while an ordinary load of the name in progress sends an error and clears
            // loadingFilename. For ERROR, merge loads are ignored altogether.
            String filename;

            // Check if the file is loaded
            if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.LOADED".equals ( action ) )
            {
                // Fetch the name of the loaded cache
                filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );
                // An empty or missing FILENAME is ignored, and loadingFilename is left as it was.
                if ( filename != null && filename.length() > 0 )
                {
                    // Check if this load request has all its data merge with the current cache before deleting the file
                    if ( intent.getBooleanExtra (
                                "com.fendanor.misharirashidalafasyoffline.extra.MERGE_AND_DELETE", false ) )
                    {
                        // Indicate whether the loaded cache was merged
                        boolean deleted = false;

                        // Check if the loaded cache isn't the current cache in memory
                        if ( filename.length() > 0 && ! filename.equals ( currentFilename ) )
                        {
                            // Find the cache that was saved in memory
                            AudioCacheMap loadedMap = getCache ( filename );

                            // Check if a map was found
                            if ( loadedMap != null )
                            {
                                // Update the delete listener and status listener
                                loadedMap.deleteListener = deleteListener;
                                // The listeners are rebound first, so the map reports to this
                                // instance from here on. The current entries are then merged
                                // into the loaded map, which becomes current and is registered
                                // under currentFilename. The current name now maps to the
                                // combined entries, and the loaded name's own entry is removed
                                // further down.
                                loadedMap.statusListener = statusListener;

                                // Check if the loaded map isn't set to be the current map
                                if ( loadedMap != cache && cache != null )
                                {
                                    // Update the contents of the loaded map with those in the default map
                                    loadedMap.merge ( cache );
                                }

                                // Make the loaded map the default map
                                cache = loadedMap;

                                // Replace the current cache at the registry index with updated entries
                                registerCache ( currentFilename, cache );

                                // Find the file the loaded cache was read from
                                File cachedFile = getFileStreamPath ( filename );
                                // getFileStreamPath resolves the cache name to a file in the app's
                                // private files directory.
                                final String path = cachedFile.getAbsolutePath();

                                // Asynchronously delete the corresponding file
                                if ( cachedFile.exists() )
                                {
                                    // FileDeleter removes the file with a callback that ignores
                                    // the result, so a failed delete is not reported. markNotFound
                                    // below records the file as gone in either case.
                                    FileDeleter fileDeleter = new FileDeleter ( new FileDeleter.DeleteCallback ()
                                    {
                                        @Override
                                        public final void onResult ( boolean deleted )
                                        {
                                            // Nothing further to do once the merged cache file is gone
                                        }
                                    } );

                                    // Delete the file containing the cache used to do merges
                                    fileDeleter.execute ( path );
                                }

                                // Record that the merged cache file is no longer present
                                markNotFound ( AudioCacheService.this, filename );

                                // Drop the merged cache from the registry
                                if ( filename != null && filename.length() > 0 && cacheRegistry != null )
                                {
                                    // Remove the entry with the specified index
                                    cacheRegistry.remove ( filename );
                                }

                                // Indicate the loaded cache was merged
                                deleted = true;
                            }
                        }

                        // Check if the loaded cache was merged
                        if ( deleted )
                        {
                            // Flag the cache as changed and broadcast the load
                            lastLoadTime = System.currentTimeMillis();
                            // Stamping lastLoadTime marks the merged map as unsaved, so the next
                            // saveIfChanged writes it under currentFilename.
                            broadcastLoaded ( filename );
                        }
                    }
                    else
                    {
                        // Check if the loaded cache is the current one
                        if ( filename.equals ( currentFilename ) )
                        {
                            // Switch to the loaded cache, merging in the current contents
                            switchCache ( filename, true );

                            // Check if this was the name of the current file that was previously queued before a save
                            if ( filename.equals ( queuedFilename ) )
                            {
                                // Clear the queued filename
                                queuedFilename = "";
                            }

                            // Indicate the load has completed and introduce the selected audio cache for use
                            lastLoadTime = System.currentTimeMillis();

                            // Broadcast that the cache finished loading
                            broadcastLoaded ( filename );

                            // Indicate the cache is no longer loaded and other caches can be loaded at this point
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Check if the action was an audio cache load cancellation broadcast.
            else if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.CANCELLED".equals ( action ) )
            {
                // Fetch the cancelled file and broadcast that the loading was cancelled
                filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );
                // Only a cancellation for the name currently loading is reported and clears
                // loadingFilename; any other cancellation is ignored.
                if ( filename != null && filename.equals ( loadingFilename ) )
                {
                    // Send out a broadcast that the currently loading cache was cancelled
                    broadcastCancelled ( filename );

                    // Indicate no cache is being loaded
                    loadingFilename = "";
                }
            }

            // Check if the cache file wasn't found
            else if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals ( action ) )
            {
                // Get the filename just being loaded
                filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );

                // Check if the load was requested for a merge
                if ( intent.getBooleanExtra (
                            "com.fendanor.misharirashidalafasyoffline.extra.MERGE_AND_DELETE", false ) )
                {
                    // Record that the cache file is not present
                    markNotFound ( AudioCacheService.this, filename );
                }

                // Check if the filename is being loaded
                else if ( filename != null && filename.equals ( loadingFilename ) )
                {
                    // Send out a broadcast warning about the cache file missing
                    broadcastError();

                    // Indicate no cache is being loaded
                    loadingFilename = "";
                }
            }
            // Check if the cache load failed
            else if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheLoader.broadcast.ERROR".equals ( action ) )
            {
                // Get the filename just being loaded
                filename = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME" );

                // Check if the load was not requested for a merge
                if ( ! intent.getBooleanExtra (
                            "com.fendanor.misharirashidalafasyoffline.extra.MERGE_AND_DELETE", false ) )
                {
                    // Check if the filename is being loaded
                    if ( filename != null && filename.equals ( loadingFilename ) )
                    {
                        // Indicate an error has been detected
                        broadcastError();

                        // Indicate no cache is being loaded
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A class to handle events generated when an audio cache has been updated with new audio file assets.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Process the audio cache update events sent on behalf of completed downloads.
         *
         * @param context   The context within which the event occurred.
         * @param intent    The intent indicating how the audio cache turned out after being saved.
         */
        @Override
        public void onReceive ( Context context, Intent intent )
        {
            // The updater reports by KEY rather than FROM_URI. FileDownloaderReceiver put the
            // download URI into KEY when it started the updater.
            String action = intent.getAction();

            // Check if the updater recorded the download
            if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.broadcast.SAVED".equals ( action ) )
            {
                // Fetch the key of the downloaded item
                String key = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.KEY" );
                // A missing or empty key is dropped, since there is nothing to find in the pending
                // set.
                if ( key != null && key.length() > 0 )
                {
                    // PATH may be null; it is forwarded unchanged in the DOWNLOADED broadcast.
                    String path = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.PATH" );

                    // Check if this download should be autoplayed
                    if ( intent.getBooleanExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY", false ) )
                    {
                        // Fetch the pending intent that starts playback
                        PendingIntent autoplayIntent = intent.getParcelableExtra (
                            "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY_INTENT" );
                        // The autoplay extras are the ones copied from the downloader's event when
                        // the updater was started.
                        if ( autoplayIntent != null )
                        {
                            // Send the pending intent to trigger the autoplay action.
                            try {
                                // A cancelled PendingIntent is ignored, and the bookkeeping
                                // continues.
                                autoplayIntent.send();
                            }
                            catch ( PendingIntent.CanceledException e )
                            {
                            }
                        }
                    }

                    // Check if this download is pending
                    if ( isPending ( key ) )
                    {
                        // Only a pending URI releases a counted download. A SAVED event for a key
                        // that is not pending is still broadcast as DOWNLOADED but leaves
                        // activeDownloads alone.
                        if ( pendingDownloads != null )
                        {
                            // Remove the completed download URI from the list of pending downloads
                            pendingDownloads.remove ( key );

                            // Check if there are no more downloads pending left in the queue
                            if ( pendingDownloads.isEmpty() )
                            {
                                // Indicate that the downloads pending list is no longer needed
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that the item was downloaded
                        broadcastDownloaded ( key, path );

                        // Indicate this download has completed and remove the foreground status if there aren't more
                        --activeDownloads;
                        // This is the same release sequence as in the downloader receiver. The
                        // last counted download triggers saveIfChanged and stopForeground(true).
                        if ( activeDownloads <= 0 )
                        {
                            // Clamping keeps the counter at zero or above.
                            activeDownloads = 0;

                            // Save the cache if it changed
                            saveIfChanged();

                            // Return the service to the background state.
                            stopForeground ( true );
                        }
                    }
                    else
                    {
                        // Broadcast that the item was downloaded.
                        broadcastDownloaded ( key, path );
                    }
                }


            }

            // Check if the action was an audio file cache save cancellation broadcast.
            else if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.broadcast.CANCELLED".equals ( action ) )
            {
                // Fetch the identity of the file whose save was cancelled
                String key = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.KEY" );
                // Cancelled updates only release a pending download; no broadcast is sent for them
                // here.
                if ( key != null && key.length() > 0 )
                {
                    // Check if this download is pending
                    if ( isPending ( key ) )
                    {
                        // The set is nulled when it empties, keeping the same convention as the
                        // other receivers.
                        if ( pendingDownloads != null )
                        {
                            // Remove the cancelled download URI from the list of pending downloads
                            pendingDownloads.remove ( key );

                            // Check if there are no more downloads pending left in the queue
                            if ( pendingDownloads.isEmpty() )
                            {
                                // Indicate that the downloads pending list is no longer needed
                                pendingDownloads = null;
                            }
                        }

                        // Indicate this download has completed and remove the foreground status if there aren't more
                        --activeDownloads;
                        // Reaching zero saves any unsaved changes and drops foreground status.
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            // Save the cache if it changed
                            saveIfChanged();

                            // Return the service to the background state.
                            stopForeground ( true );
                        }
                    }
                }
            }

            // Check if the action was an audio file cache update error broadcast message.
            else if ( "com.fendanor.misharirashidalafasyoffline.AudioCacheUpdater.broadcast.ERROR".equals ( action ) )
            {
                // Fetch the identity of the file whose file wasn't updated in the cache
                String key = intent.getStringExtra ( "com.fendanor.misharirashidalafasyoffline.extra.KEY" );
                // Update errors are handled exactly like cancellations, with no broadcast.
                if ( key != null && key.length() > 0 )
                {
                    // Check if this download is pending
                    if ( isPending ( key ) )
                    {
                        // The errant key leaves the pending set, so isPending stops answering true
                        // for it.
                        if ( pendingDownloads != null )
                        {
                            // Remove the errant download URI from the list of pending downloads
                            pendingDownloads.remove ( key );

                            // Check if there are no more downloads pending left in the queue
                            if ( pendingDownloads.isEmpty() )
                            {
                                // Indicate that the downloads pending list is no longer needed
                                pendingDownloads = null;
                            }
                        }

                        // Indicate this download has completed and remove the foreground status if there aren't more
                        --activeDownloads;
                        // The same clamp, save and stopForeground sequence as for cancellations.
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            // Save the cache if it changed
                            saveIfChanged();

                            // Return the service to the background state.
                            stopForeground ( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * Start a save using the filename specified and the underlying hash map to write.
     *
     * @param filename The name of the file used to save the cache.
     * @param cache The map used to read file key-filename pairings.
     */
    private void startSaver ( String filename, AudioCacheMap cache )
    {
        // Check if the parameters are valid and no save is already in progress using this parameter.
        if ( filename != null && filename.length() > 0 && cache != null && ! filename.equals ( savingFilename ) )
        {
            // Kick off a background task to store the cache
            Intent intent = new Intent ( this, AudioCacheSaver.class );

            // Add this current cache to the registry
            registerCache ( filename, cache );

            // Pass the name of the file used to store the cache
            intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FILENAME", filename );

            // Indicate this cache save is underway, forcing any more save requests to be ignored until the
            // original save initiated completes or generates an error.
            savingFilename = filename;

            // Changes stamped after this time are not in this save
            saveStartTime = System.currentTimeMillis();

            // Launch the cache saving service in the foreground
            ContextCompat.startForegroundService ( this, intent );
        }
    }

    /**
     * Look up a registered audio cache by name.
     *
     * @param filename The name of the audio cache.
     * @return The registered audio cache, or null if there is none.
     */
    public static AudioCacheMap getCache ( String filename )
    {
        // A null or empty name, or a lookup made before any cache was registered, returns null
        // instead of creating anything.
        AudioCacheMap cache = null;

        // Check if the filename is set
        if ( filename != null && filename.length() > 0 )
        {
            // Check if the cache registry is set
            if ( cacheRegistry != null )
            {
                // Retrieve the audio cache selected
                cache = cacheRegistry.get ( filename );
            }
        }

        // The registry is static, so the map returned can come from an earlier service instance.
        // registerCache creates the registry as a ConcurrentHashMap, which rejects null keys and
        // values; that is why registerCache removes the entry when it is given a null cache.
        return cache;
    }

    /**
     * Set the cache map representing a live audio cache file stored in memory.
     *
     * @param filename The name of the audio cache file used to store the audio cache items.
     * @param cache The cache to register, or null to remove the entry.
     */
    public static void registerCache ( String filename, AudioCacheMap cache )
    {
        // Check if the filename is set
        if ( filename != null && filename.length() > 0 )
        {
            // Check if the registry isn't initialized
            if ( cacheRegistry == null )
            {
                // Allocate the registry
                cacheRegistry = new ConcurrentHashMap<> ();
            }

            // Check if the cache registry is set
            if ( cacheRegistry != null )
            {
                // Check if the cache exists
                if ( cache != null )
                {
                    // Add this cache to the registry
                    cacheRegistry.put ( filename, cache );
                }
                else
                {
                    // Remove this cache from the registry since the cache doesn't exist
                    cacheRegistry.remove ( filename );
                }
            }
        }
    }

    /**
     * Initiate a download of the audio file specified by the URI pointing to the audio file.
     *
     * @param from        The URI pointing to the file to download.
     * @param overwrite   True to always download the file, false to reuse a file already in the cache.
     * @param autoplay    Whether to automatically start playing the audio download afterwards.
     * @param autoplayIntent The pending intent used to autoplay the downloaded file.
     */
    public final boolean startDownload ( String from, boolean overwrite, boolean autoplay,
                                         PendingIntent autoplayIntent )
    {
        // Check if this URI is already pending download
        if ( isPending ( from ) )
        {
            // Indicate this uri is already being downloaded
            return true;
        }

        // Check if an audio cache exists and a URI was given
        if ( cache != null && from != null && from.length() > 0 )
        {
            // Check if not overwriting a file that already exists
            if ( ! overwrite )
            {
                // Check if this item was already downloaded
                if ( cache.isDownloaded ( from ) )
                {
                    // Retrieve the destination path used to store it
                    String to = cache.getPath ( from );

                    // Check if the downloaded file still exists
                    boolean exists = ( new File ( to ) ).exists();
                    // With overwrite false, an item flagged downloaded whose file still exists is
                    // reused: its status becomes READY and ALREADY_IN_CACHE is sent. If the flag
                    // is set but the file is gone, control falls through to a fresh download.
                    if ( exists )
                    {
                        // Mark this cache item as available and notify any listeners
                        cache.setStatus ( from, CacheItem.CacheStatus.READY );

                        // Notify any listeners that this download already exists in the cache
                        broadcastAlreadyInCache ( from, to );

                        // true is returned even though no downloader started and nothing was added
                        // to pendingDownloads.
                        return true;
                    }
                }
            }

            // Check that downloading is possible
            if ( ConnectivityChecker.isAvailable ( ) )
            {
                // Prepare the cache item for downloading, getting a destination path
                cache.setStatus ( from, CacheItem.CacheStatus.QUEUED );

                // Create the cache directory if it doesn't exist
                (new File ( cache.getDirectory() ) ).mkdirs();

                // Create the destination path for the cache file
                String to = cache.createPath ( from );

                // Store the download path used by the new cache item created
                cache.setPath ( from, to );

                // Create the intent used to start the FileDownloader and set its properties
                Intent intent = new Intent ( this, FileDownloader.class );

                // Set the from and to addresses
                intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.FROM_URI", from );
                // TO_PATH is read back from the cache after setPath, so the downloader writes to
                // the same path the cache now records for the item.
                intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TO_PATH", cache.getPath ( from ) );

                // Set the accept header to audio content
                intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.ACCEPT_HEADER", "audio/*" );

                // Set the play after download option
                intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY", autoplay );

                // Specify the name of the cache that's being updated
                intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUDIO_CACHE_FILENAME",
                                  currentFilename );

                // Set the timestamp to the download start time
                intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.TIMESTAMP", System.currentTimeMillis() );

                // Check if an autoplay intent was given
                if ( autoplayIntent != null )
                {
                    // Pass the intent used to start playback after this download
                    intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.AUTOPLAY_INTENT", autoplayIntent );
                }

                // Never overwrite an existing file
                intent.putExtra ( "com.fendanor.misharirashidalafasyoffline.extra.OVERWRITE", false );

                // Create the list of unacceptable MIME types used to filter the download result
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                // No HTML should be accepted for an audio download
                unacceptableMimeTypes.add ( "text/html" );

                // Pass the list of unacceptable MIME types for the downloader to use
                intent.putStringArrayListExtra (
                    "com.fendanor.misharirashidalafasyoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );

                // Create and show a notification, moving the service into the foreground temporarily.
                // Only a started download is counted, since only its end releases the count.
                showForegroundNotification ( getNotificationBuilder().setContentText ( "" ).build() );

                // Launch the file downloader service
                startService ( intent );

                // Add the URI of this item to the download queue pending so it can be released from elevated
                // foreground priority once the item has been downloaded.
                addPending ( from );

                // The URI enters pendingDownloads after startService. When this runs on the main
                // thread, the downloader's local broadcasts cannot be handled before it returns,
                // because they are delivered on that thread. A later call for the same URI returns
                // true at the isPending check without starting another download.
                return true;
            }
        }

        // false is returned when there is no cache, the URI is empty, or ConnectivityChecker
        // reports no connection.
        return false;
    }

    /**
     * Get the notification builder derived from the underlying context.
     *
     * @return The notification builder used to display download progress.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Setup a notification builder for this notification if necessary so that the progress can be set and a new
        // notification displayed any time there is any progress.
        if ( notificationBuilder == null )
        {
            // Create the builder on the audio cache channel and set the main properties
            notificationBuilder = new NotificationCompat.Builder ( getApplicationContext(), "audio_cache" )
                // Set the content title to be "Downloading"
                .setContentTitle ( getString ( R.string.status_downloading ) )
                // Indicate this notification is for a service
                .setCategory ( NotificationCompat.CATEGORY_SERVICE )
                // Show the download icon
                .setSmallIcon ( android.R.drawable.stat_sys_download )
                // Clear the ticker
                .setTicker ( "" )
                // Prevent the noisy sounds for each progress
                .setOnlyAlertOnce ( true )
                 // Indicate this notification is ongoing
                .setOngoing ( true )
                // Prevent the time from appearing in the notification
                .setShowWhen ( false );
        }

        // Return the builder to the caller for later use
        return notificationBuilder;
    }

    /**
     * Fetch the directory where downloaded audio files are stored.
     *
     * @return The local folder where audio files are being cached.
     */
    public final String getCacheDirectory()
    {
        // Check if the cache is set
        String directory = "";
        // Without a cache, the result is an empty string rather than null.
        if ( cache != null )
        {
            // Use the cache's active directory
            directory = cache.getDirectory();
        }

        return directory;
    }

    /**
     * Return a value indicating whether the current cache contains the specified key.
     *
     * @param key   The key that uniquely identifies the item to look up.
     * @return True if the item is in the cache, false otherwise.
     */
    public final boolean containsItem( String key )
    {
        // The checks short-circuit, so a null cache answers false without touching any map.
        return ( cache != null && cache.contains ( key ) );
    }

    /**
     * Return a value indicating whether this key represents an item downloaded for offline playback.
     *
     * @param key    The key for a file.
     * @return True if this file has been downloaded.
     */
    public final boolean isDownloaded( String key )
    {
        // This reads the same downloaded flag that setItemPinned and the DOWNLOADED event set, and
        // that startDownload checks before reusing a file.
        return ( cache != null && cache.isDownloaded ( key ) );
    }

    /**
     * Return the cache item for this key.
     *
     * @param   key A key handle to an item in the cache.
     * @return  The cache item, or an empty item if there is no cache.
     */
    public final CacheItem getItem ( String key )
    {
        // Check if the cache exists
        CacheItem item;
        // Without a cache, CacheItem.empty() is returned, so callers always receive an item
        // object.
        if ( cache != null )
        {
            // Get the item stored in the cache
            item = cache.getItem ( key );
        }
        else
        {
            // Fall back to an empty item
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * Get the full path to the file marked by the corresponding item.
     *
     * @param key  An key to an item in the cache.
     * @return The path to the corresponding offline file for the specified item, or empty if there is no cache.
     */
    public final String getItemPath ( String key )
    {
        // Check if the cache exists
        String path = "";
        // This returns whatever path the cache holds for the key, whether or not the item is
        // flagged downloaded.
        if ( cache != null )
        {
            // Get the path stored in the cache
            path = cache.getPath ( key );
        }

        return path;
    }

    /**
     * Get the full path where this item is being temporarily stored.
     *
     * @param key  An key to an item in the cache.
     * @return The path to where the item is to be temporarily stored, or empty if there is no cache.
     */
    public final String getItemTempPath ( String key )
    {
        // Check if the cache exists
        String path = "";
        // The temporary path is only looked up here; this method never creates or stores one.
        if ( cache != null )
        {
            // Get the temporary path from the cache
            path = cache.getTempPath ( key );
        }

        return path;
    }

    /**
     * Initiate a download of the audio file specified by the URI pointing to the audio file.
     *
     * @param audioUri  The URI pointing to the file to download.
     */
    public final boolean download ( String audioUri )
    {
        // The short form: no overwrite, no autoplay and no PendingIntent. The result is whatever
        // startDownload returns.
        return startDownload ( audioUri, false, false, null );
    }

    /**
     * Delete the file specified using the audio file source identified by this key.
     *
     * @param key  An key to an item in an audio cache.
     * @return True if the item was downloaded and its deletion was started, false otherwise.
     */
    public final boolean deleteItem ( String key )
    {
        // Fetch the path to the downloaded file for this item
        boolean deleted = false;
        // Deletion needs a cache and a non-empty key, and goes ahead only when
        // ConnectivityChecker.isAvailable returns true.
        if ( cache != null && key != null && key.length() > 0 )
        {
            // Check that deleting is possible
            if ( ConnectivityChecker.isAvailable ( ) )
            {
                // Check if the item to delete was downloaded
                if ( cache.isDownloaded ( key ) )
                {
                    // Fetch the path of the item to be deleted
                    final String path = cache.getPath ( key );

                    // Check the path
                    if ( path != null && path.length() > 0 )
                    {
                        // Delete the file asynchronously if it exists
                        File targetFile = new File ( path );
                        // When the file exists, the flag and status are cleared only in the
                        // callback, after FileDeleter reports success. When the file is already
                        // gone, they are cleared at once.
                        if ( targetFile.exists() )
                        {
                            // The callback captures key and path. It reads the cache field when it
                            // runs, so it updates whichever map is current at that moment.
                            FileDeleter fileDeleter = new FileDeleter ( new FileDeleter.DeleteCallback()
                            {
                                // The callback receives the outcome of the asynchronous delete
                                // started by execute below.
                                @Override
                                public final void onResult ( boolean fileDeleted )
                                {
                                    // On success, the item goes back to READY with its downloaded
                                    // flag cleared, so a later startDownload fetches it again
                                    // instead of reusing a file.
                                    if (fileDeleted)
                                    {
                                        // Clear the downloaded flag on this cache item
                                        cache.setDownloaded(key, false);

                                        // Mark the cache item as ready
                                        cache.setStatus(key, CacheItem.CacheStatus.READY);

                                        // Notify any listeners that the file was deleted
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                    {
                                        // Unable to delete the file denoted by this path.
                                        broadcastErrorFor ( key, getString ( R.string.unable_to_delete_file, path ) );
                                    }
                                }
                            } );

                            // Delete the corresponding file
                            fileDeleter.execute ( path );
                        }
                        else
                        {
                            // Clear the downloaded flag albeit the item no longer has a corresponding file
                            cache.setDownloaded ( key, false );

                            // Mark the cache item as ready
                            cache.setStatus ( key, CacheItem.CacheStatus.READY );
                        }
                    }

                    // Indicate that the deletion was handled
                    deleted = true;
                }
            }
        }

        // true means the item was flagged downloaded and its removal has started or finished. An
        // empty or null path also gives true, with no change to the item. false covers a missing
        // cache, an empty key, no connectivity, or an item not flagged downloaded.
        return deleted;
    }
}
