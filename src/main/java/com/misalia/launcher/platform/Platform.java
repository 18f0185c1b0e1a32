/*
 * Records the detected operating system in a static field so callers can later ask for its quote
 * character and path separator. init must run first: get, pathSeparator, quote and withQuote throw
 * IllegalStateException before it. The cache-directory and bitness helpers read system properties
 * directly and need no init.
 */
package com.misalia.launcher.platform;

import com.misalia.launcher.caption.Captions;

import java.io.File;

public enum Platform {
	Windows("\"", ";"), Linux("'", ":"), Mac("'", ":");
	private static final String CACHE_DIR_NAME = ".fusionplace";
	private static Platform platform;
	private final String quoteChar;
	private final String pathSeparator;

	Platform(String quoteChar, String pathSeparator) {
		this.quoteChar = quoteChar;
		this.pathSeparator = pathSeparator;
	}

	/**
	 * A null argument falls back to os.name. Matching is by lowercase prefix, so "Windows 11"
	 * gives Windows and "Mac OS X" gives Mac.
	 */
	public static Platform init(String osName) {
		String os = null;
		if (osName != null) {
			os = osName.toLowerCase();
		} else {
			os = System.getProperty("os.name").toLowerCase();
		}
		if (os.startsWith("windows")) {
			platform = Windows;
		}
		if (os.startsWith("linux")) {
			platform = Linux;
		}
		if (os.startsWith("mac")) {
			platform = Mac;
		}
		if (platform == null) {
			throw new RuntimeException(Captions.getMessage("msg.invalid.platform", osName));
		}
		return platform;
	}

	public static Platform get() {
		if (platform == null) {
			throw new IllegalStateException("Platform is not initialized");
		}
		return platform;
	}

	public static String pathSeparator() {
		return get().pathSeparator;
	}

	public static String quote() {
		return get().quoteChar;
	}

	public static String withQuote(String str) {
		String quote = quote();
		return quote + str + quote;
	}

	public static File getCacheDir() {
		File dir = new File(System.getProperty("user.home"), CACHE_DIR_NAME);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	public static File getJarCacheDir() {
		File dir = new File(getCacheDir(), "jar");
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * 64-bit Windows defines ProgramFiles(x86), so its presence is the test there; elsewhere
	 * os.arch must contain 64, as amd64 does.
	 */
	public static boolean isOs64Bit() {
		if (System.getProperty("os.name").contains("Windows")) {
			return (System.getenv("ProgramFiles(x86)") != null);
		} else {
			return (System.getProperty("os.arch").contains("64"));
		}
	}

	public static boolean isJava32bit() {
		return "x86".equals(System.getProperty("os.arch"));
	}
}
