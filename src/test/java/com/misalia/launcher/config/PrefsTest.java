/*
 * Checks the launcher preferences singleton against its properties file under user.home, rewriting
 * the file between reads as another process would and expecting getters to follow it and setters
 * to write to it.
 */
package com.misalia.launcher.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs on the test JVM's user.home, which the build points at target/.
 */
class PrefsTest {
	private static final Path FILE = new File(System.getProperty("user.home"),
			".fusionplace/fusionplace-runtime-environment.properties").toPath();

	@Test
	void readsChangesFromOtherProcessesAndSavesOwn() throws Exception {
		FpLauncherPrefs prefs = FpLauncherPrefs.getInstance();
		// Spaces around the value should be trimmed and the system_property. prefix stripped,
		// leaving key a.b.
		write("max-heap-size= 512m ", "system_property.a.b=c");
		assertEquals("512m", prefs.getMaxHeapSize());
		assertEquals(Map.of("a.b", "c"), prefs.getSystemProperties());

		write("max-heap-size=1g");
		assertEquals("1g", prefs.getMaxHeapSize());

		prefs.setProxyUser("user");
		prefs.setProxyPassword("secret".toCharArray());
		// The setter is expected to write the file at once, under proxy_pass.
		assertTrue(Files.readString(FILE).contains("proxy_pass=secret"));
		assertEquals("user", prefs.getProxyUser());
		prefs.setProxyPassword(null);
		// A null password reads back as an empty array.
		assertArrayEquals(new char[0], prefs.getProxyPassword());
	}

	@Test
	void proxyAddressNeedsHostAndPort() throws Exception {
		FpLauncherPrefs prefs = FpLauncherPrefs.getInstance();
		write("proxy_addr=127.0.0.1:3128", "socks=TRUE");
		assertEquals(3128, prefs.getProxyAddress().getPort());
		assertTrue(prefs.isProxySocks());
		write("proxy_addr=127.0.0.1");
		// Without a port the address cannot be built and the getter throws.
		assertThrows(RuntimeException.class, prefs::getProxyAddress);
	}

	/**
	 * Writes the file as another process would, with a modification time of its own.
	 */
	private static void write(String... lines) throws Exception {
		long before = Files.exists(FILE) ? Files.getLastModifiedTime(FILE).toMillis() : 0;
		Files.createDirectories(FILE.getParent());
		Files.write(FILE, List.of(lines));
		// Two seconds past both the old time and now make each write look newer, even where file
		// times are coarse.
		Files.setLastModifiedTime(FILE, FileTime.fromMillis(Math.max(before, System.currentTimeMillis()) + 2000));
	}
}
