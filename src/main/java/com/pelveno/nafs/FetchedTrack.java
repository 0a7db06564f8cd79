package com.pelveno.nafs;

/**
 * A track that TrackFetcher has fetched: the local file that holds it.
 */
final class FetchedTrack {
    /**
     * Handed to MediaPlayer.setDataSource to play the track.
     */
    final String path;

    FetchedTrack(String path) {
        this.path = path;
    }
}
