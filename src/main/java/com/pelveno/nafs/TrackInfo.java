package com.pelveno.nafs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file, read with Android's MediaMetadataRetriever. A missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }

    /**
     * Reads the tags of the file at path: null when it has none of them. Throws when the file
     * cannot be read.
     */
    static TrackInfo read(String path) throws IOException {
        // try-with-resources releases the retriever even when setDataSource throws.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // An unreadable path throws here, before any tag is read.
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null only when all three tags are missing; one present tag gives "" for the other
            // two.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        }
    }
}
