package com.pelveno.nafs;

/**
 * A track as the player lists it: its title and its file name on the track server.
 */
final class AudioItem {
    final String title;
    /**
     * Appended as it is to the server URL to form the track's address.
     */
    final String fileName;

    AudioItem(String title, String fileName) {
        this.title = title;
        this.fileName = fileName;
    }
}
