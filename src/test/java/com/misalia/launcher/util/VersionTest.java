/*
 * Checks that Version.isGreaterThan compares dotted parts as numbers, so 1.10 beats 1.9, while
 * equal versions are not greater.
 */
package com.misalia.launcher.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void comparesPartsAsNumbersAndLongerRequiredWins() {
		assertTrue(Version.isGreaterThan("1.2.15", "1.2.14"));
		assertTrue(Version.isGreaterThan("1.10", "1.9"));
		assertFalse(Version.isGreaterThan("1.2.14", "1.2.14"));
		assertFalse(Version.isGreaterThan("1.2", "1.2.14"));
		assertFalse(Version.isGreaterThan("0.9.99", "1.2.14"));
		// An extra trailing part, even zero, makes the longer version greater.
		assertTrue(Version.isGreaterThan("1.2.14.0", "1.2.14"));
	}
}
