/*
 * Drives AudioCacheService through its intents and public calls on the Robolectric main thread,
 * while the helper services and downloader threads run for real. handOn plays the system's part by
 * starting each service the code asked for. await polls until a condition holds, each round
 * handing on intents and idling the main looper so that broadcasts and AsyncTask results are
 * delivered. Tests then read the store through the service and the broadcasts through the shadow
 * application.
 */
package com.mivorio.dev524178.app577333;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Runs AudioCacheService as the system does: every service it starts is handed its intent, and
 * the broadcasts go back to the service's receivers. Downloads come from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String PREFIX = "com.mivorio.dev524178.app577333.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class name, since the system keeps a single instance of each
	 * started service.
	 */
	final HashMap<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Holds the /slow response open; tearDown counts it down so that no server thread stays
	 * blocked.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	HttpServer server;
	/**
	 * A shared counter, so each startCommand gets a new, higher id.
	 */
	int startId;

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// /html answers a page, /missing a 404, /slow holds its body until released; the rest
		// answer their own path as audio.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, so a blocked /slow exchange does not stall other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 selects chunked encoding, so the body can be written in pieces before
			// close.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(path.getBytes());
			// Flush so the headers and the path reach the client before the wait on release.
			body.flush();
			if (path.startsWith("/slow"))
			{
				try { release.await(); } catch (InterruptedException e) { }
				body.write(new byte[100000]);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void command(String action, String extra, String value) {
		// Builds PREFIX + "AudioCache.action." + action with one string extra and delivers it as a
		// new start of the service under test.
		controller.withIntent(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value)).startCommand(0, ++startId);
	}

	/** Hands each intent that was given to startService on to its one running service. */
	@SuppressWarnings("unchecked")
	void handOn() throws Exception {
		Intent intent;
		// getNextStartedService pops intents in order, so each one is handed on once; the loop
		// ends when none are left.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			// The first intent for a class creates its service; later intents reuse it, as
			// repeated startService calls would.
			if (!running.containsKey(name))
				running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create());
			running.get(name).withIntent(intent).startCommand(0, ++startId);
		}
	}

	void await(BooleanSupplier done) throws Exception {
		// Up to 1000 rounds of about 10 ms each, roughly ten seconds, before the final assert
		// fails the test.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			handOn();
			// Idling the main looper runs pending receiver callbacks and AsyncTask onPostExecute
			// calls.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	Intent sent(String name) {
		Intent found = null;
		// Returns the last matching broadcast, so a later one replaces an earlier one of the same
		// name.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ((PREFIX + "AudioCache.broadcast." + name).equals(intent.getAction()))
				found = intent;
		return found;
	}

	void save(String filename) throws Exception {
		command("SAVE_CACHE", "FILENAME", filename);
		await(() -> !service.saving);
	}

	void load(String filename) throws Exception {
		service.queueLoad(filename);
		// queueLoad is expected to save the current file before loading, so the wait also covers
		// saving.
		await(() -> !service.loading && service.pendingFile.isEmpty() && !service.saving);
	}

	@Test
	public void startsRegistersAndBinds() {
		command("START", "FILENAME", null);
		// With FILENAME null, START is expected to register three receivers, and onBind to hand
		// back the service itself.
		assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
		assertSame(service, ((ServiceBinder) service.onBind(new Intent())).getService());
	}

	@Test
	public void queriesAndStatusChangesReachTheListener() {
		final List<String> heard = new ArrayList<String>();
		service.setListener((uri, status) -> heard.add(uri + " " + status));
		String uri = "http://example.test/song.mp3";
		// setFilePath is silent and only the setStatus inside setProgressStatus reaches the
		// listener, so exactly one event is heard.
		service.setFilePath(uri, service.getCacheDirPath() + "/1.mp3");
		service.setProgressStatus(uri, 50, CacheStatus.READY);
		assertEquals("[" + uri + " READY]", heard.toString());
		// The broadcast carries the status by name in STATUS and the uri in FILE.
		assertEquals("READY", sent("STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
		assertEquals(uri, sent("STATUS_CHANGE").getStringExtra(PREFIX + "extra.FILE"));
		assertEquals(50, service.getItem(uri).progress);
		assertEquals("1.mp3", service.getAlias(uri));
		assertTrue(service.getCacheDirPath().endsWith("/Android/data/com.mivorio.dev524178.app577333/cache"));
		// Tracked is not cached: that is the downloaded flag alone, whether the file exists or not.
		assertTrue(service.isTracked(uri));
		assertFalse(service.isCached(uri));
		service.setDownloaded(uri, true);
		assertTrue(service.isCached(uri));
		assertFalse(service.isTracked("http://example.test/other.mp3"));
		// Reading an untracked uri gives the defaults and does not start tracking it.
		assertEquals(CacheStatus.NONE, service.getStatus("http://example.test/other.mp3"));
		assertEquals("", service.getFilePath("http://example.test/other.mp3"));
	}

	@Test
	public void createdPathsKeepTheExtensionAndDifferPerUri() {
		// The query is dropped from the path, so ".ogg" is still the extension. Another directory
		// gives another hash and so another path.
		String first = service.createFilePath("http://example.test/a/song.ogg?x=1");
		assertTrue(first.startsWith(service.getCacheDirPath() + "/"));
		assertTrue(first.endsWith(".ogg"));
		assertEquals(first, service.createFilePath("http://example.test/a/song.ogg?x=1"));
		assertNotEquals(first, service.createFilePath("http://example.test/b/song.ogg?x=1"));
	}

	@Test
	public void downloadsIntoTheCache() throws Exception {
		String first = url("/first.mp3"), second = url("/second.ogg");
		command("DOWNLOAD", "FROM_URI", first);
		// QUEUED is already set when the command returns, before any download thread runs.
		assertEquals(CacheStatus.QUEUED, service.getStatus(first));
		await(() -> service.getStatus(first) == CacheStatus.DOWNLOADED);
		// The third argument comes back as AUTOPLAY in the DOWNLOADED broadcast.
		assertTrue(service.download(second, false, true));
		await(() -> service.getStatus(second) == CacheStatus.DOWNLOADED);
		assertTrue(service.isCached(first) && service.isCached(second));
		// The server answers each path with the path itself, so the file's content shows which uri
		// filled it.
		assertEquals("/first.mp3", new String(Files.readAllBytes(new File(service.getFilePath(first)).toPath())));
		assertEquals("/second.ogg", new String(Files.readAllBytes(new File(service.getFilePath(second)).toPath())));
		assertNotNull(sent("DOWNLOADING"));
		assertEquals(second, sent("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
		assertTrue(sent("DOWNLOADED").getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		// Asking again for a cached uri answers ALREADY_IN_CACHE and starts no service.
		command("DOWNLOAD", "FROM_URI", first);
		assertEquals(first, sent("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusedDownloadsEndInErrorWithNoFile() throws Exception {
		String page = url("/html.mp3"), missing = url("/missing.mp3");
		// /html.mp3 is served as text/html and /missing.mp3 as a 404. Both are expected to end in
		// ERROR with no file left behind.
		service.download(page, false, false);
		service.download(missing, false, false);
		await(() -> service.getStatus(page) == CacheStatus.ERROR && service.getStatus(missing) == CacheStatus.ERROR);
		assertFalse(new File(service.getFilePath(page)).exists());
		assertFalse(new File(service.getFilePath(missing)).exists());
		assertFalse(service.isCached(page));
		assertNotNull(sent("ERROR"));
		// An empty uri is refused at once: false is returned and no service is started.
		assertFalse(service.download("", false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String slow = url("/slow.mp3");
		// /slow sends its path and then waits on release, so the download stays in DOWNLOADING
		// until the cancel arrives.
		service.download(slow, false, false);
		await(() -> service.getStatus(slow) == CacheStatus.DOWNLOADING);
		service.cancelDownload(slow);
		// Deliver the CANCEL before releasing the body, so the copy loop sees the flag between
		// reads.
		handOn();
		release.countDown();
		await(() -> service.getStatus(slow) == CacheStatus.CANCELLED);
		assertFalse(service.isCached(slow));
		assertFalse(new File(service.getFilePath(slow)).exists());
	}

	/** A device with no network up. */
	@Implements(NetworkChecker.class)
	public static class ShadowOffline {
		@Implementation
		public static boolean isAvailable() {
			return false;
		}
	}

	/** Deleting is local, so it runs with no network up. */
	@Test
	@Config(shadows = ShadowOffline.class, instrumentedPackages = "com.mivorio.dev524178.app577333.NetworkChecker")
	public void deletesACachedFile() throws Exception {
		assertFalse(NetworkChecker.isAvailable());
		String uri = "http://example.test/song.mp3";
		File file = new File(service.createFilePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		service.setFilePath(uri, file.getPath());
		service.setDownloaded(uri, true);
		// DELETE runs FileDeleteTask; DELETED arrives once the task's result is posted on the main
		// looper.
		command("DELETE", "FROM_URI", uri);
		await(() -> sent("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		// A file that is already gone is reset at once.
		service.setDownloaded(uri, true);
		// With the file already gone, true is returned and the flag is cleared at once. The next
		// call returns false because nothing is cached, and so do an empty uri and an untracked
		// one.
		assertTrue(service.deleteCachedFile(uri));
		assertFalse(service.isCached(uri));
		assertFalse(service.deleteCachedFile(uri));
		assertFalse(service.deleteCachedFile(""));
		assertFalse(service.deleteCachedFile("http://example.test/untracked.mp3"));
	}

	@Test
	public void aFailedDeleteIsReported() throws Exception {
		String uri = "http://example.test/song.mp3";
		File dir = new File(service.createFilePath(uri));
		// A non-empty directory at the file's path makes File.delete fail, which drives the error
		// branch of FileDeleteCallback.
		assertTrue(new File(dir, "inside").mkdirs());
		service.setFilePath(uri, dir.getPath());
		service.setDownloaded(uri, true);
		assertTrue(service.deleteCachedFile(uri));
		await(() -> sent("ERROR") != null);
		assertEquals(uri, sent("ERROR").getStringExtra(PREFIX + "extra.FILE"));
		// The failed delete leaves the downloaded flag set.
		assertTrue(service.isCached(uri));
	}

	@Test
	public void savesAndLoadsTheStore() throws Exception {
		String uri = "http://example.test/song.mp3";
		service.setFilePath(uri, "/cache/1.mp3");
		service.setProgressStatus(uri, 100, CacheStatus.DOWNLOADED);
		service.setDownloaded(uri, true);
		// A null FILENAME is expected to fall back to the default name checked in the SAVED
		// broadcast.
		save(null);
		assertEquals("com.mivorio.dev524178.app577333_cache.dat", sent("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
		// A fresh service starts with an empty store, so anything tracked after this point came
		// from the file.
		controller.destroy();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		assertFalse(service.isTracked(uri));
		// An empty FILENAME is expected to load that same default file.
		command("LOAD_CACHE", "FILENAME", "");
		await(() -> sent("LOADED") != null);
		assertTrue(service.isCached(uri));
		assertEquals("/cache/1.mp3", service.getFilePath(uri));
		assertEquals(100, service.getItem(uri).progress);
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		shadowOf(app).clearBroadcastIntents();
		service.setStatus(uri, CacheStatus.READY);
		// The loaded store still broadcasts status changes, so a listener is attached to it again.
		assertEquals("READY", sent("STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
		// Loading a missing file sends ERROR and leaves the current store as it was.
		command("LOAD_CACHE", "FILENAME", "missing.dat");
		await(() -> sent("ERROR") != null);
		assertTrue(service.isCached(uri));
	}

	@Test
	public void queueLoadSavesTheLoadedFileFirst() throws Exception {
		// two.dat gets first, and one.dat gets first and second. After one.dat is loaded, third is
		// added; switching to two.dat is expected to save one.dat first, and the final load proves
		// this by finding third there.
		String first = "http://example.test/1.mp3", second = "http://example.test/2.mp3", third = "http://example.test/3.mp3";
		service.setDownloaded(first, true);
		save("two.dat");
		service.setDownloaded(second, true);
		save("one.dat");
		load("one.dat");
		service.setDownloaded(third, true);
		load("two.dat");
		assertEquals("two.dat", service.loadedFile);
		assertTrue(service.isCached(first));
		assertFalse(service.isTracked(third));
		load("one.dat");
		assertTrue(service.isCached(third));
	}

	@Test
	public void stopSavesTheLoadedFile() throws Exception {
		save("one.dat");
		load("one.dat");
		controller.destroy();
		// Destroying unregisters every receiver and starts AudioCacheSaver for the file that was
		// loaded.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), intent.getComponent().getClassName());
		assertEquals("one.dat", intent.getStringExtra(PREFIX + "extra.FILENAME"));
	}
}
