/*
 * Robolectric tests for the playlist service's expand, save, load and cancel actions and for the
 * status it stores in shared preferences. `setUp` registers a local receiver that collects the
 * service's broadcasts into `sent`, clears `AudioService.playlist` and installs a one-track
 * current playlist "p1". Each step builds a fresh service, calls `onHandleIntent` directly and
 * idles the main looper so queued local broadcasts reach the receiver. `got()` then turns the
 * collected broadcasts into a short string and empties the list, and `status()` reads back the
 * stored `LoadStatus`.
 */
package com.fendanor.misharirashidalafasyoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions are sent as P + "action.NAME" and broadcasts arrive as P + "broadcast.NAME".
	 */
	private static final String P = Audioplayer_1579638239_72544120c9_PlaylistManager.ACTION_PREFIX;
	private Application app;
	private final List<Intent> sent = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Only these five broadcast names are collected; any other broadcast goes unseen.
		for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(P + "broadcast." + b);
		// A broadcast that carries the default category matches only if the filter lists that
		// category as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter);
		// Clearing the audio service's playlist lets tests see whether the service handed it a
		// playlist.
		AudioService.playlist = null;
		// SAVE writes this playlist, and EXPAND reuses its id "p1" and title "One".
		Audioplayer_1579638239_72544120c9_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "One")
				.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"d"}, new String[]{"audio"}).build());
	}

	private static Intent intent(String action, String name) {
		// A null name is allowed: the cancel intent carries none.
		return new Intent(P + "action." + action).putExtra(Audioplayer_1579638239_72544120c9_PlaylistManager.EXTRA_FILENAME, name);
	}

	private Audioplayer_1579638239_72544120c9_PlaylistManager service() {
		return Robolectric.buildService(Audioplayer_1579638239_72544120c9_PlaylistManager.class).create().get();
	}

	private void handle(Audioplayer_1579638239_72544120c9_PlaylistManager s, Intent i) {
		s.onHandleIntent(i);
		// Local broadcasts are delivered through the main looper, so they reach `sent` only after
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Broadcasts since the last call, as "ACTION[:status][:id]". */
	private String got() {
		StringBuilder b = new StringBuilder();
		for (Intent i : sent) {
			// Adding 10 skips "broadcast.": P + "broadcast.PLAYLIST_SAVED" becomes
			// "PLAYLIST_SAVED".
			b.append(i.getAction().substring(P.length() + 10));
			for (String x : new String[]{"STATUS", "PLAYLIST_ID"}) {
				String v = i.getStringExtra(Audioplayer_1579638239_72544120c9_PlaylistManager.EXTRA_PREFIX + "extra." + x);
				if (v != null)
					b.append(':').append(v);
			}
			b.append(' ');
		}
		// Clearing the list means each call reports only the broadcasts since the previous one.
		sent.clear();
		return b.toString().trim();
	}

	private LoadStatus status() {
		return Audioplayer_1579638239_72544120c9_PlaylistManager.readStatus(app);
	}

	private static Intent expand(String name) {
		// All four arrays point at one resource, so each built track takes its file, title,
		// description and type from the same entries.
		Intent i = intent("EXPAND", name).putExtra(Audioplayer_1579638239_72544120c9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		for (String x : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
			i.putExtra(Audioplayer_1579638239_72544120c9_PlaylistManager.EXTRA_PREFIX + "extra." + x + "_RES_ID", R.array.activity_class_names);
		return i;
	}

	@Test
	public void expandBuildsTracksTellsAudioServiceAndSaves() {
		handle(service(), expand("expanded"));

		assertEquals("PLAYLIST_EXPANDED:p1 PLAYLIST_SAVED", got());
		assertEquals(LoadStatus.SAVED, status());
		Playlist p = AudioService.playlist;
		assertSame(Audioplayer_1579638239_72544120c9_PlaylistManager.getCurrentPlaylist(), p);
		assertEquals("One", p.title);
		assertEquals(1, p.tracks.size());
		Playlist.Track t = p.tracks.get(0);
		assertEquals("MainActivity MainActivity MainActivity MainActivity", t.file + " " + t.title + " " + t.description + " " + t.type);
		assertTrue(app.getFileStreamPath("expanded").exists());

		// titles that don't match the files make no playlist
		handle(service(), expand("other").putExtra(Audioplayer_1579638239_72544120c9_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.phoneTypes));
		// The error names the current playlist's id, and neither the current playlist nor any
		// saved file changes.
		assertEquals("ERROR:ERROR_EXPANDING:p1", got());
		assertSame(p, Audioplayer_1579638239_72544120c9_PlaylistManager.getCurrentPlaylist());
		assertFalse(app.getFileStreamPath("other").exists());
	}

	@Test
	public void saveWithEmptyNameIsAnError() {
		handle(service(), intent("SAVE", ""));

		assertEquals("ERROR:ERROR_SAVING", got());
		assertEquals(LoadStatus.ERROR_SAVING, status());
	}

	/** Fresh, stale, missing, unreadable and unnamed files. */
	@Test
	public void loadTellsFreshFromStaleMissingAndBad() throws Exception {
		handle(service(), intent("SAVE", "saved"));
		assertEquals("PLAYLIST_SAVED", got());
		// The time is taken after the save, so waiting 3 ms from here leaves the file at least
		// that old.
		long saved = System.currentTimeMillis();
		AudioService.playlist = null;

		// `createLoadIntent` yields a plain load, which reports FRESH and hands the read playlist
		// to the audio service.
		handle(service(), Audioplayer_1579638239_72544120c9_PlaylistManager.createLoadIntent(app, "saved"));
		assertEquals("PLAYLIST_LOADED:p1", got());
		assertEquals(LoadStatus.FRESH, status());
		Playlist p = AudioService.playlist;
		assertSame(Audioplayer_1579638239_72544120c9_PlaylistManager.getCurrentPlaylist(), p);
		assertEquals("One a.mp3 A d audio", p.title + " " + p.tracks.get(0).file + " " + p.tracks.get(0).title
				+ " " + p.tracks.get(0).description + " " + p.tracks.get(0).type);

		// the file is older than a 1 ms max age once the clock has moved on
		while (System.currentTimeMillis() - saved < 3)
			Thread.sleep(1);
		// A 1 ms maximum age against a file at least 3 ms old makes the load report STALE.
		handle(service(), intent("LOAD", "saved").putExtra(Audioplayer_1579638239_72544120c9_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals("PLAYLIST_NOT_LOADED:STALE", got());

		handle(service(), intent("LOAD", "missing"));
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", got());

		// unreadable content fails the file and leaves status LOADING
		try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		handle(service(), intent("LOAD", "bad"));
		assertEquals("PLAYLIST_NOT_LOADED:LOADING", got());

		// An empty name is an error, not a failed file, and leaves the audio service's playlist as
		// it was.
		handle(service(), intent("LOAD", ""));
		assertEquals("ERROR:ERROR_LOADING", got());
		assertSame(p, AudioService.playlist);
	}

	@Test
	public void cancelEndsLoadAndExpand() {
		handle(service(), intent("SAVE", "saved"));
		got();
		Playlist current = Audioplayer_1579638239_72544120c9_PlaylistManager.getCurrentPlaylist();
		for (String action : new String[]{"LOAD", "EXPAND"}) {
			Audioplayer_1579638239_72544120c9_PlaylistManager s = service();
			// CANCEL goes through `onStartCommand` and is never handled itself; the next action
			// handled by the same service then ends as CANCELLED_LOADING or CANCELLED_EXPANDING.
			// Only the expand error carries the playlist id, hence the optional ":p1".
			s.onStartCommand(intent("CANCEL", null), 0, 1);
			handle(s, action.equals("LOAD") ? intent("LOAD", "saved") : expand("expanded"));
			assertTrue(got().matches("ERROR:CANCELLED_" + action + "ING(:p1)?"));
			assertEquals("CANCELLED_" + action + "ING", status().name());
		}
		assertSame(current, Audioplayer_1579638239_72544120c9_PlaylistManager.getCurrentPlaylist());
		// A cancelled expand does not save, so no "expanded" file appears.
		assertFalse(app.getFileStreamPath("expanded").exists());
	}

	/** readStatus and the is* checks, read at each status the service stores. */
	@Test
	public void statusChecksFollowStoredStatus() {
		// The first entry is the status before any write, UNKNOWN.
		final StringBuilder seen = new StringBuilder(status().name());
		SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
				seen.append(' ').append(status().name())
						.append(Audioplayer_1579638239_72544120c9_PlaylistManager.isLoading(app) ? "+L" : "")
						.append(Audioplayer_1579638239_72544120c9_PlaylistManager.isExpanding(app) ? "+E" : "")
						.append(Audioplayer_1579638239_72544120c9_PlaylistManager.isSaving(app) ? "+S" : "");
			}
		};
		// Every status write calls the listener, which records the new status plus +L, +E and +S
		// for the is* checks.
		app.getSharedPreferences(Audioplayer_1579638239_72544120c9_PlaylistManager.PREF_FILENAME, Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(listener);
		handle(service(), expand("expanded"));
		handle(service(), intent("LOAD", "expanded"));

		// An expand with saving requested shows all three checks at EXPANDING, only +S at SAVING
		// and only +L at LOADING; finished states show none.
		assertEquals("UNKNOWN EXPANDING+L+E+S EXPANDED SAVING+S SAVED LOADING+L FRESH", seen.toString());
	}
}
