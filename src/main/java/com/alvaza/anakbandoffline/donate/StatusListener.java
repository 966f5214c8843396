package com.alvaza.anakbandoffline.donate;

/** Told of each status change of an item in an {@link AudioCacheMap}. */
public interface StatusListener {
  /**
   * The key is the item's key in the map, such as the file's URL in the tests.
   */
  void onStatusChanged(String key, CacheItem.CacheStatus status);
}
