package com.alvaza.anakbandoffline.donate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteCallback {
    void onDone(boolean success);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      // Keeps going after a failure, so every path is tried. A path that is already missing counts
      // as a failure.
      if (!new File(path).delete()) success = false;
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // Runs on the main thread; without a callback the result is dropped.
    if (callback != null) callback.onDone(success);
  }
}
