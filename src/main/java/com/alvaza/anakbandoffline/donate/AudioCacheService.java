/*
 * Runs an Android service that keeps an in-memory map from audio URIs to cache entries, starts
 * separate services to download files and to load, save or update map files, and reports each
 * outcome through local broadcasts. Clients reach it through onBind or through actions handled in
 * onStartCommand, and requests land in startDownload, deleteCachedFile, loadCache or saveCache.
 * Four inner receivers take the replies from the downloader, saver, loader and updater services,
 * update entries and rebroadcast. A static table of file name to map lets those helper services
 * and this service pass maps by file name. A count of active downloads keeps the service in the
 * foreground; when it reaches zero the map is saved if changed and the notification is removed.
 */
package com.alvaza.anakbandoffline.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.alvaza.anakbandoffline.donate.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Capacity handed to each AudioCacheMap this service creates, and returned by
   * getDefaultCacheSize.
   */
  private static final int defaultCacheSize = 1024;
  /**
   * Names the cache file whose map is current; the empty string means no file has been selected
   * yet.
   */
  String     currentFilename  = "";
  /**
   * Static, so it is shared with the helper services through registerCacheMap and getCacheMap; it
   * stays null until the first registration with a non-empty name, so each reader checks for null.
   */
  private static Map<String, AudioCacheMap> audioCacheMaps = null;
  /**
   * When not null, receives each status change after the STATUS_CHANGE broadcast has been sent.
   */
  private StatusListener externalListener = null;
  /**
   * URIs whose download was started or reported as downloading and has not yet finished, been
   * cancelled or failed; created on first add and set back to null once emptied, so isPending
   * treats null and empty alike.
   */
  private Set<String> pendingUrls = null;
  /**
   * Incremented once per started download in startForegroundNotification and decremented by the
   * receivers; it is clamped at zero, and reaching zero saves a changed map and leaves the
   * foreground.
   */
  private int activeDownloads = 0;
  /**
   * Stamped on every status change and after a map is loaded or merged; isChangedSinceSave
   * compares it with lastSaveMillis.
   */
  private long lastChangeMillis   = 0;
  /**
   * Moved only when the saver reports SAVED for the save in progress, so a cancelled or failed
   * save leaves the map counted as changed.
   */
  private long lastSaveMillis     = 0;
  private FileDownloaderReceiver downloaderReceiver = null;
  private AudioCacheSaverReceiver saverReceiver = null;
  private AudioCacheLoaderReceiver loaderReceiver = null;
  private AudioCacheUpdaterReceiver updaterReceiver = null;
  /**
   * Set in onCreate; every broadcast helper dereferences it, so none of them may run before
   * onCreate.
   */
  LocalBroadcastManager localBroadcastManager = null;
  private NotificationCompat.Builder notificationBuilder = null;
  private NotificationManager notificationManager = null;
  /**
   * Name of the save in progress, empty when none; startSaver skips a second save of the same name
   * and the saver receiver ignores replies for any other name.
   */
  private String savingFilename = null;
  /**
   * Name of the load in progress; loadCache skips a repeat load of the same name until the loader
   * receiver clears it.
   */
  private String loadingFilename = null;
  /**
   * A map file name waiting to be loaded after the running save ends; the saver receiver loads and
   * clears it on any save outcome.
   */
  private String queuedFilename = "";
  /**
   * Given to each map this service owns, so deletions done inside a map become a DELETED broadcast
   * on success or an ERROR broadcast naming the path on failure.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override public final void onDeleted(String key, String path, boolean result) {
      if (result)
        broadcastDeleted(key, path);
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * The current map; it is swapped by selectCacheFile and the loader receiver and set to null in
   * onDestroy, which is why most accessors check it for null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize, deleteListener);
  /**
   * Attached to the current map; each change stamps lastChangeMillis so a later save check sees
   * the map as changed, then broadcasts the status name with the item key.
   */
  private StatusListener statusChangeListener = new StatusListener() {
    @Override public final void onStatusChanged(String key, CacheStatus status) {
      lastChangeMillis = System.currentTimeMillis();
      Intent statusBroadcastIntent = new Intent();
      statusBroadcastIntent.setAction("com.alvaza.anakbandoffline.donate.AudioCache.broadcast.STATUS_CHANGE");
      statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.STATUS", status.name());
      statusBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FILE", key);
      localBroadcastManager.sendBroadcast(statusBroadcastIntent);
      if (externalListener != null)
        externalListener.onStatusChanged(key, status);
    }
  };

  public AudioCacheService() {
  }

  static int getDefaultCacheSize() {
    return defaultCacheSize;
  }

  private void startForegroundNotification(Notification notification) {
    /* Displays a notification to show the user that an audio file is
     * downloading.
     */
    ++activeDownloads;
    // The same notification id is reused, so each further download replaces the one notification
    // instead of adding another.
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * A null map removes the entry for the name; a null or empty name is ignored and does not create
   * the table.
   */
  public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
    if ((filename != null) && (filename.length() > 0)) {
      if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
      if (cacheMap != null) {
        audioCacheMaps.put(filename, cacheMap);
      }
      else {
        audioCacheMaps.remove(filename);
      }
    }
  }

  /**
   * Writes a boolean under the key notfound_ plus the name in the private AudioCacheService
   * preferences, asynchronously through apply; for the name a.map the key is notfound_a.map.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && (filename.length() > 0)) {
      final SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
      if ( prefs != null ) {
        final SharedPreferences.Editor editor = prefs.edit();
        if ( editor != null ) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map under the name before starting AudioCacheSaver, so the saver can fetch it by
   * the FILENAME extra; a different name while a save runs starts another save and takes over
   * savingFilename.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if ((filename != null) && (filename.length() > 0)
    && (cacheMap != null) && (!filename.equals(savingFilename))) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(filename, cacheMap);
      saverIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME", filename);
      savingFilename = filename;
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  /**
   * Returns null for a null or empty name, before any registration, or when nothing is registered
   * under the name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if ( (filename != null) && (filename.length() > 0) && (audioCacheMaps != null) ) {
      return audioCacheMaps.get(filename);
    }
    return null;
  }

  /**
   * Saves under currentFilename, so when no file has been selected the empty name makes startSaver
   * do nothing.
   */
  private void saveCacheIfChanged() {
    if (isChangedSinceSave()) {
      startSaver(currentFilename, cacheMap);
    }
  }

  private void broadcastAlreadyInCache(String fromPath, String toPath) {
    Intent completedBroadcastIntent = new Intent();
    completedBroadcastIntent.setAction("com.alvaza.anakbandoffline.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
    completedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    completedBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI", fromPath);
    completedBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(completedBroadcastIntent);
  }

  private boolean isChangedSinceSave() {
    // Equal stamps count as unchanged: a change at 1000 ms and a save at 1000 ms give false.
    return lastChangeMillis > lastSaveMillis;
  }

  /**
   * Builds the notification once and reuses it; callers set only content text and progress, so
   * those carry over between builds until set again. The channel id matches the channel created in
   * onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * The set ignores duplicates, so the DOWNLOADING reply re-adding a URI added by startDownload
   * changes nothing.
   */
  private void addPendingUrl(String fromUri) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(fromUri);
  }

  /**
   * Always saves the current map whatever the name, so the name only chooses where it is written
   * and the key it is registered under.
   */
  final void saveCache(String filename) {
    startSaver(filename, cacheMap);
  }

  /**
   * Forwards to the current map and does nothing once onDestroy has cleared it.
   */
  public final void setProgress2(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  /**
   * Same null guard as setProgress2, setting progress and status together.
   */
  public final void setProgressAndStatus(String key, int progress, CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setProgressAndStatus(key, progress, status);
    }
  }

  public final void setStatus(String key, CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent completedBroadcastIntent = new Intent();
    completedBroadcastIntent.setAction("com.alvaza.anakbandoffline.donate.AudioCache.broadcast.DOWNLOADED");
    completedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    completedBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI", fromUri);
    completedBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(completedBroadcastIntent);
  }

  /**
   * If nothing is registered under the name, a fresh empty map becomes current, is registered at
   * once and a load is started, so the loader reply fills it in later. Otherwise the registered
   * map takes over this service's listeners and, with merge set and a different map current, is
   * given the outgoing map through mergeFrom before it becomes current.
   */
  final void selectCacheFile(String filename, boolean merge) {
    AudioCacheMap newMap = getCacheMap(filename);
    if (newMap == null) {
      cacheMap = new AudioCacheMap(defaultCacheSize, deleteListener);
      cacheMap.statusListener = statusChangeListener;
      registerCacheMap(filename, cacheMap);
      loadCache(filename);
    }
    else {
      newMap.deleteListener = deleteListener;
      newMap.statusListener = statusChangeListener;
      if ( merge && (cacheMap != null) && (newMap != cacheMap) ) {
        newMap.mergeFrom( cacheMap );
      }
      cacheMap = newMap;
    }
    currentFilename = filename;
  }

  /**
   * Returns true when the URI is already pending, is served from the cache, or has been handed to
   * FileDownloader; false when there is no map, the URI is null or empty, or the network is
   * unavailable.
   */
  public final boolean startDownload(String fromUri, boolean overwrite, boolean playWhenDownloaded,
                                     PendingIntent playIntent) {
    // Checked first, so a repeat request for a URI in flight neither starts a second download nor
    // adds to the foreground count.
    if (isPending(fromUri)) return true;
    if ( (cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) ) {
        // An entry counts as cached only while its file still exists; a missing file falls through
        // to a fresh download.
        if ((! overwrite) && cacheMap.isCached(fromUri)) {
          String toPath = cacheMap.getPath(fromUri);
          File newFile = new File(toPath);
          if (newFile.exists()) {
            cacheMap.setStatus(fromUri, CacheStatus.READY);
            broadcastAlreadyInCache(fromUri, toPath);
            return true;
          }
        }
        if (NetworkChecker.isAvailable()) {
          cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
          File newDir = new File(cacheMap.getDirectory());
          newDir.mkdirs();
          // A new file name is stored before getPath is read below, so TO_PATH points at the new
          // name even when an older file was recorded.
          String newFilename = cacheMap.createFileName(fromUri);
          cacheMap.setFileName(fromUri, newFilename);
          Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI", fromUri);
          downloadIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.TO_PATH", cacheMap.getPath(fromUri));
          downloadIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.ACCEPT_HEADER", "audio/*");
          downloadIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.AUTOPLAY", playWhenDownloaded);
          // Tags the request with the map file current now, so the receiver can tell later whether
          // the reply belongs to the map still in use.
          downloadIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.AUDIO_CACHE_FILENAME",  currentFilename);
          downloadIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.TIMESTAMP", System.currentTimeMillis());
          if (playIntent != null) downloadIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.AUTOPLAY_INTENT", playIntent);
          downloadIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.OVERWRITE", false);
          ArrayList<String> unacceptable = new ArrayList<String>();
          unacceptable.add("text/html");
          downloadIntent.putStringArrayListExtra("com.alvaza.anakbandoffline.donate.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
          // The notification goes up before the download service starts, and each started download
          // raises the count by one.
          startForegroundNotification(getNotificationBuilder().setContentText("").build());
          startService(downloadIntent);
          addPendingUrl(fromUri);
          return true;
        }
    }
    return false;
  }

  public final String getCacheDirectory() {
    if (cacheMap != null) return cacheMap.getDirectory();
    return "";
  }

  /**
   * Starts AudioCacheLoader unless a load of the same name is running; loadingFilename is cleared
   * when the matching load reports LOADED for the current file, CANCELLED, or a non-merge
   * FILE_NOT_FOUND or ERROR.
   */
  final void loadCache(String filenameToLoad) {
    if ((filenameToLoad != null) && (filenameToLoad.length() > 0)
    && (!filenameToLoad.equals(loadingFilename))) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME", filenameToLoad);
      loadingFilename = filenameToLoad;
      startService(loadIntent);
      // A queued name loaded now is dropped from the queue so the saver receiver does not load it
      // a second time.
      if (filenameToLoad.equals(queuedFilename)) queuedFilename = "";
    }
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent completedBroadcastIntent = new Intent();
    completedBroadcastIntent.setAction("com.alvaza.anakbandoffline.donate.AudioCache.broadcast.DELETED");
    completedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    completedBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI", fromUri);
    completedBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(completedBroadcastIntent);
  }

  public final void setItemFlag(String key, boolean flagValue) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(key, flagValue);
    }
  }

  /**
   * Sends ERROR with an empty FILE extra and no message, for failures that carry no key or text.
   */
  final void broadcastError() {
    Intent errorBroadcastIntent = new Intent();
    errorBroadcastIntent.setAction("com.alvaza.anakbandoffline.donate.AudioCache.broadcast.ERROR");
    errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FILE", "");
    localBroadcastManager.sendBroadcast(errorBroadcastIntent);
  }

  final void broadcastErrorMessage(String key, String errorMessage) {
    Intent errorBroadcastIntent = new Intent();
    errorBroadcastIntent.setAction("com.alvaza.anakbandoffline.donate.AudioCache.broadcast.ERROR");
    errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.ERROR_MESSAGE", errorMessage);
    errorBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FILE", key);
    localBroadcastManager.sendBroadcast(errorBroadcastIntent);
  }

  final boolean isPending(String fromUri) {
    return (pendingUrls != null) && (fromUri != null) && (pendingUrls.contains(fromUri));
  }

  public final boolean downloadFile(String fromUri) {
    return startDownload(fromUri, false, false, null);
  }

  /**
   * Returns true whenever the URI is cached in the current map, even if the path is empty or the
   * deletion later fails; the outcome of deleting an existing file arrives asynchronously through
   * FileDeleteTask as DELETED or ERROR.
   */
  public final boolean deleteCachedFile(final String fromUri) {
    if ( (cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) && cacheMap.isCached(fromUri) ) {
      final String toPath = cacheMap.getPath(fromUri);
      if ( (toPath != null) && (toPath.length() > 0) ) {
        File toFile = new File(toPath);
        if (toFile.exists()) {
          new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            // Runs when the background delete finishes and uses the map current at that time;
            // success resets the entry as for a missing file and broadcasts DELETED.
            @Override public final void onDone(boolean success) {
              if (success) {
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setStatus(fromUri, CacheStatus.READY);
                broadcastDeleted(fromUri, toPath);
              }
              else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
              }
            }
          }).execute(toPath);
        }
        else {
          // A file already gone only resets the entry to not downloaded with READY status; no
          // DELETED broadcast is sent.
          cacheMap.setDownloaded(fromUri, false);
          cacheMap.setStatus(fromUri, CacheStatus.READY);
        }
      }
      return true;
    }
    return false;
  }

  public final CacheItem getCacheItem(String key) {
    // With no map it hands back CacheItem.empty() instead of null.
    return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
  }

  public final boolean hasItem(String key) {
    return (cacheMap != null) && cacheMap.hasItem(key);
  }

  public final boolean isCached(String key) {
    return (cacheMap != null) && cacheMap.isCached(key);
  }

  /**
   * An empty string stands for no map, as in getCacheFileName and getCacheDirectory.
   */
  public final String getCachePath(String key) {
    if (cacheMap != null) return cacheMap.getPath(key);
    return "";
  }

  public final String getCacheFileName(String key) {
    if (cacheMap != null) return cacheMap.getFileName(key);
    return "";
  }

  final void broadcastLoaded(String filename) {
    Intent loadedBroadcastIntent = new Intent();
    loadedBroadcastIntent.setAction("com.alvaza.anakbandoffline.donate.AudioCache.broadcast.LOADED");
    loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(loadedBroadcastIntent);
  }

  final void broadcastCancelled(String filename) {
    Intent cancelledBroadcastIntent = new Intent();
    cancelledBroadcastIntent.setAction("com.alvaza.anakbandoffline.donate.AudioCache.broadcast.CANCELLED");
    cancelledBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cancelledBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(cancelledBroadcastIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new LocalBinder wrapping this service instance.
    return new LocalBinder<>(this);
  }

  /**
   * Sets up what the other methods rely on: the broadcast manager, the audio_cache channel on
   * Android O and later, the status listener on the current map, and one receiver each for
   * downloader, saver, loader and updater replies.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final CharSequence channelName = getString(R.string.audio_manager_notification_channel);
      // Low importance keeps the channel silent; the id must match the one used in
      // getNotificationBuilder.
      final NotificationChannel newChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
      newChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      newChannel.setShowBadge(false);
      newChannel.enableLights(false);
      newChannel.enableVibration(false);
      notificationManager.createNotificationChannel(newChannel);
    }
    // Replaces the map only if it is null or the shared EMPTY map, so the listener below is never
    // attached to EMPTY.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
      cacheMap = new AudioCacheMap(defaultCacheSize, deleteListener);
    }
    cacheMap.statusListener = statusChangeListener;
    if (downloaderReceiver == null) {
      IntentFilter downloadedFilter = new IntentFilter("com.alvaza.anakbandoffline.donate.FileDownloader.broadcast.DOWNLOADED");
      downloadedFilter.addAction("com.alvaza.anakbandoffline.donate.FileDownloader.broadcast.DOWNLOADING");
      downloadedFilter.addAction("com.alvaza.anakbandoffline.donate.FileDownloader.broadcast.PROGRESS");
      downloadedFilter.addAction("com.alvaza.anakbandoffline.donate.FileDownloader.broadcast.CANCELLED");
      downloadedFilter.addAction("com.alvaza.anakbandoffline.donate.FileDownloader.broadcast.ERROR");
      downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
    }
    if (saverReceiver == null) {
      IntentFilter savedFilter = new IntentFilter("com.alvaza.anakbandoffline.donate.AudioCacheSaver.broadcast.SAVED");
      savedFilter.addAction("com.alvaza.anakbandoffline.donate.AudioCacheSaver.broadcast.CANCELLED");
      savedFilter.addAction("com.alvaza.anakbandoffline.donate.AudioCacheSaver.broadcast.ERROR");
      savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, savedFilter);
      // Resets the in-progress name together with registering the receiver that clears it.
      savingFilename = "";
    }
    if (loaderReceiver == null) {
      IntentFilter loadedFilter = new IntentFilter("com.alvaza.anakbandoffline.donate.AudioCacheLoader.broadcast.LOADED");
      loadedFilter.addAction("com.alvaza.anakbandoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loadedFilter.addAction("com.alvaza.anakbandoffline.donate.AudioCacheLoader.broadcast.CANCELLED");
      loadedFilter.addAction("com.alvaza.anakbandoffline.donate.AudioCacheLoader.broadcast.ERROR");
      loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, loadedFilter);
      loadingFilename = "";
    }
    if (updaterReceiver == null) {
      IntentFilter updateDoneFilter = new IntentFilter("com.alvaza.anakbandoffline.donate.AudioCacheUpdater.broadcast.SAVED");
      updateDoneFilter.addAction("com.alvaza.anakbandoffline.donate.AudioCacheUpdater.broadcast.CANCELLED");
      updateDoneFilter.addAction("com.alvaza.anakbandoffline.donate.AudioCacheUpdater.broadcast.ERROR");
      updateDoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, updateDoneFilter);
    }
  }

  /**
   * Receivers are unregistered first so no reply touches the map while it is detached, then a
   * changed map is saved, and only then are the listeners detached and the map dropped.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Must run while cacheMap is still set; startSaver registers the map in the static table,
    // which keeps it reachable for the saver after this service lets go of it.
    saveCacheIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Dispatches on the action; START and SET_ITEM only get the service running. START_NOT_STICKY
   * means the system does not restart the service with a null intent after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.alvaza.anakbandoffline.donate.AudioCache.action.START")) {
    }
    else if ( action.equals("com.alvaza.anakbandoffline.donate.AudioCache.action.SAVE_CACHE") ) {
      String filenameToSave = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME");
      // Without a FILENAME extra the save targets currentFilename, if one is selected.
      if ( ((filenameToSave == null) || (filenameToSave.length() == 0))
      && (currentFilename != null) && (currentFilename.length() > 0) ) {
        filenameToSave = currentFilename;
      }
      // With ONLY_IF_CHANGED, nothing is saved unless a change came after the last successful
      // save.
      if (intent.getBooleanExtra("com.alvaza.anakbandoffline.donate.extra.ONLY_IF_CHANGED", false)) {
        if (isChangedSinceSave()) saveCache( filenameToSave );
      }
      else {
        saveCache( filenameToSave );
      }
    }
    else if ( action.equals("com.alvaza.anakbandoffline.donate.AudioCache.action.LOAD_CACHE") ) {
      String filenameToLoad = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME");
      // Same fallback to currentFilename as for SAVE_CACHE.
      if ( ((filenameToLoad == null) || (filenameToLoad.length() == 0))
      && (currentFilename != null) && (currentFilename.length() > 0) ) {
        filenameToLoad = currentFilename;
      }
      loadCache( filenameToLoad );
    }
    else if ( action.equals("com.alvaza.anakbandoffline.donate.AudioCache.action.SET_ITEM") ) {
    }
    else if ( action.equals("com.alvaza.anakbandoffline.donate.AudioCache.action.DOWNLOAD") ) {
      startDownload(intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI"),
                    intent.getBooleanExtra("com.alvaza.anakbandoffline.donate.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.alvaza.anakbandoffline.donate.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.alvaza.anakbandoffline.donate.extra.AUTOPLAY_INTENT"));
    }
    else if ( action.equals("com.alvaza.anakbandoffline.donate.AudioCache.action.DELETE") ) {
      deleteCachedFile( intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI") );
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when clients bind again after all had unbound.
    return true;
  }

  /**
   * Applies a reply to the current map when it is tagged with the current map file or when the
   * current map already holds the URI, so replies for a map swapped out meanwhile leave unrelated
   * entries alone.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String requestFilename = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.AUDIO_CACHE_FILENAME");
      // False when the reply lacks the tag or was started while another map file was current.
      final boolean isCurrent = (requestFilename != null) && requestFilename.equals(currentFilename);
      if ("com.alvaza.anakbandoffline.donate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI");
        if ( (fromUri != null) && (fromUri.length() > 0)
        && (isCurrent || cacheMap.hasItem(fromUri)) ) {
          final String toPath = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
          // Re-adds the URI so a download not started through startDownload is still tracked as
          // pending.
          addPendingUrl(fromUri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.alvaza.anakbandoffline.donate.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      // Begins a separate if-chain; each intent has one action, so only one branch across both
      // chains runs.
      if ("com.alvaza.anakbandoffline.donate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI");
        if ( (fromUri != null) && (fromUri.length() > 0) ) {
          if ( isCurrent
          || cacheMap.hasItem( fromUri ) ) {
            final String toPath = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.TO_PATH");
            cacheMap.setDownloaded(fromUri, true);
            cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
            // The play intent travels with the request and returns in the reply; a cancelled
            // PendingIntent is ignored.
            if (intent.getBooleanExtra("com.alvaza.anakbandoffline.donate.extra.AUTOPLAY", false)) {
              final PendingIntent playIntent = intent.getParcelableExtra("com.alvaza.anakbandoffline.donate.extra.AUTOPLAY_INTENT");
              if (playIntent != null)
                try { playIntent.send(); } catch (PendingIntent.CanceledException ex) {}
            }
            // Computed before the URI leaves the pending set, since isPending is false afterwards;
            // only replies for the current map or tracked URIs lower the count, so stray replies
            // cannot end the foreground state early.
            boolean performNotificationDismissal = isCurrent || isPending(fromUri);
            if (pendingUrls != null) {
              pendingUrls.remove(fromUri);
              if (pendingUrls.isEmpty()) pendingUrls = null;
            }
            broadcastDownloaded(fromUri, toPath);
            if (performNotificationDismissal) {
              --activeDownloads;
              // Clamped so an extra reply cannot drive the count below zero; the last finished
              // download saves a changed map and removes the notification.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }
          // A reply tagged with another map file is also sent to AudioCacheUpdater to record the
          // download in that file's map, even if the branch above already updated the current map
          // because it held the URI.
          if ( !isCurrent ) {
            final String toPath = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.TO_PATH");
            // The updater gets every original extra plus KEY and PATH, and only when file name,
            // URI and path are all non-empty.
            if ((requestFilename != null) && !requestFilename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
              Intent updaterIntent = new Intent("com.alvaza.anakbandoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.AUDIO_CACHE_FILENAME", requestFilename);
              updaterIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.KEY", fromUri);
              updaterIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      else if ("com.alvaza.anakbandoffline.donate.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI");
        if ( (fromUri != null) && (fromUri.length() > 0)
        && (isCurrent || cacheMap.hasItem(fromUri)) ) {
          // Both counts default to 0 when the extra is missing.
          final long progressBytes = intent.getLongExtra("com.alvaza.anakbandoffline.donate.extra.PROGRESS_BYTES", 0);
          final long totalBytes = intent.getLongExtra("com.alvaza.anakbandoffline.donate.extra.TOTAL_BYTES", 0);
          final String toPath = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.TO_PATH");
          String fileComponent = "";
          if (toPath != null) {
            // Takes the last path segment, trying '/' before '\\'; /data/cache/song.mp3 gives
            // song.mp3, and a path with neither separator is shown whole.
            int slashIndex = toPath.lastIndexOf('/');
            if (slashIndex < 0) slashIndex = toPath.lastIndexOf('\\');
            if (slashIndex >= 0) {
              fileComponent = toPath.substring(slashIndex+1);
            }
            else {
              fileComponent = toPath;
            }
          }
          // The casts narrow the byte counts to int, which holds values only up to
          // Integer.MAX_VALUE, about 2 GB.
          final Notification notification = getNotificationBuilder()
            .setContentText(fileComponent)
            .setProgress((int) totalBytes, (int) progressBytes, false)
            .build();
          // Uses the id passed to startForeground, so the foreground notification itself shows the
          // file name and progress.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if ("com.alvaza.anakbandoffline.donate.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI");
        if ( (fromUri != null) && (fromUri.length() > 0)
        && ( isCurrent || cacheMap.hasItem(fromUri) ) ) {
          // Releases the URI's share of the foreground count as a completed download does, but
          // sends no broadcast of its own.
          cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
          boolean performNotificationDismissal = isCurrent || isPending(fromUri);
          if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) pendingUrls = null;
          }
          if (performNotificationDismissal) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.alvaza.anakbandoffline.donate.FileDownloader.broadcast.ERROR".equals(action))  {
        final String fromUri = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI");
        if ( (fromUri != null) && (fromUri.length() > 0)
        && ( isCurrent || cacheMap.hasItem(fromUri) ) ) {
          cacheMap.setStatus(fromUri, CacheStatus.ERROR);
          final String errorMessage = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.ERROR_MESSAGE");
          // A non-empty ERROR_MESSAGE is forwarded with the URI; otherwise the bare error
          // broadcast goes out.
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            broadcastErrorMessage(fromUri, errorMessage);
          }
          else {
            broadcastError();
          }
          boolean performNotificationDismissal = isCurrent || isPending(fromUri);
          if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) pendingUrls = null;
          }
          if (performNotificationDismissal) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies for downloads recorded in a map file other than the current
   * one; only URIs still pending here lower the foreground count.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.alvaza.anakbandoffline.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.KEY");
        if ( (fromUri != null) && (fromUri.length() > 0) ) {
          final String toPath = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.PATH");
          if (intent.getBooleanExtra("com.alvaza.anakbandoffline.donate.extra.AUTOPLAY", false)) {
            final PendingIntent playIntent = intent.getParcelableExtra("com.alvaza.anakbandoffline.donate.extra.AUTOPLAY_INTENT");
            if (playIntent != null)
              try { playIntent.send(); } catch (PendingIntent.CanceledException ex) {}
          }
          // A URI the downloader receiver already removed from the pending set still gets
          // DOWNLOADED broadcast, but does not lower the count a second time.
          boolean performNotificationDismissal = isPending(fromUri);
          if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) pendingUrls = null;
          }
          broadcastDownloaded(fromUri, toPath);
          if (performNotificationDismissal) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.alvaza.anakbandoffline.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Only a pending URI is handled; it leaves the pending set and its share of the count is
        // released, with no status change or broadcast.
        final String fromUri = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0)
        && isPending(fromUri)) {
          boolean performNotificationDismissal = isPending(fromUri);
          if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) pendingUrls = null;
          }
          if (performNotificationDismissal) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.alvaza.anakbandoffline.donate.AudioCacheUpdater.broadcast.ERROR".equals(action))  {
        // Handled like CANCELLED: no status change or broadcast, only the pending entry and count
        // are released.
        final String fromUri = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0)
        && isPending(fromUri)) {
          boolean performNotificationDismissal = isPending(fromUri);
          if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) pendingUrls = null;
          }
          if (performNotificationDismissal) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Ignores replies whose FILENAME differs from the save in progress. Each outcome clears
   * savingFilename so that name can be saved again, then loads a queued map file if there is one.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.alvaza.anakbandoffline.donate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String receivedFilename = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME");
        if ((receivedFilename != null) && receivedFilename.equals(savingFilename)) {
          // Only a successful save moves this stamp, so after CANCELLED or ERROR a changed map is
          // still reported as changed.
          lastSaveMillis = System.currentTimeMillis();
          Intent savedBroadcastIntent = new Intent();
          savedBroadcastIntent.setAction("com.alvaza.anakbandoffline.donate.AudioCache.broadcast.SAVED");
          savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedBroadcastIntent.putExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME", receivedFilename);
          localBroadcastManager.sendBroadcast(savedBroadcastIntent);
          savingFilename = "";
          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.alvaza.anakbandoffline.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String receivedFilename = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME");
        if ((receivedFilename != null) && receivedFilename.equals(savingFilename)) {
          broadcastCancelled(receivedFilename);
          savingFilename = "";
          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.alvaza.anakbandoffline.donate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String receivedFilename = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME");
        if ((receivedFilename != null) && receivedFilename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * A plain LOADED for the current file makes the loaded map current, combined with the map used
   * meanwhile. A LOADED with MERGE_AND_DELETE instead folds another map file into the current one
   * and deletes that file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.alvaza.anakbandoffline.donate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME");
        if ((filename != null) && (filename.length() > 0)) {
          if ( intent.getBooleanExtra("com.alvaza.anakbandoffline.donate.extra.MERGE_AND_DELETE", false) ) {
            /* Merge the loaded cache into the current one, then delete the
             * loaded cache file.
             */
            boolean success = false;
            // A merge of the current file into itself is refused.
            if ( (filename.length() > 0) && !filename.equals(currentFilename) ) {
              AudioCacheMap resultMap = getCacheMap(filename);
              if (resultMap != null) {
                resultMap.deleteListener = deleteListener;
                resultMap.statusListener = statusChangeListener;
                // The loaded map takes over the listeners, is given the current map through
                // mergeFrom, becomes current and is registered under the current file name, so the
                // next save writes it there.
                if (resultMap != cacheMap) {
                  if (cacheMap != null) resultMap.mergeFrom(cacheMap);
                }
                cacheMap = resultMap;
                registerCacheMap(currentFilename, cacheMap);
                // getFileStreamPath resolves the name in the app's private files directory; the
                // file is deleted in the background and the outcome is ignored.
                File file = getFileStreamPath( filename );
                final String path = file.getAbsolutePath();
                if ( file.exists() ) {
                  new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override public final void onDone(boolean result) {
                    }
                  }).execute(path);
                }
                markNotFound( AudioCacheService.this, filename );
                // Dropping the registration means getCacheMap no longer returns this map under the
                // merged file's name.
                if ( (filename != null) && (filename.length() > 0) && (audioCacheMaps != null) ) audioCacheMaps.remove(filename);
                success = true;
              }
            }
            if (success) {
              // Counts as a change so the merged map is written at the next save check.
              lastChangeMillis = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFilename)) {
            // Looks up the map registered under this name; if it differs from the current map,
            // merge true passes the current map to it through mergeFrom before it becomes current.
            selectCacheFile(filename, true);
            if (filename.equals(queuedFilename)) queuedFilename = "";
            // Stamped so the newly current map is counted as changed at the next save check.
            lastChangeMillis = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      }
      else if ("com.alvaza.anakbandoffline.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME");
        // Only a cancel for the load in progress is reported and releases the name.
        if ((filename != null) && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.alvaza.anakbandoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME");
        // For a merge request a missing file is only recorded with markNotFound and nothing is
        // broadcast; for the load in progress it becomes a bare error.
        if ( intent.getBooleanExtra("com.alvaza.anakbandoffline.donate.extra.MERGE_AND_DELETE", false) ) {
          /* The cache file to merge does not exist. */
          markNotFound(AudioCacheService.this, filename);
        }
        else if ((filename != null) && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
      else if ("com.alvaza.anakbandoffline.donate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FILENAME");
        // Errors from a merge-only load are ignored, and loadingFilename is left as it is.
        if ( !intent.getBooleanExtra("com.alvaza.anakbandoffline.donate.extra.MERGE_AND_DELETE", false) ) {
          if ((filename != null) && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }
}
