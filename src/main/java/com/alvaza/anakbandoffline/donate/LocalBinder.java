package com.alvaza.anakbandoffline.donate;

import android.os.Binder;

/** The Binder that a bound service returns to clients in this process; it hands the service on. */
public class LocalBinder<T> extends Binder {
  private final T service;

  public LocalBinder(T service) {
    this.service = service;
  }

  /**
   * Only within this process; a client in another process gets a proxy, not this object.
   */
  public T getService() {
    return service;
  }
}
