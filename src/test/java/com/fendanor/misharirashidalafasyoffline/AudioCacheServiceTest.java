/*
 * Robolectric tests for AudioCacheService's item API, reached through the service its LocalBinder
 * returns. A receiver registered before binding records STATUS_CHANGE, DELETED and ERROR
 * broadcasts. Tests that delete files wait through awaitBroadcast, because deletion finishes off
 * the test thread and reports back through the main looper. downloadedFile makes a real temporary
 * file and a pinned item pointing at it, so deletion can be checked on disk. The service is
 * destroyed after each test so it stops receiving.
 */
package com.fendanor.misharirashidalafasyoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	static final String PREFIX = "com.fendanor.misharirashidalafasyoffline.";

	final List<Intent> received = new ArrayList<>();
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;

	@Before
	public void bind() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"STATUS_CHANGE", "DELETED", "ERROR"})
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		@SuppressWarnings("unchecked")
		LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) controller.get().onBind(new Intent());
		service = binder.getService();
	}

	/** LocalBroadcastManager outlives the test: the service may go on receiving no more. */
	@After
	public void destroy() {
		controller.destroy();
	}

	/** Waits for the main thread to receive the broadcast that a background file deletion leads to. */
	Intent awaitBroadcast(String action) throws InterruptedException {
		// Idles the main looper and rescans the received list every 10 ms, for at most five
		// seconds.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received)
				if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction()))
					return intent;
		}
		throw new AssertionError("no " + action);
	}

	File downloadedFile(String key) throws Exception {
		// A real file, so its disappearance shows that deletion happened.
		File file = File.createTempFile("track", ".mp3");
		service.cache.setPath(key, file.getAbsolutePath());
		// Pinning is what makes isDownloaded report true, as itemStateThroughBinder shows.
		service.setItemPinned(key, true);
		return file;
	}

	@Test
	public void itemStateThroughBinder() {
		// Calls through the AudioCacheApi interface to check that the service implements it.
		AudioCacheApi api = service;
		api.setItemStatus("a", CacheItem.CacheStatus.QUEUED);
		api.setItemPriority("a", 5);
		assertEquals(5, api.getItem("a").priority);
		api.setItemPriorityStatus("a", 7, CacheItem.CacheStatus.ERROR);
		assertEquals(7, api.getItem("a").priority);
		assertEquals(CacheItem.CacheStatus.ERROR, api.getItem("a").status);
		assertFalse(api.isDownloaded("a"));
		api.setItemPinned("a", true);
		assertTrue(api.isDownloaded("a"));
		assertTrue(api.containsItem("a"));
		assertFalse(api.containsItem("b"));
		// An unknown key yields an item with an empty key rather than null.
		assertEquals("", api.getItem("b").key);
		// Before any path is set, both path getters give empty strings.
		assertEquals("", api.getItemPath("a"));
		assertEquals("", api.getItemTempPath("a"));
		String path = service.cache.createPath("http://host/x/track.mp3");
		service.cache.setPath("a", path);
		assertEquals(path, api.getItemPath("a"));
		assertTrue(path.startsWith(api.getCacheDirectory()) && path.endsWith(".mp3"));
		// The same file name under different URIs still gets distinct paths.
		assertFalse(path.equals(service.cache.createPath("http://host/y/track.mp3")));
		assertFalse(path.equals(api.getItemTempPath("a")));

		shadowOf(Looper.getMainLooper()).idle();
		// Only the two status changes broadcast; the priority, pin and path calls sent none of the
		// recorded actions.
		assertEquals(2, received.size());
		assertEquals("a", received.get(0).getStringExtra(PREFIX + "extra.FILE"));
		assertEquals("QUEUED", received.get(0).getStringExtra(PREFIX + "extra.STATUS"));
		assertEquals("ERROR", received.get(1).getStringExtra(PREFIX + "extra.STATUS"));
	}

	@Test
	public void deleteDownloadedItem() throws Exception {
		File file = downloadedFile("a");
		service.setItemStatus("a", CacheItem.CacheStatus.DOWNLOADED);
		assertTrue(service.deleteItem("a"));
		Intent deleted = awaitBroadcast("DELETED");
		assertEquals("a", deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertEquals(file.getAbsolutePath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded("a"));
		// Deletion clears the downloaded flag and returns the item to READY.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem("a").status);

		// a file already gone: the item is reset at once, with nothing to report as deleted
		received.clear();
		downloadedFile("b").delete();
		service.setItemStatus("b", CacheItem.CacheStatus.DOWNLOADED);
		assertTrue(service.deleteItem("b"));
		assertFalse(service.isDownloaded("b"));
		assertEquals(CacheItem.CacheStatus.READY, service.getItem("b").status);
		// A second delete returns false because nothing is left to delete.
		assertFalse(service.deleteItem("b"));
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent : received)
			assertFalse(intent.getAction().endsWith("DELETED"));
	}

	@Test
	public void itemsPastCapacityLoseTheirFiles() throws Exception {
		// The temporary file is swapped for a directory with a child, so File.delete fails on it.
		File folder = File.createTempFile("folder", "");
		folder.delete();
		new File(folder, "inside").mkdirs();
		// Set first, so "undeletable" is the oldest entry.
		service.cache.setPath("undeletable", folder.getAbsolutePath());
		File file = downloadedFile("oldest");
		// With default size N, "undeletable", "oldest" and N−2 more items fill the cache exactly
		// to N.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 2; i++)
			service.setItemStatus("item" + i, CacheItem.CacheStatus.READY);
		assertTrue(service.containsItem("undeletable"));

		// One more item evicts "undeletable"; the entry goes even though its file can't be
		// deleted, and that failure is reported as ERROR.
		service.setItemStatus("new", CacheItem.CacheStatus.READY);
		assertFalse(service.containsItem("undeletable"));
		Intent error = awaitBroadcast("ERROR");
		assertEquals("undeletable", error.getStringExtra(PREFIX + "extra.FILE"));
		assertEquals("Unable to delete the file " + folder.getAbsolutePath(),
				error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

		// The next item evicts "oldest", whose file is deleted and reported as DELETED.
		service.setItemStatus("newer", CacheItem.CacheStatus.READY);
		assertFalse(service.containsItem("oldest"));
		assertEquals("oldest", awaitBroadcast("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
		assertFalse(file.exists());
	}
}
