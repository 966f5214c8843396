package com.alvaza.anakbandoffline.donate;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered for FILENAME to the app's file of that name:
 * SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends BroadcastingIntentService {
  public AudioCacheSaver() {
    // true: started with startForegroundService, so it shows a notification while it runs.
    super(AudioCacheSaver.class.getSimpleName(), true);
  }

  @Override
  protected void handle(Intent intent) {
    final String filename = intent.getStringExtra(EXTRA_FILENAME);
    final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
    // Only a map registered with AudioCacheService is saved; a name never loaded or registered
    // answers ERROR.
    if (cacheMap == null) {
      broadcastError(intent, "No cache map for " + filename);
      return;
    }
    try {
      // Other threads may go on changing the map; saveTo holds its lock only while collecting the
      // items.
      cacheMap.saveTo(getFileStreamPath(filename));
      broadcast(intent, "SAVED");
    } catch (IOException e) {
      broadcastError(intent, e.toString());
    }
  }
}
