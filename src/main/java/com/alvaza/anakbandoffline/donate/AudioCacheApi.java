/*
 * Lists the calls by which a bound client manages cached audio, mostly keyed by a URL string:
 * starting, running or deleting a download, each answering with a boolean; looking up an item with
 * its file name, path and folder; and setting an item's status, progress and flag.
 */
package com.alvaza.anakbandoffline.donate;

import android.app.PendingIntent;

/** What a client bound to {@link AudioCacheService} can ask of it. */
public interface AudioCacheApi {
  boolean startDownload(String fromUri, boolean overwrite, boolean playWhenDownloaded,
                        PendingIntent playIntent);
  boolean downloadFile(String fromUri);
  boolean deleteCachedFile(String fromUri);
  CacheItem getCacheItem(String key);
  boolean hasItem(String key);
  boolean isCached(String key);
  String getCachePath(String key);
  String getCacheFileName(String key);
  String getCacheDirectory();
  void setStatus(String key, CacheItem.CacheStatus status);
  void setProgress2(String key, int progress);
  void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status);
  void setItemFlag(String key, boolean flagValue);
}
