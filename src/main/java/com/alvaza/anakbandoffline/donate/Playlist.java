package com.alvaza.anakbandoffline.donate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and name, its tracks, and where playback stands in it. A
 * {@link PlaylistLoader} reads and writes one as JSON in an app file; a {@link PlaylistExpander}
 * builds one from string arrays.
 */
public class Playlist {

    /** One track: its file, title, description and track type. */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file        = file;
            this.title       = title;
            this.description = description;
            this.trackType   = trackType;
        }
    }

    final String      id;
    final String      name;
    final int         currentIndex;
    final boolean     shuffle;
    final boolean     repeat;
    final long        position;
    final List<Track> tracks;

    /**
     * Takes the loader's fields; the track list is copied by the constructor below.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.name, loader.currentIndex, loader.shuffle, loader.repeat,
                loader.position, loader.tracks);
    }

    private Playlist(String id, String name, int currentIndex, boolean shuffle, boolean repeat,
                     long position, List<Track> tracks) {
        this.id           = id;
        this.name         = name;
        this.currentIndex = currentIndex;
        this.shuffle      = shuffle;
        this.repeat       = repeat;
        this.position     = position;
        // Copied and made read-only, so later changes to a loader's or expander's list don't reach
        // this playlist.
        this.tracks       = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Reads a playlist from an app file, or writes one to it with the time of saving. The manager
     * cancels a running load by setting state to CANCELLED.
     */
    static class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * volatile, so a CANCELLED set from another thread is seen by the track loop in load.
         */
        volatile LoadState state     = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long               timestamp = 0L;

        /**
         * A failed or cancelled load leaves these defaults, except for the fields parsed before it
         * stopped.
         */
        private String            id           = "";
        private String            name         = "";
        private int               currentIndex = 0;
        private boolean           shuffle      = false;
        private boolean           repeat       = false;
        private long              position     = 0L;
        private final List<Track> tracks       = new ArrayList<>();

        PlaylistLoader() {
        }

        /**
         * Copies a playlist's fields so that save can write them.
         */
        PlaylistLoader(Playlist playlist) {
            id           = playlist.id;
            name         = playlist.name;
            currentIndex = playlist.currentIndex;
            shuffle      = playlist.shuffle;
            repeat       = playlist.repeat;
            position     = playlist.position;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app file: FileNotFoundException when it is missing, IOException when it can't
         * be read, and state FAILED when its content is not a playlist.
         */
        void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING. A loader cancelled beforehand still parses the
            // top-level fields, stays CANCELLED, and adds no tracks from a non-empty array.
            if (state == LoadState.PENDING)
                state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) >= 0; )
                    bytes.write(buffer, 0, count);
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                id           = json.getString("id");
                name         = json.getString("name");
                currentIndex = json.getInt("currentIndex");
                shuffle      = json.getBoolean("shuffle");
                repeat       = json.getBoolean("repeat");
                position     = json.getLong("position");
                timestamp    = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("tracks");
                // Tracks are appended, so a second load on the same loader adds to those it
                // already holds.
                for (int i = 0; i < array.length(); ++i) {
                    // The fields above are already set when a cancel stops here; only the tracks
                    // are partial.
                    if (isCancelled())
                        return;
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
            } catch (JSONException e) {
                // Malformed content returns normally rather than throwing, so callers must check
                // state. This overwrites CANCELLED, and fields parsed before the error stay set.
                state = LoadState.FAILED;
                return;
            }
            // A cancel during the load keeps CANCELLED; the state becomes LOADED only from
            // RUNNING.
            if (state == LoadState.RUNNING)
                state = LoadState.LOADED;
        }

        /** Writes the playlist to the app file, stamped with the time. */
        void save(Context context, String filename) throws IOException {
            String text;
            try {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject()
                            .put("file",        track.file)
                            .put("title",       track.title)
                            .put("description", track.description)
                            .put("trackType",   track.trackType));
                }
                // Stamped before writing, so timestamp changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                text = new JSONObject()
                        .put("id",           id)
                        .put("name",         name)
                        .put("currentIndex", currentIndex)
                        .put("shuffle",      shuffle)
                        .put("repeat",       repeat)
                        .put("position",     position)
                        .put("timestamp",    timestamp)
                        .put("tracks",       array)
                        .toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the app file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist with a given id and name from arrays of track files, titles, descriptions
     * and types, keeping the index, shuffle, repeat and position that the caller sets.
     */
    static class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        /**
         * volatile, so cancel from another thread is seen by the loop in expand.
         */
        volatile ExpandState state = ExpandState.PENDING;
        /**
         * Set by the caller before toPlaylist; expand leaves them alone.
         */
        int                  currentIndex = 0;
        boolean              shuffle      = false;
        boolean              repeat       = false;
        long                 position     = 0L;

        private final String      id;
        private final String      name;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id   = id;
            this.name = name;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** One track for each file; a shorter array gives the empty string for the rest. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            // Only PENDING moves to RUNNING; an expander cancelled beforehand stays CANCELLED and
            // adds no tracks.
            if (state == ExpandState.PENDING)
                state = ExpandState.RUNNING;
            // The number of files decides the count; extra titles, descriptions or types are
            // ignored.
            for (int i = 0; i < files.length; ++i) {
                if (isCancelled())
                    return this;
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (state == ExpandState.RUNNING)
                state = ExpandState.EXPANDED;
            return this;
        }

        private static String at(String[] array, int index) {
            // E.g. 3 files with 2 titles give the third track the title "".
            return index < array.length ? array[index] : "";
        }

        /**
         * Allowed in any state; a cancelled expander gives the tracks made so far.
         */
        Playlist toPlaylist() {
            return new Playlist(id, name, currentIndex, shuffle, repeat, position, tracks);
        }
    }
}
