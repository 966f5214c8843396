/*
 * Runs playlist requests one at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist from string-array resources and optionally saves it,
 * and saves it on request. Each outcome goes out as a local broadcast. Every status change is also
 * committed to SharedPreferences, so readStatus and the isLoading/isExpanding/isSaving helpers
 * work without a service instance. The working playlist lives in a static field: LOAD and EXPAND
 * write it, and EXPAND and SAVE read it. A CANCEL request is caught in onStartCommand on the main
 * thread, which sets a flag, cancels the live loader or expander and stops the service.
 */
package com.alvaza.anakbandoffline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.alvaza.anakbandoffline.donate.Playlist.PlaylistExpander;
import com.alvaza.anakbandoffline.donate.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1603024076_981ded958b_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD   = "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager. They share the prefix returned by
     * getActionPrefix with the request actions, so a receiver can match all of them by that
     * prefix.
     */
    private static final String ACTION_PLAYLIST_LOADED     = "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED   = "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED      = "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR               = "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME             = "com.alvaza.anakbandoffline.donate.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS    = "com.alvaza.anakbandoffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS               = "com.alvaza.anakbandoffline.donate.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID          = "com.alvaza.anakbandoffline.donate.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID         = "com.alvaza.anakbandoffline.donate.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = "com.alvaza.anakbandoffline.donate.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.alvaza.anakbandoffline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.alvaza.anakbandoffline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alvaza.anakbandoffline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the status as the enum constant's name under PREF_STATUS.
     */
    private static final String PREFS_NAME  = "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives the service instance, which the IntentService stops once
     * its queue is empty, and stays available to getCurrentPlaylist between requests.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status. broadcastError reads it for EXTRA_STATUS, so callers set
     * the status before broadcasting an error.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private volatile PlaylistStatus  status         = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the main thread, in onStartCommand and onDestroy, changes the loader's and
     * expander's state while the worker thread is using them.
     */
    private volatile PlaylistLoader      loader;
    /**
     * Set by a CANCEL request and never cleared, so every later request handled by this instance
     * sees the cancellation.
     */
    private volatile boolean          cancelled;
    private volatile PlaylistExpander             expander;
    private          LocalBroadcastManager broadcaster;

    public Audioplayer_1603024076_981ded958b_PlaylistManager() {
        super(Audioplayer_1603024076_981ded958b_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603024076_981ded958b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,      filename);
        // A maximum age of zero disables the age check in loadPlaylist. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads and parses the file. Returns null if the file is missing, too old, cancelled or fails
     * to load, and records the reason in the status. A FAILED load records ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled during the load.
        loader = new PlaylistLoader();

        try {
            // The time is taken before loading, so the age is measured from the start of the
            // request and not from the end of a slow read.
            long timeBefore = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load sets no status here, so it stays LOADING. onHandleIntent then spots
            // the cancellation through loader.isCancelled.
            if (!loader.isCancelled()) {
                if (loader.state != PlaylistLoader.LoadState.FAILED) {
                    // Example: a file stamped two hours before the request with the one-day
                    // default gives an age of 7,200,000 ms, within 86,400,000, so the playlist is
                    // FRESH. A timestamp later than timeBefore gives a negative age, which counts
                    // as STALE whenever the maximum is positive.
                    long age = timeBefore - loader.timestamp;
                    // A maximum age of zero or less accepts playlists of any age
                    if (maxAgeMillis <= 0L
                            || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    @SuppressWarnings("WeakerAccess")
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus    status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs  = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.alvaza.anakbandoffline.donate.Audioplayer_1603024076_981ded958b.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty name, fails at once with ERROR_SAVING, and the
        // error broadcast carries whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus     (PlaylistStatus.SAVING);
        // The loader field now holds a saving loader. onDestroy does not cancel it while the
        // status is SAVING.
        loader = new PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus     (PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together. commit writes synchronously, so a
     * receiver of the broadcast that follows reads the new status through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1603024076_981ded958b_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPreference(String name, PlaylistStatus status) {
        SharedPreferences sharedPrefs
                = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the field's current value. Filename and playlist id are added only when
     * they are non-null, so receivers must cope with either being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1603024076_981ded958b_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status   = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status   = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled when the service is destroyed,
        // unless a save is in progress, so that a half-written file is not abandoned.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.state == PlaylistLoader.LoadState.PENDING
                || loader.state == PlaylistLoader.LoadState.RUNNING))
            loader.state = PlaylistLoader.LoadState.CANCELLED;

        if (expander != null
                && (expander.state == PlaylistExpander.ExpandState.PENDING
                || expander.state == PlaylistExpander.ExpandState.RUNNING))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without a status change or broadcast.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus     (PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails before any loader is created, so the cancellation
            // check below is never reached on this path.
            if (filename == null || "".equals(filename)) {
                setStatus     (PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns because onStartCommand can cancel
                // while it runs. The expander field may be left over from an earlier EXPAND on
                // this instance.
                if (cancelled
                        || (loader         != null) && loader    .isCancelled()
                        || (this.expander != null) && this.expander.isCancelled()) {
                    setStatus     (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction (Audioplayer_1603024076_981ded958b_PlaylistManager.ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before sending, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME,      filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction (Audioplayer_1603024076_981ded958b_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING, whichever loadPlaylist
                    // recorded, since cancellation was handled above.
                    loadedIntent.putExtra(EXTRA_STATUS,      status  .name());
                    loadedIntent.putExtra(EXTRA_FILENAME,    filename            );
                    broadcaster.sendBroadcast(loadedIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // The playlist as it was before expansion is kept because
            // AudioService.onPlaylistExpanded is given this one and not the expanded result.
            final Playlist original = playlist;
            String   id       = null;
            if (playlist != null) {
                id = playlist.id;
                // The four ids must each name a string-array resource, as they are passed straight
                // to getStringArray. A missing extra yields 0.
                int    filesId        = intent.getIntExtra(   EXTRA_FILES_RES_ID,        0);
                int    titlesId       = intent.getIntExtra(   EXTRA_TITLES_RES_ID,       0);
                int    descriptionsId = intent.getIntExtra(   EXTRA_DESCRIPTIONS_RES_ID, 0);
                int    trackTypesId   = intent.getIntExtra(   EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null one passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfter
                              = !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander =
                                new PlaylistExpander(playlist.id, playlist.name);
                        String[] files        = res.getStringArray(filesId);
                        String[] titles       = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes   = res.getStringArray(trackTypesId);
                        // The play state is copied into the expander so that the playlist built by
                        // expand keeps the current track, shuffle, repeat and position.
                        expander.currentIndex = playlist.currentIndex;
                        expander.shuffle      = playlist.shuffle;
                        expander.repeat       = playlist.repeat;
                        expander.position     = playlist.position;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    } else {
                        playlist = null;
                    }
                }
                // A cancel during expand is reported as CANCELLED_EXPANDING, even if expand still
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus     (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, id);
                } else if (playlist != null) {
                    setStatus     (PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(original);
                    Intent expandIntent = new Intent();
                    expandIntent.setAction (Audioplayer_1603024076_981ded958b_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast, and
                    // before the optional save, which reads it.
                    currentPlaylist = playlist;
                    expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(expandIntent);
                    if (saveAfter)
                        savePlaylist(playlist, filename);
                } else if (!cancelled) {
                    // A cancelled expand has been reported as cancelled above.
                    setStatus     (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                setStatus     (PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever the static field holds. If no playlist has been loaded or set,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // while the worker is busy, instead of waiting behind the running request. The CANCEL
        // intent is still queued, and does nothing when it reaches onHandleIntent.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
