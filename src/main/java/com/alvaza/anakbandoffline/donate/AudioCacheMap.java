package com.alvaza.anakbandoffline.donate;

import android.net.Uri;
import android.os.Environment;

import com.alvaza.anakbandoffline.donate.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cache's items by URL key, least recently used first. It keeps at most maxSize items: adding
 * one more drops the least recently used item and deletes its downloaded file, telling
 * deleteListener. The files live in one folder of the app's on external storage.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String key, String path, boolean result);
  }

  /**
   * Holds nothing: with maxSize 0, put drops every item it adds, even the new one.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  volatile StatusListener statusListener = null;
  volatile DeleteListener deleteListener;
  private final int maxSize;
  /** In access order, so iteration starts at the least recently used item. */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  public void setStatus(String key, CacheStatus status) {
    set(key, null, status, null, null);
  }

  public void setProgress(String key, int progress) {
    set(key, progress, null, null, null);
  }

  public void setProgressAndStatus(String key, int progress, CacheStatus status) {
    set(key, progress, status, null, null);
  }

  public void setDownloaded(String key, boolean downloaded) {
    set(key, null, null, downloaded, null);
  }

  public void setFileName(String key, String fileName) {
    set(key, null, null, null, fileName);
  }

  /** Sets the given values of the key's item, adding the item when the map lacks it. */
  private void set(String key, Integer progress, CacheStatus status, Boolean downloaded,
                   String fileName) {
    if (key == null) return;
    // Collected under the lock and handled after it, so file deletes and listener calls don't hold
    // the map's lock.
    List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
    boolean statusChanged;
    synchronized (this) {
      CacheItem item = items.get(key);
      if (item == null) {
        // The item goes in before its fields are set. In a full map this drops the least recently
        // used item, and with maxSize 0 the new item itself.
        item = CacheItem.empty();
        put(key, item, dropped);
      }
      // Compared before assigning, so setting the same status again tells statusListener nothing.
      statusChanged = (status != null) && (status != item.status);
      if (progress != null) item.progress = progress;
      if (status != null) item.status = status;
      if (downloaded != null) item.downloaded = downloaded;
      if (fileName != null) item.fileName = fileName;
    }
    deleteFiles(dropped);
    // Read once into a local, so a concurrent change can't null it between the check and the call.
    StatusListener listener = statusListener;
    if (statusChanged && (listener != null)) listener.onStatusChanged(key, status);
  }

  /** Puts an item last and drops the least recently used ones beyond maxSize into dropped. */
  private void put(String key, CacheItem item, List<Map.Entry<String, CacheItem>> dropped) {
    // In access order, a put of an existing key also moves it last.
    items.put(key, item);
    Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
    // Iteration starts at the least recently used item. The new item is last, so it goes only when
    // maxSize is 0 or less.
    while ((items.size() > maxSize) && iterator.hasNext()) {
      dropped.add(new AbstractMap.SimpleEntry<>(iterator.next()));
      iterator.remove();
    }
  }

  /** Deletes the downloaded files of dropped items, telling deleteListener of each. */
  private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped) {
    for (Map.Entry<String, CacheItem> entry : dropped) {
      CacheItem item = entry.getValue();
      // Only a downloaded item with a file name has a file to delete.
      if (item.downloaded && (item.fileName.length() > 0)) {
        File file = new File(getDirectory(), item.fileName);
        // A file that is already gone counts as deleted.
        boolean result = file.delete() || !file.exists();
        DeleteListener listener = deleteListener;
        if (listener != null) listener.onDeleted(entry.getKey(), file.getPath(), result);
      }
    }
  }

  /**
   * A file name for the URI's last path segment, keeping its extension, that no item uses and no
   * file in the folder has: "song.mp3", else "song_1.mp3", "song_2.mp3" and so on.
   */
  public synchronized String createFileName(String uri) {
    String name = Uri.parse(uri).getLastPathSegment();
    // Any character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
    // e.g. "my song.mp3" gives "my_song.mp3".
    name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    // dot > 0, so a leading dot stays in the base: ".mp3" has base ".mp3" and no extension.
    int dot = name.lastIndexOf('.');
    String base = (dot > 0) ? name.substring(0, dot) : name;
    String extension = (dot > 0) ? name.substring(dot) : "";
    // A URI with no last segment, or one left empty, gets the base "audio".
    if (base.length() == 0) base = "audio";
    Set<String> used = new HashSet<>();
    for (CacheItem item : items.values()) used.add(item.fileName);
    String fileName = base + extension;
    // Both the map's names and the folder are checked, so a file on disk that no item names is not
    // reused.
    for (int n = 1; used.contains(fileName) || new File(getDirectory(), fileName).exists(); ++n) {
      fileName = base + "_" + n + extension;
    }
    return fileName;
  }

  public synchronized CacheItem getItem(String key) {
    // A held item is returned itself, not a copy, so its fields can change under the caller.
    CacheItem item = items.get(key);
    // A key the map lacks gives a new detached item; changing that item does not change the map.
    return (item != null) ? item : CacheItem.empty();
  }

  public synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return (item != null) && item.downloaded;
  }

  /** The item's file in the cache folder, or the empty string when it has no file name. */
  public synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    if ((item == null) || (item.fileName.length() == 0)) return "";
    return new File(getDirectory(), item.fileName).getPath();
  }

  public synchronized String getFileName(String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item.fileName : "";
  }

  public String getDirectory() {
    // Built anew on each call from the external storage root and this class's package name.
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
  }

  /**
   * Adds the other map's items. Where both hold a key, the other's item replaces this one's only
   * when it is downloaded and this one is not.
   */
  public void mergeFrom(AudioCacheMap other) {
    if ((other == null) || (other == this)) return;
    // The other map's lock is taken and released before this one's, so two maps merging into each
    // other never hold both locks.
    List<Map.Entry<String, CacheItem>> theirs = new ArrayList<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        // Copied so the two maps never share an item object.
        theirs.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
      }
    }
    List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : theirs) {
        CacheItem mine = items.get(entry.getKey());
        // The other's order is kept, so its most recently used item ends up last here too.
        if ((mine == null) || (!mine.downloaded && entry.getValue().downloaded)) {
          put(entry.getKey(), entry.getValue(), dropped);
        }
      }
    }
    deleteFiles(dropped);
  }

  /**
   * Must list every field of CacheItem; a field added there and not here is lost in a merge.
   */
  private static CacheItem copy(CacheItem item) {
    CacheItem copy = CacheItem.empty();
    copy.fileName = item.fileName;
    copy.status = item.status;
    copy.progress = item.progress;
    copy.downloaded = item.downloaded;
    return copy;
  }

  /** Writes the items, least recently used first, to the file as a JSON array. */
  void saveTo(File file) throws IOException {
    JSONArray array = new JSONArray();
    try {
      // The JSON is built under the lock and written after it, so the file write doesn't block
      // other calls.
      synchronized (this) {
        // Iterating does not count as access, so saving leaves the order unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
          CacheItem item = entry.getValue();
          array.put(new JSONObject()
              .put("key", entry.getKey())
              .put("fileName", item.fileName)
              .put("status", item.status.name())
              .put("progress", item.progress)
              .put("downloaded", item.downloaded));
        }
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    // Replaces the file's whole content.
    FileOutputStream out = new FileOutputStream(file);
    try {
      out.write(array.toString().getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }

  /**
   * Adds the items that saveTo wrote to the file. FileNotFoundException when there is no such file;
   * an IOException when it can't be read or parsed.
   */
  void loadFrom(File file) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    FileInputStream in = new FileInputStream(file);
    try {
      byte[] buffer = new byte[8192];
      for (int count; (count = in.read(buffer)) >= 0; ) bytes.write(buffer, 0, count);
    } finally {
      in.close();
    }
    // Every entry is parsed before any is added, so a file that fails to parse adds nothing.
    List<Map.Entry<String, CacheItem>> loaded = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(bytes.toString("UTF-8"));
      for (int i = 0; i < array.length(); ++i) {
        JSONObject object = array.getJSONObject(i);
        CacheItem item = CacheItem.empty();
        item.fileName = object.getString("fileName");
        // valueOf throws IllegalArgumentException for an unknown status name; it is caught below
        // with the JSON errors.
        item.status = CacheStatus.valueOf(object.getString("status"));
        item.progress = object.getInt("progress");
        item.downloaded = object.getBoolean("downloaded");
        loaded.add(new AbstractMap.SimpleEntry<>(object.getString("key"), item));
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
    List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
    synchronized (this) {
      // Put in saved order, least recently used first, so the order of use survives. Beyond
      // maxSize the earliest are dropped and their files deleted, e.g. 12 saved items in a map of
      // 10 drop the first 2.
      for (Map.Entry<String, CacheItem> entry : loaded) put(entry.getKey(), entry.getValue(), dropped);
    }
    deleteFiles(dropped);
  }
}
