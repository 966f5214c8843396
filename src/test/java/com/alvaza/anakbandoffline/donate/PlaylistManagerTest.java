/*
 * Drives the playlist manager service through StartService.Host with save, load, expand and cancel
 * intents, then checks the broadcast each ends with, the status it stores and the static current
 * playlist. setUp builds a fresh Host and clears the current playlist, because that playlist is
 * static and would otherwise carry over between tests. Test playlists come from expanded(). Expand
 * requests use Android's own string arrays, and the test shows these can differ in length.
 */
package com.alvaza.anakbandoffline.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from this prefix, with "action." or "broadcast."
     * appended.
     */
    private static final String PREFIX = Audioplayer_1603024076_981ded958b_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.alvaza.anakbandoffline.donate.PlaylistManager.extra.";

    private StartService.Host host;

    @Before
    public void setUp() {
        host = new StartService.Host(false);
        // Clears the static playlist left by an earlier test.
        Audioplayer_1603024076_981ded958b_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent command(String action) {
        return new Intent(PREFIX + "action." + action)
                .setClass(host.app, Audioplayer_1603024076_981ded958b_PlaylistManager.class);
    }

    /**
     * Throws if nothing has been broadcast yet, so every test sends a command before calling it.
     */
    private Intent lastBroadcast() {
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    /**
     * Reads back the status the manager stored, independent of any broadcast.
     */
    private PlaylistStatus status() {
        return Audioplayer_1603024076_981ded958b_PlaylistManager.readStatus(host.app);
    }

    /**
     * Builds a three-track playlist with id "p1", name "Phones", index 2, shuffle on and position
     * 1234, so a round trip can be checked field by field.
     */
    private static Playlist expanded() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Phones");
        expander.currentIndex = 2;
        expander.shuffle = true;
        expander.position = 1234L;
        return expander.expand(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                new String[] {"first", "second", "third"}, new String[] {"audio", "audio", "audio"}).toPlaylist();
    }

    /**
     * The four arrays have different lengths; the test shows a track with no matching title gets
     * an empty title.
     */
    private Intent expandIntent() {
        return command("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    @Test
    public void savesAndLoadsAPlaylist() {
        Audioplayer_1603024076_981ded958b_PlaylistManager.setCurrentPlaylist(expanded());
        host.start(command("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        Audioplayer_1603024076_981ded958b_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audioplayer_1603024076_981ded958b_PlaylistManager.createLoadIntent(host.app, "list.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals("p1", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audioplayer_1603024076_981ded958b_PlaylistManager.isLoading(host.app));
        Playlist loaded = Audioplayer_1603024076_981ded958b_PlaylistManager.getCurrentPlaylist();
        assertEquals("Phones", loaded.name);
        assertEquals(2, loaded.currentIndex);
        assertTrue(loaded.shuffle);
        assertFalse(loaded.repeat);
        assertEquals(1234L, loaded.position);
        assertEquals(3, loaded.tracks.size());
        assertEquals("c.mp3", loaded.tracks.get(2).file);
        assertEquals("second", loaded.tracks.get(1).description);
    }

    @Test
    public void loadsNoStaleMissingOrBrokenPlaylist() throws Exception {
        Audioplayer_1603024076_981ded958b_PlaylistManager.setCurrentPlaylist(expanded());
        host.start(command("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // Sleeping 20 ms makes the saved file older than the 5 ms MAX_AGE_MILLISECS given on the
        // next line, so the load reports STALE.
        Thread.sleep(20);
        host.start(command("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        host.start(command("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // "[1]" is valid JSON but not a playlist, so the load fails with ERROR_LOADING and the
        // loading flag is cleared afterwards.
        java.nio.file.Files.write(host.app.getFileStreamPath("broken.json").toPath(), "[1]".getBytes());
        host.start(command("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audioplayer_1603024076_981ded958b_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void expandsTheCurrentPlaylistFromArraysAndSavesIt() {
        Playlist original = expanded();
        Audioplayer_1603024076_981ded958b_PlaylistManager.setCurrentPlaylist(original);
        // With SAVE_AFTER_EXPANDING, EXPANDED is broadcast first and SAVED second, as the first
        // two broadcasts of the test.
        host.start(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        List<Intent> sent = host.broadcasts;
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        Playlist playlist = Audioplayer_1603024076_981ded958b_PlaylistManager.getCurrentPlaylist();
        String[] phoneTypes = host.app.getResources().getStringArray(android.R.array.phoneTypes);
        assertEquals(phoneTypes.length, playlist.tracks.size());
        assertEquals(phoneTypes[0], playlist.tracks.get(0).file);
        assertEquals(host.app.getResources().getStringArray(android.R.array.emailAddressTypes)[1],
                playlist.tracks.get(1).title);
        assertEquals("", playlist.tracks.get(phoneTypes.length - 1).title);
        // Id, index and position are kept from the playlist that was expanded; only the tracks
        // come from the arrays.
        assertEquals("p1", playlist.id);
        assertEquals(2, playlist.currentIndex);
        assertEquals(1234L, playlist.position);
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());

        Audioplayer_1603024076_981ded958b_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expanding fails with an ERROR broadcast whose status is
        // ERROR_EXPANDING.
        host.start(expandIntent());
        assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsALaterLoadOrExpand() {
        Audioplayer_1603024076_981ded958b_PlaylistManager.setCurrentPlaylist(expanded());
        host.start(command("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // CANCEL, LOAD and EXPAND are all queued before one settle, so the cancel is already in
        // place when the load and the expand run.
        host.app.startService(command("CANCEL"));
        host.app.startService(command("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        host.app.startService(expandIntent());
        host.settle();

        // Exactly three broadcasts: the earlier save, then the cancelled load and the cancelled
        // expand; the stored status is the last of these.
        assertEquals(3, host.broadcasts.size());
        assertEquals("CANCELLED_LOADING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void savingWithNoPlaylistIsAnError() {
        // With no current playlist, saving fails with ERROR_SAVING, writes no file and leaves the
        // playlist null.
        host.start(command("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertFalse(host.app.getFileStreamPath("list.json").exists());
        assertNull(Audioplayer_1603024076_981ded958b_PlaylistManager.getCurrentPlaylist());
    }
}
