package com.pelveno.nafs;

/**
 * Receives the tag info of a track, or null when its file has none.
 */
interface TrackInfoListener {
    /**
     * info is null when the file has no artist, album or year.
     */
    void onTrackInfo(TrackInfo info);
}
