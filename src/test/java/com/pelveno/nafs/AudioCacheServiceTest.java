/*
 * Runs the audio cache end to end under Robolectric. Each test binds AudioCacheService or sends it
 * intents, lets ServiceRunner drive the service's work, and then checks three things: the
 * broadcasts the receiver collects in got, the files left in the app's cache and files folders,
 * and the service's own item state. Downloads come from a loopback HttpServer. For slow paths its
 * handler thread waits on the release latch, so a test can act while a download is half done. The
 * last two tests use FileDownloader and AudioCacheMap directly, without the service.
 */
package com.pelveno.nafs;

import static com.pelveno.nafs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs, run as a client runs them: intents to AudioCacheService, or calls on it
 * once bound, with downloads from a loopback HTTP server. Paths: *.html answers text/html,
 * gone* 404, slow* its first 1000 bytes and the rest once release is counted down.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The fixed seed 1 makes the 30000 served bytes the same on every run, so a cached file can be
	 * compared byte for byte with them.
	 */
	static final byte[] MP3 = new byte[30000];
	static {
		new Random(1).nextBytes(MP3);
	}
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> got = new ArrayList<>();
	/**
	 * Counted down once, by a test or by tearDown, to let a waiting slow response send the rest of
	 * its bytes.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Collects each matching local broadcast in arrival order; find returns the earliest of an
	 * action, and the MIME-type test relies on that order.
	 */
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		// as Android does for an app: its temporary files go to its cache folder
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so a slow response blocked on release
		// does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.startsWith("/gone")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// For slow paths a length of 0 makes HttpServer send a chunked body of unknown
				// length; for other paths the full 30000 bytes are declared up front.
				exchange.sendResponseHeaders(200, slow ? 0 : MP3.length);
				OutputStream out = exchange.getResponseBody();
				out.write(MP3, 0, 1000);
				// The flush puts the first 1000 bytes on the wire before any wait, which lets a
				// test see progress reach 1000 while the rest is held back.
				out.flush();
				try {
					// The wait ends after 10 seconds even if release is never counted down.
					if (slow)
						release.await(10, TimeUnit.SECONDS);
					out.write(MP3, 1000, MP3.length - 1000);
				} catch (Exception e) {
					// the client went away
				}
			}
			exchange.close();
		});
		server.start();
		// The filter takes a FileDownloader error action beside the service's own actions;
		// downloaderRefusesTheMimeTypeAndErrorStatus counts the two errors it expects among the
		// intents collected here.
		IntentFilter filter = new IntentFilter("com.pelveno.nafs.FileDownloader.broadcast.ERROR");
		for (String action : new String[] {DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, ERROR, DELETED, SAVED, LOADED, STATUS_CHANGE})
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Counting down first frees any handler thread still waiting on a slow response before the
		// server is stopped.
		release.countDown();
		ServiceRunner.reset();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Because only the earliest match is returned, a test that expects a second broadcast of an
	 * action clears got first.
	 */
	Intent find(String action) {
		for (Intent intent : got)
			if (intent.getAction().equals(action))
				return intent;
		return null;
	}

	/**
	 * Lets ServiceRunner run queued service work until the condition holds, passing it the limit
	 * 10000.
	 */
	void until(BooleanSupplier done) {
		ServiceRunner.runUntil(done, 10000);
	}

	void send(String action, String extra, String value) {
		app.startService(new Intent(app, AudioCacheService.class).setAction(action).putExtra(extra, value));
	}

	/** Binds to AudioCacheService as a client does, and gets the service from its binder. */
	@SuppressWarnings("unchecked")
	AudioCacheService bind() {
		// Registered with ServiceRunner before bindService; the run call afterwards delivers
		// onServiceConnected, so bound[0] is set by the time it is returned.
		ServiceRunner.bind(AudioCacheService.class);
		// A one-slot array lets the anonymous connection store the service it is handed.
		AudioCacheService[] bound = new AudioCacheService[1];
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		ServiceRunner.run();
		return bound[0];
	}

	/** The progress that the service's download notification shows. */
	int progress() {
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		// Gives -1 when no download notification is posted, else its progress extra, which the
		// slow tests wait to read 1000.
		return notification == null ? -1 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
	}

	@Test
	public void downloadCachesTheServedFileAndSavesTheCache() throws Exception {
		AudioCacheService service = bind();
		// Selecting d names the cache file, so the SAVED broadcast that follows the download must
		// leave a file d among the app's files.
		service.selectCache("d");
		String url = url("a.mp3");
		send(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
		until(() -> find(SAVED) != null);
		assertNotNull(find(DOWNLOADING));
		Intent downloaded = find(DOWNLOADED);
		assertEquals(url, downloaded.getStringExtra(EXTRA_FROM_URI));
		assertArrayEquals(MP3, Files.readAllBytes(new File(downloaded.getStringExtra(EXTRA_TO_PATH)).toPath()));
		assertTrue(service.isCached(url));
		assertTrue(Arrays.asList(app.fileList()).contains("d"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second download of the same URL answers ALREADY_IN_CACHE, and the service again leaves
		// the foreground.
		send(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
		until(() -> find(ALREADY_IN_CACHE) != null);
		assertTrue(shadowOf(service).isForegroundStopped());
		// Cleared so that the ERROR found below can only come from the HTML download, whose
		// text/html type the service refuses.
		got.clear();
		String html = url("page.html");
		service.download(html);
		until(() -> service.getItem(html).status == CacheItem.DownloadState.ERROR);
		assertNotNull(find(ERROR));
		assertFalse(service.isCached(html));
	}

	@Test
	public void cancelStopsTheRunningDownload() {
		AudioCacheService service = bind();
		String url = url("slow.mp3");
		service.download(url);
		// At progress 1000 the response is parked on release with the rest unsent; the cancel is
		// run before release, so it lands mid-download.
		until(() -> progress() == 1000);
		service.cancelDownload(url);
		ServiceRunner.run();
		release.countDown();
		// After the cancel the item is CANCELLED, nothing is cached, and no file is left at its
		// path.
		until(() -> service.getItem(url).status == CacheItem.DownloadState.CANCELLED);
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getItemPath(url)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		AudioCacheService service = bind();
		String url = url("b.mp3");
		service.download(url);
		until(() -> service.isCached(url));
		File file = new File(service.getItemPath(url));
		// Deletion goes through an ACTION_DELETE intent rather than a bound call, and the file is
		// gone by the time DELETED is seen.
		send(ACTION_DELETE, EXTRA_FROM_URI, url);
		until(() -> find(DELETED) != null);
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void savedCacheLoadsInANewServiceAndSelectingBackRestoresIt() throws InterruptedException {
		AudioCacheService saving = bind();
		// Setting the flag on u is enough for isCached("u") to hold after the reload below.
		saving.setItemFlag("u", true);
		Intent save = new Intent("com.pelveno.nafs.AudioCache.action.SAVE_CACHE").putExtra(EXTRA_FILENAME, "s");
		// The save is started directly on the bound instance with start id 1, and the 2 ms sleep
		// puts the next change strictly after the moment that save began.
		saving.onStartCommand(save, 0, 1);
		Thread.sleep(2);
		saving.setItemSizeAndStatus("v", 1, CacheItem.DownloadState.QUEUED);
		until(() -> find(SAVED) != null);
		// the change came after the save began, so a save of changes only saves again
		saving.onStartCommand(save.putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 2);
		// A service start is queued, which shows that the only-if-changed save did not skip.
		assertNotNull(shadowOf(app).getNextStartedService());
		assertTrue(Arrays.asList(app.fileList()).contains("s"));
		// After the reset, whatever the next bound service holds must come from loading file s.
		ServiceRunner.reset();
		AudioCacheService.registerCache("s", null);

		send("com.pelveno.nafs.AudioCache.action.LOAD_CACHE", EXTRA_FILENAME, "s");
		until(() -> find(LOADED) != null);
		AudioCacheService service = bind();
		assertTrue(service.isCached("u"));
		// Selecting a cache file that does not exist broadcasts ERROR and leaves the service
		// without u, while selecting s again brings u back with no wait.
		service.selectCache("t");
		until(() -> find(ERROR) != null);
		assertFalse(service.hasEntry("u"));
		service.selectCache("s");
		assertTrue(service.isCached("u"));
		got.clear();
		// Loading a missing file also ends in ERROR.
		send("com.pelveno.nafs.AudioCache.action.LOAD_CACHE", EXTRA_FILENAME, "none");
		until(() -> find(ERROR) != null);
	}

	@Test
	public void mergeTakesAnotherFilesEntriesAndDeletesIt() throws Exception {
		// The file m is written from a separate map in which b is flagged.
		AudioCacheMap other = new AudioCacheMap(9, null);
		other.setFlag("b", true);
		try (OutputStream out = app.openFileOutput("m", 0)) {
			other.writeTo(out);
		}
		AudioCacheService service = bind();
		service.setItemFlag("a", true);
		service.loadForMerge("m");
		// The merge is done once LOADED arrives and m has been deleted; the service then holds its
		// own a and the merged b.
		until(() -> find(LOADED) != null && !app.getFileStreamPath("m").exists());
		assertTrue(service.isCached("a") && service.isCached("b"));
		// With m gone, a second merge starts no service.
		service.loadForMerge("m");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInIt() {
		AudioCacheService service = bind();
		// The download starts while o is selected, and p is selected while the download is held at
		// 1000 bytes; the finished download is recorded in o, not in p.
		service.selectCache("o");
		String url = url("slow.mp3");
		service.download(url);
		until(() -> progress() == 1000);
		service.selectCache("p");
		ServiceRunner.run();
		release.countDown();
		until(() -> find(DOWNLOADED) != null);
		assertFalse(service.hasEntry(url));
		// The reset makes the check below read o from its file in a new service.
		ServiceRunner.reset();

		send("com.pelveno.nafs.AudioCache.action.LOAD_CACHE", EXTRA_FILENAME, "o");
		until(() -> find(LOADED) != null);
		assertTrue(ServiceRunner.get(AudioCacheService.class).isCached(url));
	}

	@Test
	public void boundClientSetsItemsAndEachStatusChangeIsBroadcast() {
		AudioCacheService service = bind();
		// The item is given size 42 and QUEUED, then the flag; it reports all three, and its path
		// sits inside the cache directory.
		service.setItemSizeAndStatus("u", 42, CacheItem.DownloadState.QUEUED);
		service.setItemFlag("u", true);
		CacheItem item = service.getItem("u");
		assertTrue(item.flag && service.isCached("u") && service.hasEntry("u"));
		assertEquals(42, item.size);
		assertEquals(new File(service.getCacheDirectory()), new File(service.getItemPath("u")).getParentFile());
		// Running the queued work delivers the status broadcasts; find takes the first
		// STATUS_CHANGE, which is the QUEUED one and carries the status as its enum name.
		ServiceRunner.run();
		Intent change = find(STATUS_CHANGE);
		assertEquals("u", change.getStringExtra(EXTRA_FILE));
		assertEquals("QUEUED", change.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void downloaderRefusesTheMimeTypeAndErrorStatus() {
		File file = new File(app.getCacheDir(), "f");
		// Both downloads target the same file f with text/html refused: page.html fails on its
		// type and gone.mp3 on the 404, in that order, and f is not left behind.
		for (String name : new String[] {"page.html", "gone.mp3"})
			app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url(name))
					.putExtra(EXTRA_TO_PATH, file.getPath()).putExtra(EXTRA_AUDIO_CACHE_FILENAME, "c")
					.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
		until(() -> got.size() == 2);
		// The refused type is quoted as the full Content-Type header, charset included.
		assertEquals("Unacceptable MIME type text/html; charset=utf-8", got.get(0).getStringExtra(EXTRA_ERROR_MESSAGE));
		assertEquals("HTTP 404 Not Found", got.get(1).getStringExtra(EXTRA_ERROR_MESSAGE));
		// The cache filename given to the downloader comes back on its error broadcast.
		assertEquals("c", got.get(1).getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		assertFalse(file.exists());
	}

	@Test
	public void mapRoundTripsThroughItsFileAndMergeTakesTheOthersEntries() throws Exception {
		// The URL holds a space, so the round trip must keep it intact through the written form.
		String url = "http://h/a b.mp3";
		AudioCacheMap map = new AudioCacheMap(9, null);
		map.setSizeAndStatus(url, 5, CacheItem.DownloadState.ERROR);
		map.setFlag(url, true);
		map.setTempPath(url, "t");
		map.setStatus("c", CacheItem.DownloadState.READY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.writeTo(out);
		AudioCacheMap read = new AudioCacheMap(9, null);
		read.readFrom(new ByteArrayInputStream(out.toByteArray()));
		CacheItem item = read.getItem(url);
		// The read map rebuilds the same path for the URL and keeps its temp path, size, flag and
		// status.
		assertEquals(map.getPath(url), item.path);
		assertEquals("t 5 true ERROR", item.tempPath + " " + item.size + " " + item.flag + " " + item.status);
		AudioCacheMap other = new AudioCacheMap(9, null);
		other.setStatus("c", CacheItem.DownloadState.QUEUED);
		other.setFlag("d", true);
		// mergeFrom lets the other map's status win for c (QUEUED over READY) and adds its entry
		// d.
		read.mergeFrom(other);
		assertEquals(CacheItem.DownloadState.QUEUED, read.getStatus("c"));
		assertTrue(read.isCached(url) && read.isCached("d"));
		try {
			// Input that is not in the map's format makes readFrom throw IOException.
			read.readFrom(new ByteArrayInputStream("x\ty".getBytes()));
			fail();
		} catch (IOException expected) {
		}
	}
}
