package com.alvaza.anakbandoffline.donate;

/**
 * One entry of an {@link AudioCacheMap}: the name of its file in the cache folder, its download
 * status and progress, and whether the file has been downloaded.
 */
public class CacheItem {
  /**
   * Saved files hold these by name, so renaming a constant makes older files fail to load.
   */
  public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public String      fileName   = "";
  public CacheStatus status     = CacheStatus.READY;
  public int         progress   = 0;
  public boolean     downloaded = false;

  /** A new item that no map holds, as given for a key that a map lacks. */
  public static CacheItem empty() {
    // Each call gives a new object, because items are changed in place.
    return new CacheItem();
  }
}
