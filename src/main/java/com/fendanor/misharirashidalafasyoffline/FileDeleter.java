package com.fendanor.misharirashidalafasyoffline;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Deletes a file off the main thread and answers on the main thread.
 */
public class FileDeleter
{
    /**
     * Told whether the file was deleted.
     */
    public interface DeleteCallback
    {
        void onResult ( boolean deleted );
    }

    /**
     * The thread that deletes files, one at a time.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private final DeleteCallback callback;

    public FileDeleter ( DeleteCallback callback )
    {
        this.callback = callback;
    }

    /**
     * Start deleting the file.
     *
     * @param path The path of the file to delete.
     */
    public void execute ( final String path )
    {
        final Handler handler = new Handler ( Looper.getMainLooper() );
        executor.execute ( new Runnable()
        {
            @Override
            public void run ()
            {
                final boolean deleted = new File ( path ).delete();
                handler.post ( new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if ( callback != null )
                        {
                            callback.onResult ( deleted );
                        }
                    }
                } );
            }
        } );
    }
}
