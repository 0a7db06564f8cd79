package com.pelveno.nafs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's
 * extras. A CANCEL of a URL stops its downloads requested before the cancel, the running one too.
 */
public class FileDownloader extends Service {
	private static final String ACTION_CANCEL = "com.pelveno.nafs.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.pelveno.nafs.FileDownloader.broadcast.";

	/**
	 * One thread runs requests strictly in order, which the cancel rule relies on.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * URL -> time of its latest cancel.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	/**
	 * A cancel is noted here on the main thread, so that the download running on the worker sees
	 * it. The cancel's own turn on the worker comes after every download requested before it, and
	 * drops the note.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		// Requests and cancels are matched by TIMESTAMP, not by arrival. A missing one reads as 0.
		final long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
		final boolean cancel = ACTION_CANCEL.equals(intent.getAction());
		// Noted at once on the main thread, so a download already running on the worker sees it.
		if (cancel)
			cancels.put(fromUri, timestamp);
		worker.execute(() -> {
			// remove(key, value) drops the note only if no later cancel has replaced it.
			if (cancel)
				cancels.remove(fromUri, timestamp);
			else
				download(intent, fromUri, timestamp);
			// Stops the service only when this is its latest start.
			stopSelf(startId);
		});
		// A killed service does not get its intents back.
		return START_NOT_STICKY;
	}

	private void download(Intent request, String fromUri, long timestamp) {
		send(BROADCAST + "DOWNLOADING", request);
		Intent reply = new Intent(request);
		String result;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
			int status = connection.getResponseCode();
			String type = connection.getContentType();
			List<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Any code outside 200-299, such as 404 or 304, ends as ERROR with the code and
			// message.
			if (status / 100 != 2)
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			// "Audio/MPEG; charset=x" is compared as "audio/mpeg", so the refused types must be
			// listed in lower case.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable MIME type " + type);
			try (InputStream in = connection.getInputStream()) {
				File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
				// The length is -1 when the server does not send one.
				result = copy(in, file, request, connection.getContentLengthLong(), fromUri, timestamp) ? "DOWNLOADED" : "CANCELLED";
			}
		} catch (IOException e) {
			result = "ERROR";
			// Also covers the exceptions thrown above and any failure in copy.
			reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// Exactly one final broadcast follows each download.
		send(BROADCAST + result, reply);
	}

	/**
	 * Copies in to file with a PROGRESS broadcast for each block. Returns false when a cancel
	 * stopped it. A file left unfinished is deleted.
	 */
	private boolean copy(InputStream in, File file, Intent request, long total, String fromUri, long timestamp)
			throws IOException {
		boolean complete = false;
		try (OutputStream out = new FileOutputStream(file)) {
			// One PROGRESS broadcast per read, so their number depends on how much each read
			// returns.
			byte[] buffer = new byte[8192];
			long done = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				// Checked after each read and before the write, so a seen cancel drops the block
				// just read. A stalled read delays the check.
				if (isCancelled(fromUri, timestamp))
					return false;
				out.write(buffer, 0, n);
				done += n;
				// total is -1 when the length is unknown.
				send(BROADCAST + "PROGRESS", new Intent(request)
						.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
						.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
			}
			complete = true;
		} finally {
			// A cancel or an exception leaves complete false, so the partial file is deleted.
			if (!complete)
				file.delete();
		}
		return complete;
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancels.get(fromUri);
		// A cancel counts at or after the request's time. With a request at 100, a cancel at 100
		// or 150 stops it, but one at 90 does not.
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * Broadcasts action with the extras of extras: those of the request (AUDIO_CACHE_FILENAME,
	 * FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT among them) and any added to it.
	 */
	private void send(String action, Intent extras) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(extras));
	}

	@Override
	public void onDestroy() {
		// Queued and running tasks still run; new ones are refused.
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
}
