package com.alvaza.anakbandoffline.donate;

import android.content.Intent;

import com.alvaza.anakbandoffline.donate.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current (action SET_DOWNLOADED
 * with AUDIO_CACHE_FILENAME, KEY and PATH): KEY becomes downloaded at PATH in that file's map,
 * the one registered with AudioCacheService, else the one in the file, else a new one, and the
 * file is written. SAVED, or ERROR when it can't be.
 */
public class AudioCacheUpdater extends BroadcastingIntentService {
  public AudioCacheUpdater() {
    super(AudioCacheUpdater.class.getSimpleName(), true);
  }

  @Override
  protected void handle(Intent intent) {
    // Any other action is dropped without a broadcast.
    if (!"com.alvaza.anakbandoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
    final String filename = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.KEY");
    final String path = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.PATH");
    try {
      // A missing extra answers ERROR through the same catch as a failed read or write.
      if ((filename == null) || (filename.length() == 0) || (key == null) || (path == null)) {
        throw new IOException("Nothing to record");
      }
      final File file = getFileStreamPath(filename);
      // A registered map is preferred, so the record reaches the map in use as well as the file.
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
      if (cacheMap == null) {
        // No delete listener, so items dropped for size lose their files without anyone being
        // told.
        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
          cacheMap.loadFrom(file);
        } catch (FileNotFoundException e) {
          // A cache file that was never written starts empty.
        }
      }
      // Only the last part of PATH is kept; getPath rebuilds the path in the map's own folder.
      cacheMap.setFileName(key, new File(path).getName());
      cacheMap.setDownloaded(key, true);
      cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
      cacheMap.saveTo(file);
      broadcast(intent, "SAVED");
    } catch (IOException e) {
      broadcastError(intent, e.toString());
    }
  }
}
