/*
 * Robolectric tests for saving and loading AudioCacheService caches through AudioCacheSaver and
 * AudioCacheLoader. The service is bound through its LocalBinder, and its commands record a loader
 * or saver start. runNext takes that start and runs it on the test thread, optionally destroying
 * the service first, then idles the main looper so broadcasts arrive. Each broadcast is reduced to
 * an "action:FILENAME" string without the package prefix, so a whole sequence is checked with one
 * compare. tearDown unregisters the receiver and destroys the service, because the broadcast
 * manager outlives each test.
 */
package com.fendanor.misharirashidalafasyoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaveLoadTest {
	static final String P = "com.fendanor.misharirashidalafasyoffline.";
	static final String FILENAME = P + "extra.FILENAME";
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> heard = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// For example, the SAVED action with FILENAME save1 becomes
			// "AudioCache.broadcast.SAVED:save1"; with no extra, concatenation yields ":null".
			heard.add(i.getAction().substring(P.length()) + ":" + i.getStringExtra(FILENAME));
		}
	};
	ServiceController<AudioCacheService> service;

	/** Binds AudioCacheService and records the given broadcasts as "action:FILENAME". */
	AudioCacheService bind(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String a : actions)
			filter.addAction(P + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = Robolectric.buildService(AudioCacheService.class).create();
		// Unchecked cast of the binder that onBind returns, which gives back the service itself.
		return ((LocalBinder<AudioCacheService>) service.get().onBind(new Intent())).getService();
	}

	/** LocalBroadcastManager outlives each test: unhook this test's receivers. */
	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		service.destroy();
	}

	/** Plays Android's part: runs the intent the app started through the loader or saver. */
	void runNext(boolean destroyFirst) {
		// Expects a recorded start; with none, the next line throws on a null intent.
		Intent i = shadowOf(app).getNextStartedService();
		// Picks the service class by its name suffix; anything not ending in Saver is run as the
		// loader.
		if (i.getComponent().getClassName().endsWith("Saver"))
			(destroyFirst ? Robolectric.buildService(AudioCacheSaver.class, i).create().destroy()
					: Robolectric.buildService(AudioCacheSaver.class, i).create()).get().onHandleIntent(i);
		else
			(destroyFirst ? Robolectric.buildService(AudioCacheLoader.class, i).create().destroy()
					: Robolectric.buildService(AudioCacheLoader.class, i).create()).get().onHandleIntent(i);
		// Lets the broadcasts posted during onHandleIntent reach the receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent command(String action, String filename) {
		return new Intent(P + "AudioCache.action." + action).putExtra(FILENAME, filename);
	}

	@Test
	public void saveCacheWritesFileAndSkipsUnchangedSave() throws Exception {
		AudioCacheService s = bind("AudioCache.broadcast.SAVED");
		s.setItemPriorityStatus("u1", 3, CacheItem.CacheStatus.QUEUED);
		s.onStartCommand(command("SAVE_CACHE", "save1"), 0, 1);
		runNext(false);
		assertEquals("[AudioCache.broadcast.SAVED:save1]", heard.toString());
		// Priority 3 survives the round trip of writing and reading the file.
		assertEquals(3, AudioCacheLoader.read(app, "save1").getItem("u1").priority);

		// With ONLY_IF_CHANGED and nothing changed since the last save, the service starts no
		// saver.
		s.onStartCommand(command("SAVE_CACHE", "save1").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void switchCacheLoadsSavedCacheMergingLiveEntries() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.setPath("u1", "/a/u1.mp3");
		saved.setPriority("u1", 7);
		saved.setDownloaded("u1", true);
		// Writes the saved map straight to the file, so the loader has something to read.
		AudioCacheSaver.write(app, "load2", saved);
		AudioCacheService s = bind("AudioCache.broadcast.LOADED");

		s.switchCache("load2", true);
		// The live item is set after the switch but before the loader runs, so its survival below
		// shows the loaded entries were merged in, not swapped in.
		s.setItemStatus("live", CacheItem.CacheStatus.QUEUED);
		runNext(false);

		assertEquals("[AudioCache.broadcast.LOADED:load2]", heard.toString());
		// After loading, the service works on the very map registered under load2.
		assertSame(AudioCacheService.getCache("load2"), s.cache);
		assertTrue(s.containsItem("live"));
		CacheItem item = s.getItem("u1");
		assertEquals("/a/u1.mp3", item.path);
		assertEquals(7, item.priority);
		assertTrue(item.downloaded);
	}

	/** Missing and unreadable files, and a saver finding no map, all end in AudioCache ERROR. */
	@Test
	public void failedLoadsAndSavesEndInError() throws Exception {
		AudioCacheService s = bind("AudioCache.broadcast.ERROR", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
				"AudioCacheLoader.broadcast.ERROR", "AudioCacheSaver.broadcast.ERROR");
		// No file named none3 exists, which leads to FILE_NOT_FOUND.
		s.switchCache("none3", false);
		runNext(false);
		// A single byte is not a saved cache, so the load fails with the loader's ERROR.
		try (FileOutputStream out = app.openFileOutput("bad3", Context.MODE_PRIVATE)) {
			out.write(1);
		}
		s.switchCache("bad3", false);
		runNext(false);
		s.onStartCommand(command("SAVE_CACHE", "gone3"), 0, 1);
		// Registering null before the saver runs leaves it no map to write.
		AudioCacheService.registerCache("gone3", null);
		runNext(false);

		// Each failure sends its own loader or saver broadcast first, then an AudioCache ERROR
		// that carries no FILENAME.
		assertEquals("[AudioCacheLoader.broadcast.FILE_NOT_FOUND:none3, AudioCache.broadcast.ERROR:null, "
				+ "AudioCacheLoader.broadcast.ERROR:bad3, AudioCache.broadcast.ERROR:null, "
				+ "AudioCacheSaver.broadcast.ERROR:gone3, AudioCache.broadcast.ERROR:null]", heard.toString());
		assertFalse(app.getFileStreamPath("gone3").exists());
	}

	@Test
	public void mergeAndDeleteLoadFoldsCacheIntoCurrent() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.setStatus("old", CacheItem.CacheStatus.READY);
		AudioCacheSaver.write(app, "merge4", saved);
		AudioCacheService s = bind("AudioCache.broadcast.LOADED");
		s.setItemStatus("live", CacheItem.CacheStatus.READY);

		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "merge4")
				.putExtra(P + "extra.MERGE_AND_DELETE", true));
		runNext(false);

		assertEquals("[AudioCache.broadcast.LOADED:merge4]", heard.toString());
		assertTrue(s.containsItem("old") && s.containsItem("live"));
		// Merge-and-delete leaves no cache registered under merge4.
		assertNull(AudioCacheService.getCache("merge4"));
		File file = app.getFileStreamPath("merge4");
		// The file is deleted off the test thread, so the loop polls for up to five seconds,
		// idling the looper each round.
		for (long end = System.nanoTime() + 5_000_000_000L; file.exists() && System.nanoTime() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(file.exists());
	}

	/** A saver or loader destroyed before it reports ends in AudioCache CANCELLED. */
	@Test
	public void destroyedFirstEndsInCancelled() throws Exception {
		AudioCacheService s = bind("AudioCache.broadcast.CANCELLED");
		s.onStartCommand(command("SAVE_CACHE", "cut5"), 0, 1);
		// true destroys the saver before onHandleIntent runs.
		runNext(true);
		// The file is written first so the cancelled outcome comes from the destroy, not from a
		// missing file.
		AudioCacheSaver.write(app, "cut6", new AudioCacheMap(10, null));
		s.switchCache("cut6", false);
		runNext(true);

		assertEquals("[AudioCache.broadcast.CANCELLED:cut5, AudioCache.broadcast.CANCELLED:cut6]", heard.toString());
		// A cancelled load still leaves the service's cache registered under cut6.
		assertSame(s.cache, AudioCacheService.getCache("cut6"));
	}
}
