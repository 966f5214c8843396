package com.alvaza.anakbandoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: each handles
 * its intents one at a time on a worker thread and answers each with a local broadcast
 * "&lt;class name&gt;.broadcast.&lt;RESULT&gt;" that carries the request's extras. A request that the
 * service is stopped before handling is answered with CANCELLED, and work that checks stopped
 * ends early.
 */
abstract class BroadcastingIntentService extends IntentService {
  static final String EXTRA_ERROR_MESSAGE = "com.alvaza.anakbandoffline.donate.extra.ERROR_MESSAGE";
  static final String EXTRA_FILENAME = "com.alvaza.anakbandoffline.donate.extra.FILENAME";

  /** True for a service that is started with startForegroundService. */
  private final boolean foreground;
  /**
   * Intents started but not yet handled. It is synchronized because onStartCommand runs on the
   * main thread and onHandleIntent on the worker.
   */
  private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());
  protected volatile boolean stopped = false;

  BroadcastingIntentService(String name, boolean foreground) {
    super(name);
    this.foreground = foreground;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Android requires a service started with startForegroundService to call startForeground.
    // The channel is the one that AudioCacheService makes.
    if (foreground) {
      // The id comes from the class name, so each service keeps its own notification.
      startForeground(getClass().getName().hashCode(),
          new NotificationCompat.Builder(this, "audio_cache")
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .build());
    }
    // Added before super queues it, so the worker never takes an intent that is missing from
    // waiting.
    if (intent != null) waiting.add(intent);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected final void onHandleIntent(Intent intent) {
    // An intent that onDestroy has already answered is no longer waiting and is skipped, so no
    // request gets two replies.
    if ((intent == null) || !waiting.remove(intent)) return;
    if (stopped) broadcast(intent, "CANCELLED");
    else handle(intent);
  }

  @Override
  public void onDestroy() {
    // Set first, so a running handle that checks stopped ends early.
    stopped = true;
    // Iterating a synchronized list needs its lock held.
    synchronized (waiting) {
      for (Intent intent : waiting) broadcast(intent, "CANCELLED");
      waiting.clear();
    }
    super.onDestroy();
  }

  /** Does the work of one request on the worker thread and broadcasts its result. */
  protected abstract void handle(Intent intent);

  /** A reply to the request: its extras, under the given result's action. */
  final Intent reply(Intent request, String result) {
    Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The reply carries every extra of the request, so a receiver can match it by FILENAME or
    // FROM_URI.
    if (request.getExtras() != null) intent.putExtras(request.getExtras());
    return intent;
  }

  final void send(Intent intent) {
    // A local broadcast: only receivers in this process get it.
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  final void broadcast(Intent request, String result) {
    send(reply(request, result));
  }

  /** ERROR, with the message under ERROR_MESSAGE. */
  final void broadcastError(Intent request, String message) {
    send(reply(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
  }
}
