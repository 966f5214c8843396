package com.alvaza.anakbandoffline.donate;

/**
 * A stand-in for the app's audio player service, which this project does not hold: only what the
 * playlist manager calls, keeping the playlist that the player is to play.
 */
public class AudioService {
    /**
     * null until a playlist loads, and again once the one held has been expanded.
     */
    private static Playlist playlist = null;

    /** The loaded playlist becomes the one to play. */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The unexpanded original is played no more once its expanded copy exists. */
    static synchronized void onPlaylistExpanded(Playlist original) {
        // Compared by identity, so a different playlist loaded since then stays.
        if (playlist == original)
            playlist = null;
    }
}
