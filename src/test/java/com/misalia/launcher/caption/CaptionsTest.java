/*
 * Checks placeholder substitution in Captions: [%1] and [%2] take the arguments in order, and a
 * placeholder without an argument stays as written.
 */
package com.misalia.launcher.caption;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CaptionsTest {

	@Test
	void placeholdersTakeArgumentsInOrderAndMissingOnesStay() {
		assertEquals("'client' entry not found in:\na.fplp",
				Captions.getMessage(Captions.MSG_INVALID_FPLP, "client", "a.fplp"));
		assertEquals("'[%1]' entry not found in:\n[%2]", Captions.getMessage(Captions.MSG_INVALID_FPLP));
		assertEquals("'url' entry not found in:\n[%2]", Captions.getMessage(Captions.MSG_INVALID_FPLP, "url"));
		// getCaption substitutes too; "realm", the second argument, appears before the first, so
		// the text's placeholders need not be in order.
		assertEquals("Proxy server \"realm\" at /127.0.0.1 \nis requesting authentication.\n"
				+ "Please provide your user name and password for this server.",
				Captions.getCaption(Captions.MSG_AUTHENTICATION_REQUESTED, "/127.0.0.1", "realm"));
	}
}
