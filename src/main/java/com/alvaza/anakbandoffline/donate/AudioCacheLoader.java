package com.alvaza.anakbandoffline.donate;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map and registers it with AudioCacheService under that
 * name: LOADED, FILE_NOT_FOUND, or ERROR when the file can't be read.
 */
public class AudioCacheLoader extends BroadcastingIntentService {
  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName(), false);
  }

  @Override
  protected void handle(Intent intent) {
    final String filename = intent.getStringExtra(EXTRA_FILENAME);
    // An absent or empty name answers FILE_NOT_FOUND, the same as a missing file, rather than
    // ERROR.
    if ((filename == null) || (filename.length() == 0)) {
      broadcast(intent, "FILE_NOT_FOUND");
      return;
    }
    // A new map with no delete listener; once registered, it is AudioCacheService's.
    final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    try {
      cacheMap.loadFrom(getFileStreamPath(filename));
    } catch (FileNotFoundException e) {
      broadcast(intent, "FILE_NOT_FOUND");
      return;
    } catch (IOException e) {
      broadcastError(intent, e.toString());
      return;
    }
    // Checked after the read, so a service stopped meanwhile registers nothing.
    if (stopped) {
      broadcast(intent, "CANCELLED");
      return;
    }
    AudioCacheService.registerCacheMap(filename, cacheMap);
    broadcast(intent, "LOADED");
  }
}
