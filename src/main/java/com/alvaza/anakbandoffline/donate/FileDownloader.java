/*
 * Does the work of one download request on the worker thread that BroadcastingIntentService
 * supplies. Every broadcast carries the request's own extras, so a receiver can tell which request
 * it answers. The copy loop checks the shared stopped flag after each read, which is how stopping
 * the service ends a running download.
 */
package com.alvaza.anakbandoffline.donate;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, sending ACCEPT_HEADER as the Accept header, and broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) as bytes arrive, and DOWNLOADED; ERROR
 * (ERROR_MESSAGE) for a failed request, an answer that isn't 2xx or a content type listed in
 * UNACCEPTABLE_MIME_TYPES; CANCELLED when stopped mid-download. A failed or cancelled download
 * leaves no file at TO_PATH. Without OVERWRITE, a file already at TO_PATH is kept as the download.
 */
public class FileDownloader extends BroadcastingIntentService {
  /**
   * Sets how often PROGRESS is sent: at most once per 500 ms, and never before 500 ms into the
   * copy, because the timer starts just before the first read.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  public FileDownloader() {
    super(FileDownloader.class.getSimpleName(), false);
  }

  @Override
  protected void handle(Intent intent) {
    final String fromUri = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.FROM_URI");
    final String toPath = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.TO_PATH");
    final String accept = intent.getStringExtra("com.alvaza.anakbandoffline.donate.extra.ACCEPT_HEADER");
    final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.alvaza.anakbandoffline.donate.extra.UNACCEPTABLE_MIME_TYPES");
    final File file = new File(toPath);
    // DOWNLOADING goes out before the existence check, so a kept file also gets DOWNLOADING and
    // then DOWNLOADED.
    broadcast(intent, "DOWNLOADING");
    if (file.exists() && !intent.getBooleanExtra("com.alvaza.anakbandoffline.donate.extra.OVERWRITE", false)) {
      broadcast(intent, "DOWNLOADED");
      return;
    }
    try {
      URLConnection connection = new URL(fromUri).openConnection();
      // This must come before getResponseCode, which sends the request; a request property can't
      // be set once the connection is open.
      if (accept != null) connection.setRequestProperty("Accept", accept);
      if (connection instanceof HttpURLConnection) {
        HttpURLConnection http = (HttpURLConnection) connection;
        int code = http.getResponseCode();
        if ((code < 200) || (code > 299)) {
          throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
        }
      }
      String contentType = connection.getContentType();
      if (contentType != null) {
        // Drops any parameters, so "audio/mpeg; charset=UTF-8" becomes "audio/mpeg". The list is
        // then matched exactly, case included.
        contentType = contentType.split(";")[0].trim();
        if ((unacceptable != null) && unacceptable.contains(contentType)) {
          throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
        }
      }
      // This is -1 when the server gives no length, and it is passed on unchanged as TOTAL_BYTES.
      final long totalBytes = connection.getContentLengthLong();
      file.getParentFile().mkdirs();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      long progressBytes = 0;
      long lastProgressMillis = System.currentTimeMillis();
      try {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) >= 0; ) {
          // A stop ends the copy within one 8192-byte buffer, and the partial file is deleted
          // below.
          if (stopped) break;
          out.write(buffer, 0, count);
          progressBytes += count;
          if (System.currentTimeMillis() - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS) {
            lastProgressMillis = System.currentTimeMillis();
            send(reply(intent, "PROGRESS")
                .putExtra("com.alvaza.anakbandoffline.donate.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.alvaza.anakbandoffline.donate.extra.TOTAL_BYTES", totalBytes));
          }
        }
      } finally {
        // Closing in finally means a failed read or write still releases both streams before the
        // IOException reaches the catch.
        out.close();
        in.close();
      }
      if (stopped) {
        file.delete();
        broadcast(intent, "CANCELLED");
      } else {
        broadcast(intent, "DOWNLOADED");
      }
    } catch (IOException e) {
      // With OVERWRITE set, a failure also removes the file that was at TO_PATH before the
      // request.
      file.delete();
      broadcastError(intent, e.toString());
    }
  }
}
