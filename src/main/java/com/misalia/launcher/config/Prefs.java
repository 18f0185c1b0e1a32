/*
 * Keeps launcher preferences in a properties file inside a directory under the user's home, which
 * is created on first use. Every Prefs object shares one static Properties table and one lock.
 * getInstance loads the file once. Each read first reloads the table if the file's modification
 * time has changed, so edits made outside the launcher show up. Each write changes the table and
 * right away stores the whole table back to the file.
 */
package com.misalia.launcher.config;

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

	/**
	 * One static lock for all instances, so reloads, reads and saves from different Prefs objects
	 * never overlap.
	 */
	private static final Object lock = new Object();

	private static Properties values;

	private static File propertyFile;

	/**
	 * The file's modification time at the last load; refreshValues reloads when the current time
	 * differs from it.
	 */
	private static long lastModified;

	public String get(String key, String def) {
		synchronized (lock) {
			refreshValues();
			final String value = (String) values.get(key);
			if (value == null) {
				return def;
			} else {
				return value;
			}
		}
	}

	public void put(String key, String value) {
		synchronized (lock) {
			// Do not call save() if nothing has been changed.
			if (Util.eq(get(key, null), value)) {
				return;
			}
			// A null value deletes the key instead of storing it.
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
			save();
		}
	}

	public Map<String, String> get(String keyPrefix) {
		// Like get(key, def), this reloads first.
		synchronized (lock) {
			refreshValues();
			final Map<String, String> m = new HashMap<>();
			for (final Map.Entry<Object, Object> entry : values.entrySet()) {
				final String key = (String) entry.getKey();
				final String value = (String) entry.getValue();
				if (key.startsWith(keyPrefix)) {
					// With prefix "a.", the keys "a.x" and "ab" yield only "x".
					m.put(key.substring(keyPrefix.length()), value);
				}
			}
			return m;
		}
	}

	private void save() {
		synchronized (lock) {
			// Just before this, put reloaded the table through get, so the rewrite starts from the
			// file's current contents plus the one change.
			try (final OutputStream out = new FileOutputStream(propertyFile)) {
				values.store(out, "fusion_place launcher preferences.");
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Each call returns a new object, but all of them share the static table and file.
	 */
	public synchronized static Prefs getInstance() {
		synchronized (lock) {
			if (values == null) {
				prepareValues();
			}
			return new Prefs();
		}
	}

	private static void prepareValues() {
		try {
			final File dir = getCacheDir();
			propertyFile = new File(dir, "fusionplace-runtime-environment.properties");
			values = new Properties();
			ensurePropertyFileExists();
			try (final InputStream in = new FileInputStream(propertyFile)) {
				values.load(in);
			}
			lastModified = propertyFile.lastModified();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void ensurePropertyFileExists() throws IOException {
		if (propertyFile.exists()) {
			return;
		}
		try (final OutputStream out = new FileOutputStream(propertyFile)) {
			values.store(out, "fusion_place launcher preferences.");
		}
	}

	private static void refreshValues() {
		try {
			// A zero timestamp (e.g. a missing file) always forces a reload.
			final long currentLastModified = propertyFile.lastModified();
			if (currentLastModified == 0 || lastModified != currentLastModified) {
				// A deleted file is first recreated from the in-memory table, so the reload below
				// reads those values back instead of losing them.
				ensurePropertyFileExists();
				lastModified = propertyFile.lastModified();
				// Clearing first means keys removed from the file also disappear from the table.
				values.clear();
				try (final InputStream in = new FileInputStream(propertyFile)) {
					values.load(in);
				}
			}
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static File getCacheDir() {
		final File dir = new File(System.getProperty("user.home"), CACHE_DIR_NAME);
		if (!dir.exists()) {
			// Only the final directory level is created.
			dir.mkdir();
		}
		return dir;
	}

}
