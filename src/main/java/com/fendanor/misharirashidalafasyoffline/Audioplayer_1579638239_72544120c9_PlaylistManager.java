/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step is also written as a LoadStatus name
 * to a private SharedPreferences file, so other components can poll progress through the static
 * isLoading, isExpanding and isSaving helpers without binding to the service. The static current
 * playlist ties the actions together: a successful load or expand replaces it when its broadcast
 * is sent, and expand and save both read it. Cancel requests arrive through onStartCommand on the
 * main thread and flip volatile flags that the worker checks after the slow step.
 */
package com.fendanor.misharirashidalafasyoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579638239_72544120c9_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.fendanor.misharirashidalafasyoffline.Audioplayer_1579638239_72544120c9.PlaylistManager.";


	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";


	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";


	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";


	/**
	 * Each broadcast carries CATEGORY_DEFAULT and is sent through LocalBroadcastManager, so it
	 * reaches only receivers registered in this process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",

			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",


			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",


			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",


			BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras use a shorter prefix than the actions and broadcasts
	public static final String EXTRA_PREFIX = "com.fendanor.misharirashidalafasyoffline.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * The status is stored in this file under PREF_STATUS as the enum constant's name, which
	 * readStatus turns back with valueOf.
	 */
	public static final String PREF_FILENAME = "com.fendanor.misharirashidalafasyoffline.Audioplayer_1579638239_72544120c9.PlaylistManager";

	public static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers;
	 * it is read and written without synchronization.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Reads the persisted status, not the in-memory field, and counts EXPANDING as loading;
	 * isSaving also counts EXPANDING, because an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper c) {
		LoadStatus ls = readStatus(c);
		return ls == LoadStatus.LOADING || ls == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		LoadStatus ls = readStatus(c);
		return ls == LoadStatus.SAVING || ls == LoadStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAgeMillis > 0), so
	 * this intent accepts a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context c, String playlistName) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1579638239_72544120c9_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns UNKNOWN when the key was never written; otherwise the stored string must be a
	 * LoadStatus name, as saveStatus writes it.
	 */
	static LoadStatus readStatus(ContextWrapper c) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences preferences = c.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			result = LoadStatus.valueOf(preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		return result;
	}

	public Audioplayer_1579638239_72544120c9_PlaylistManager() {
		super(Audioplayer_1579638239_72544120c9_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in SAVING state is left alone while the service status is SAVING, so a save in
		// progress is not marked cancelled; an expander that is pending or running is cancelled.
		if (status != LoadStatus.SAVING && playlistLoader != null
				&& (playlistLoader.state == Playlist.PlaylistFile.FileState.LOADING || playlistLoader.state == Playlist.PlaylistFile.FileState.SAVING))
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
				|| playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String playlistName;
			long maxAgeMillis;
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				playlistName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is 24 hours.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if (playlistName != null && !"".equals(playlistName)) {
					Playlist playlist = loadPlaylist(playlistName, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					} else if (playlist != null)
						broadcastPlaylistLoaded(playlistName, playlist);
					else
						broadcastPlaylistNotLoaded(status, playlistName);
					return;
				}
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(playlistName, null);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Takes a local copy of the static playlist so a change to it during the expand
				// does not mix two playlists.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					String inputPlaylistId = inputPlaylist.id; // for error reporting purposes
					// Missing extras default to resource id 0, so callers must supply all four
					// string-array ids for getStringArray to find them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					playlistName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean savePlaylistFile = !"".equals(playlistName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionResId),
										trackTypes = resources.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = inputPlaylist.author;
								expander.artwork = inputPlaylist.artwork;
								expander.description = inputPlaylist.description;
								expander.options = inputPlaylist.options;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancelled mid-run wins over any result it built, so nothing is
					// broadcast as expanded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (expanded != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService and receivers get the expanded playlist, which the
						// broadcast also makes current.
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpanded(expanded);
						if (savePlaylistFile)
							savePlaylist(expanded, playlistName);
					} else if (!cancelled) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				playlistName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or name ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistName);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while the worker is busy, so setting the flag and
		// cancelling the live loader and expander reaches the request in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the in-memory field and the stored copy in step; broadcastError and
	 * broadcastPlaylistNotLoaded read the field.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void savePlaylist(Playlist playlist, String playlistName) {
		// Starts as true so rejected input falls into the error branch; it is cleared before the
		// attempt and set again on IOException.
		boolean errorSaving = true;
		if (playlist != null && playlistName != null && !"".equals(playlistName)) {
			errorSaving = false;
			setStatus(LoadStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null)
				try {
					playlistLoader.save(this, playlistName);
					setStatus(LoadStatus.SAVED);
					broadcastSaved(playlistName);
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
		}
		if (errorSaving) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(playlistName, null);
		}
	}

	/**
	 * Returns null on cancel, failure, missing file or stale data, leaving the reason in status.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
		Playlist result = null;
		this.playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null)
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistName);
				if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistFile.FileState.FAILED) {
					// no good, cancelled or failed
				} else {
					long age = now - playlistLoader.timestamp;
					// With the default max of one day (86,400,000 ms), a file saved two days
					// earlier has an age of 172,800,000 ms and is STALE; a timestamp in the future
					// gives a negative age and is STALE as well.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
						setStatus(LoadStatus.STALE);
					else {
						result = new Playlist(playlistLoader, this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		return result;
	}

	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String playlistName, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before sending, so receivers calling getCurrentPlaylist get
		// the new one; a null playlist sends nothing.
		if (playlist != null) {
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, playlistName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(LoadStatus status, String playlistName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String playlistName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String playlistName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is whatever setStatus stored last; name and id extras are added only when
		// non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null)
			intent.putExtra(EXTRA_FILENAME, playlistName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

}
