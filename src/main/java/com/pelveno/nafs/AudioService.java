package com.pelveno.nafs;

/**
 * The playing side's view of the playlists: the player plays from the playlist that a
 * PlaylistManager last loaded. An expansion replaces the playlist that it is given, so the player
 * drops that one and takes the manager's new playlist when it next asks.
 */
final class AudioService {
    private static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static synchronized void onPlaylistExpanded(Playlist replaced) {
        if (playlist == replaced) {
            playlist = null;
        }
    }

    /**
     * The playlist that the player plays from, or null when it has none.
     */
    static synchronized Playlist getPlaylist() {
        return playlist;
    }
}
