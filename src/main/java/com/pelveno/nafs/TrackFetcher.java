package com.pelveno.nafs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Fetches tracks through the bound AudioCacheService: a cached track's file at once, else its
 * download, answered by the service's DOWNLOADED, ALREADY_IN_CACHE or ERROR broadcast. One fetch
 * is pending at a time; a fetch asked for before the service is bound starts once it is.
 */
final class TrackFetcher implements ServiceConnection {
    interface Listener {
        void onTrackFetched(FetchedTrack track);

        void onError(String message, int code);
    }

    /** The download failed; the message is the one the cache broadcast. */
    static final int ERROR_DOWNLOAD = -1;
    /** A newer fetch replaced this one before it was answered. */
    static final int ERROR_REPLACED = -2;
    /** The download could not start: no network, or no address. */
    static final int ERROR_NOT_STARTED = -3;

    private final Context context;
    private AudioCacheService service;
    private String url;
    private Listener listener;

    /**
     * Answers only the pending fetch; with no pending fetch, or while unbound, every broadcast is
     * dropped.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null || service == null) {
                return;
            }
            // Any ERROR broadcast fails the pending fetch, whichever URL it was for.
            if (AudioCacheService.ERROR.equals(intent.getAction())) {
                fail(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE), ERROR_DOWNLOAD);
            } else if (url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                fetched(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            }
        }
    };

    TrackFetcher(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
        filter.addAction(AudioCacheService.ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.ERROR);
        // Intents that carry the default category match this filter, and so do intents with no
        // category at all.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.bindService(new Intent(context, AudioCacheService.class), this,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Fetches the track at url for the listener.
     */
    void fetch(String url, Listener listener) {
        // Runs before url is overwritten, so the replaced fetch's message names its own URL; fail
        // clears listener, so it is told once.
        if (this.listener != null) {
            fail("", ERROR_REPLACED);
        }
        this.url = url;
        this.listener = listener;
        // Not bound yet: onServiceConnected starts this fetch.
        if (service != null) {
            start();
        }
    }

    /**
     * The cached file of the track at url, or null when it is not cached yet.
     */
    String getCachedPath(String url) {
        if (service != null && service.isCached(url)) {
            String path = service.getItemPath(url);
            // The service may list a URL whose file is gone; then the track is downloaded again.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Stops listening to the cache and unbinds from it.
     */
    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(this);
        // After this, a fetch only waits, since nothing here binds again.
        service = null;
    }

    private void start() {
        String path = getCachedPath(url);
        if (path != null) {
            fetched(path);
        } else if (!service.downloadFile(url, false, false, null)) {
            fail("", ERROR_NOT_STARTED);
        }
    }

    private void fetched(String path) {
        Listener fetchListener = listener;
        // Cleared before the call, so a fetch made from inside the callback becomes the new
        // pending one instead of failing as replaced.
        listener = null;
        fetchListener.onTrackFetched(new FetchedTrack(path));
    }

    private void fail(String message, int code) {
        Listener fetchListener = listener;
        listener = null;
        // A null or empty message becomes unable_to_download with the URL.
        if (message == null || message.isEmpty()) {
            message = context.getString(R.string.unable_to_download, url);
        }
        fetchListener.onError(message, code);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((ServiceBinder<AudioCacheService>) binder).getService();
        // Starts a fetch that was asked for before binding.
        if (listener != null) {
            start();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A pending fetch stays pending and starts again on reconnect.
        service = null;
    }
}
