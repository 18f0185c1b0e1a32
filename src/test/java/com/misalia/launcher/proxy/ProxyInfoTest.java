/*
 * Checks how ProxyInfo renders a Proxy as text and parses that text back: type then host:port, an
 * empty host part for no proxy, and IPv6 hosts in brackets.
 */
package com.misalia.launcher.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.jupiter.api.Test;

class ProxyInfoTest {

	@Test
	void hostAndPortForms() {
		assertEquals("", new ProxyInfo(Proxy.NO_PROXY).getHostAndPort());
		// An unresolved address still yields its host name and port.
		assertEquals("proxy.invalid:8080",
				new ProxyInfo(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.invalid", 8080))).getHostAndPort());
		assertEquals("127.0.0.1:3128",
				new ProxyInfo(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128))).getHostAndPort());
		ProxyInfo ipv6 = new ProxyInfo(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("::1", 1080)));
		// IPv6 literals come back in full, uncompressed form inside brackets, so the port colon
		// stays unambiguous.
		assertEquals("[0:0:0:0:0:0:0:1]:1080", ipv6.getHostAndPort());
		assertEquals("SOCKS [0:0:0:0:0:0:0:1]:1080", ipv6.toString());
	}

	@Test
	void readsItsOwnStringForm() {
		Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("::1", 1080));
		assertEquals(proxy, ProxyInfo.fromString(new ProxyInfo(proxy).toString()));
		assertEquals(Proxy.NO_PROXY, ProxyInfo.fromString("DIRECT"));
		assertEquals(Proxy.NO_PROXY, ProxyInfo.fromString(" "));
		// Text with more than type and address must be rejected.
		assertThrows(IllegalArgumentException.class, () -> ProxyInfo.fromString("HTTP a:1 b"));
	}
}
