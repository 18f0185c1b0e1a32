/*
 * Reads and writes one properties file in the user's home cache directory. All of its state is
 * static and guarded by a single lock, so every Prefs instance sees the same values. getInstance
 * loads the file once. Each read first reloads the file if its modification time has changed. Each
 * change that differs from the current value rewrites the whole file.
 */
package com.misalia.launcher;

import com.misalia.launcher.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Prefs {
  
  private static final String CACHE_DIR_NAME = ".fusionplace";
  
  private static final Object lock = new Object();
  
  /**
   * Shared by all instances and null until getInstance first runs, so the instance methods must
   * only be reached through getInstance.
   */
  private static Properties values;
  private static File propertyFile;
  private static long lastModified;
  
  /**
   * @param def is returned when there is no the key in the property file.
   */
  public String get(String key, String def) {
    synchronized (lock) {
      refreshValues();
      String value = (String) values.get(key);
      if (value == null) {
        return def;
      } else {
        return value;
      }
    }
  }

  public void put(String key, String value) {
    synchronized (lock) {
      // get refreshes from disk first, so the comparison is against the current file contents, and
      // an unchanged value causes no write; the lock is reentrant, so the nested synchronized get
      // does not deadlock.
      if (Util.eq(get(key, null), value)) return;
      if (value == null) {
        values.remove(key);
      } else {
        values.put(key, value);
      }
      save();
    }
  }

  public Map<String, String> get(String keyPrefix) {
    synchronized (lock) {
      refreshValues();
      Map<String, String> m = new HashMap<String, String>();
      for (Map.Entry<Object, Object> entry: values.entrySet()) {
        String key = (String) entry.getKey();
        String value = (String) entry.getValue();
        if (key.startsWith(keyPrefix)) {
          // Strips the prefix: with prefix "a." the key "a.b" yields the entry "b".
          m.put(key.substring(keyPrefix.length()), value);
        }
      }
      return m;
    }
  }

  private void save() {
    synchronized (lock) {
      try (OutputStream out = new FileOutputStream(propertyFile)) {
        values.store(out, "fusion_place launcher preferences.");
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public synchronized static Prefs getInstance() {
    synchronized (lock) {
      if (values == null) {
        prepareValues();
      }
      // Each call returns a new instance, but instances hold no state of their own, so all of them
      // share the static values.
      return new Prefs();
    }
  }
  
  private static void prepareValues() {
    try {
      File dir = getCacheDir();
      propertyFile = new File(dir, "fusionplace-runtime-environment.properties");
      values = new Properties();
      ensurePropertyFileExists();
      try (InputStream in = new FileInputStream(propertyFile)) {
        values.load(in);
      }
      // Records the file's timestamp so refreshValues can skip reloading until the file changes.
      lastModified = propertyFile.lastModified();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  private static void ensurePropertyFileExists() throws IOException {
    if (propertyFile.exists()) return;
    try (OutputStream out = new FileOutputStream(propertyFile)) {
      values.store(out, "fusion_place launcher preferences.");
    }
  }

  private static void refreshValues() {
    try {
      long currentLastModified = propertyFile.lastModified();
      // File.lastModified returns 0 for a missing file, so a deleted file is never treated as
      // unchanged: it is recreated empty, and values are cleared and reloaded from it.
      if (currentLastModified != 0 && lastModified == currentLastModified) return;
      ensurePropertyFileExists();
      lastModified = propertyFile.lastModified();
      
      values.clear();
      try (InputStream in = new FileInputStream(propertyFile)) {
        values.load(in);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static File getCacheDir() {
    File dir = new File(System.getProperty("user.home"), CACHE_DIR_NAME);
    if (!dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }
}
