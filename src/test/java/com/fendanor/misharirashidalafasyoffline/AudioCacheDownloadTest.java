/*
 * Robolectric tests that drive AudioCacheService's download path from end to end against a local
 * HTTP server. Each test takes a service, sends it a DOWNLOAD command, and pulls out the
 * FileDownloader start it recorded. It runs that start by hand, then idles the main looper so
 * broadcasts and follow-up service starts land before the asserts. Broadcasts are gathered in got,
 * handed-out destination paths in made and created services in live, so tearDown can destroy every
 * service and delete every file. The server and receiver must be set up before any request.
 */
package com.fendanor.misharirashidalafasyoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
	/**
	 * Package prefix from which every action and extra name in these tests is built.
	 */
	private static final String X = "com.fendanor.misharirashidalafasyoffline.";
	private static final byte[] AUDIO = "ID3 audio bytes".getBytes();
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	private final List<String> made = new ArrayList<>();
	private final List<ServiceController<AudioCacheService>> live = new ArrayList<>();
	private HttpServer server;

	/** Serves AUDIO as audio/mpeg, "missing" as 404, "page" as text/html; 406 without the audio Accept header. */
	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which uri() reads back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			boolean ok = "audio/*".equals(ex.getRequestHeaders().getFirst("Accept")) && !p.contains("missing");
			ex.getResponseHeaders().set("Content-Type", p.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of -1 sends headers only, so the 404 and 406 answers carry no body.
			ex.sendResponseHeaders(ok ? 200 : p.contains("missing") ? 404 : 406, ok ? AUDIO.length : -1);
			if (ok) ex.getResponseBody().write(AUDIO);
			ex.close();
		});
		server.start();
		IntentFilter f = new IntentFilter();
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"})
			f.addAction(X + "AudioCache.broadcast." + a);
		// Added so broadcasts carrying the default category still match, since every category of
		// an intent must be in the filter.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, f);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// LocalBroadcastManager outlives the test: no service may go on receiving
		for (ServiceController<AudioCacheService> c : live)
			c.destroy();
		for (String p : made)
			new File(p).delete();
	}

	private String uri(String name) {
		// The nanoTime segment makes every URI new, so no cache entry from an earlier request can
		// answer for it.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + name;
	}

	private static void idle() {
		// LocalBroadcastManager delivers through a main-looper handler, so nothing reaches the
		// receiver until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pops recorded service starts until one for cls; null if none. */
	private static Intent next(Class<?> cls) {
		// Reading a recorded start consumes it, so starts for other classes are dropped along the
		// way.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	private Intent got(String action) {
		for (Intent i : got)
			if (i.getAction().equals(X + "AudioCache.broadcast." + action))
				return i;
		return null;
	}

	/** Sends AudioCache.action.DOWNLOAD; gives the FileDownloader intent the service started, or null. */
	private Intent request(AudioCacheService s, String uri) {
		// Calls onStartCommand directly with start id 1, standing in for the system's delivery.
		s.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", uri), 0, 1);
		idle();
		Intent d = next(FileDownloader.class);
		// The result is null when the service started no download, as for a repeat request.
		if (d != null)
			made.add(d.getStringExtra(X + "extra.TO_PATH"));
		return d;
	}

	private static void runDownloader(Intent d) {
		// Running onHandleIntent on the test thread means the download finishes before this
		// returns.
		Robolectric.buildService(FileDownloader.class, d).create().get().onHandleIntent(d);
		idle();
	}

	private AudioCacheService service(String cacheName) {
		live.add(Robolectric.buildService(AudioCacheService.class).create());
		AudioCacheService s = live.get(live.size() - 1).get();
		if (cacheName != null)
			s.switchCache(cacheName, false);
		return s;
	}

	/** Job 6: the served bytes land at the item's path, and the changed current cache is saved. */
	@Test
	public void downloadFetchesFileAndSavesCurrentCache() throws Exception {
		AudioCacheService s = service("download-test-current");
		String u = uri("/a.mp3");
		runDownloader(request(s, u));

		assertArrayEquals(AUDIO, Files.readAllBytes(new File(s.getItemPath(u)).toPath()));
		// The temporary path must be gone once the download completes.
		assertFalse(new File(s.getItemTempPath(u)).exists());
		assertTrue(s.isDownloaded(u));
		assertEquals(u, got("DOWNLOADING").getStringExtra(X + "extra.FROM_URI"));
		assertEquals(s.getItemPath(u), got("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
		// The save is seen as a started AudioCacheSaver carrying the current cache's name.
		assertEquals("download-test-current", next(AudioCacheSaver.class).getStringExtra(X + "extra.FILENAME"));
	}

	/** A second request for a file still on disk starts no download, answers ALREADY_IN_CACHE and leaves the service out of the foreground. */
	@Test
	public void repeatRequestIsAlreadyInCache() throws Exception {
		AudioCacheService s = service(null);
		String u = uri("/a.mp3");
		runDownloader(request(s, u));
		// The second request yields no FileDownloader start at all.
		assertNull(request(s, u));
		assertEquals(s.getItemPath(u), got("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	/** A 404 and a text/html answer give ERROR naming the URI, with the reason, and leave no file. */
	@Test
	public void failingUrlsGiveErrorNamingTheUri() throws Exception {
		AudioCacheService s = service(null);
		for (String name : new String[] {"/missing.mp3", "/page.mp3"}) {
			String u = uri(name);
			got.clear();
			runDownloader(request(s, u));

			Intent e = got("ERROR");
			assertEquals(u, e.getStringExtra(X + "extra.FILE"));
			// The "page" path gets 200 with a text/html type, so its reason names the type; the
			// "missing" path gets 404.
			assertTrue(e.getStringExtra(X + "extra.ERROR_MESSAGE").contains(name.contains("page") ? "text/html" : "404"));
			assertEquals(CacheItem.CacheStatus.ERROR, s.getItem(u).status);
			assertFalse(new File(s.getItemPath(u)).exists());
		}
	}

	/** Job 7: a download finishing after a cache switch is recorded and saved in its own cache. */
	@Test
	public void downloadForNonCurrentCacheGoesThroughUpdater() throws Exception {
		AudioCacheService s = service("download-test-old");
		String u = uri("/a.mp3");
		Intent d = request(s, u);
		// Switching before the downloader runs makes the finished download belong to a cache that
		// is no longer current.
		s.switchCache("download-test-new", false);
		runDownloader(d);
		// No DOWNLOADED broadcast arrives yet; the result has to pass through the
		// AudioCacheUpdater start taken next.
		assertNull(got("DOWNLOADED"));

		Intent up = next(AudioCacheUpdater.class);
		Robolectric.buildService(AudioCacheUpdater.class, up).create().get().onHandleIntent(up);
		idle();
		assertEquals(u, got("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
		// Reads the old cache's saved file back to prove the update was written there.
		CacheItem item = AudioCacheLoader.read(ctx, "download-test-old").getItem(u);
		assertTrue(item.downloaded);
		assertEquals(d.getStringExtra(X + "extra.TO_PATH"), item.path);
	}

	/** A file already at the path is kept (no overwrite) and reported downloaded. */
	@Test
	public void existingFileIsKept() throws Exception {
		AudioCacheService s = service(null);
		String u = uri("/a.mp3");
		Intent d = request(s, u);
		byte[] old = {7, 7};
		// Writes two bytes at the destination before the download runs, so the kept content can be
		// told apart from AUDIO.
		Files.write(new File(d.getStringExtra(X + "extra.TO_PATH")).toPath(), old);
		runDownloader(d);

		assertArrayEquals(old, Files.readAllBytes(new File(s.getItemPath(u)).toPath()));
		assertTrue(s.isDownloaded(u));
	}

	/** A downloader destroyed mid-download reports CANCELLED and leaves no file, whole or partial. */
	@Test
	public void destroyedDownloaderCancels() throws Exception {
		// sent signals that the first byte was flushed, and go releases the second byte.
		CountDownLatch sent = new CountDownLatch(1), go = new CountDownLatch(1);
		server.createContext("/slow", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declares two bytes but sends one and waits, so the client is left blocked in the
			// middle of the body.
			ex.sendResponseHeaders(200, 2);
			OutputStream o = ex.getResponseBody();
			o.write(1);
			o.flush();
			sent.countDown();
			try {
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			o.write(2);
			ex.close();
		});
		AudioCacheService s = service(null);
		String u = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow" + System.nanoTime();
		Intent d = request(s, u);
		ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, d).create();
		// Runs on its own thread because onHandleIntent blocks on the stalled body.
		Thread t = new Thread(() -> c.get().onHandleIntent(d));
		t.start();
		assertTrue(sent.await(5, TimeUnit.SECONDS));
		// Destroys the downloader while its read is still pending.
		c.destroy();
		// Releases the server so the blocked read returns and the thread can end.
		go.countDown();
		t.join(5000);
		idle();

		assertEquals(CacheItem.CacheStatus.CANCELLED, s.getItem(u).status);
		assertFalse(new File(s.getItemPath(u)).exists());
		assertFalse(new File(s.getItemTempPath(u)).exists());
	}
}
