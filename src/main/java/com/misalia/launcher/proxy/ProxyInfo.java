/*
 * Breaks a java.net.Proxy into type, host text, numeric address and port, and converts between it
 * and a one-line text form. toString writes "TYPE host:port", or just "DIRECT", and fromString
 * reads that back into a Proxy. toProxy rebuilds one from the stored host and port.
 */
package com.misalia.launcher.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class ProxyInfo {
	private final Proxy.Type type;
	private final String host;
	private final String address;
	private final int port;

	public ProxyInfo(Proxy proxy) {
		this.type = proxy.type();
		InetSocketAddress address = (InetSocketAddress) proxy.address();
		if (address == null) {
			this.host = null;
			this.address = null;
			this.port = -1;
		} else {
			this.host = address.getHostString();
			this.address = address.isUnresolved() ? null : address.getAddress().getHostAddress();
			this.port = address.getPort();
		}
	}

	private boolean isIPv6() {
		return address != null && address.contains(":");
	}

	public Proxy.Type getType() {
		return type;
	}

	public String getHostAndPort() {
		if (this.type == Proxy.Type.DIRECT) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		if (host.equals(address)) {
			if (isIPv6()) {
				b.append('[').append(address).append(']');
			} else {
				b.append(address);
			}
		} else {
			b.append(host);
		}
		b.append(':').append(port < 0 ? "" : Integer.toString(port));
		return b.toString();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(type);
		if (this.type != Proxy.Type.DIRECT) {
			b.append(" ").append(getHostAndPort());
		}
		return b.toString();
	}

	public static Proxy fromString(String string) {
		if (string == null) {
			return Proxy.NO_PROXY;
		}
		if (string.trim().length() == 0) {
			return Proxy.NO_PROXY;
		}
		String[] parts = string.split("\\s");
		if (parts.length > 2) {
			throw new IllegalArgumentException(
				"A string must consist of less than 2 parts to be interpreted as a proxy info.");
		}
		if (parts.length == 1) {
			return Proxy.NO_PROXY;
		}
		return new Proxy(Proxy.Type.valueOf(parts[0]), parseHostAndPort(parts[1]));
	}

	public static InetSocketAddress parseHostAndPort(String hostAndPort) {
		// The last colon marks the port, so earlier colons stay in the host; a string with no
		// colon makes substring throw.
		int separationIndex = hostAndPort.lastIndexOf(':');
		String host = hostAndPort.substring(0, separationIndex);
		String port = hostAndPort.substring(separationIndex + 1);
		return new InetSocketAddress(host, Integer.parseInt(port));
	}

	public Proxy toProxy() {
		if (this.type == Proxy.Type.DIRECT) {
			return Proxy.NO_PROXY;
		}
		return new Proxy(this.type, new InetSocketAddress(host, port));
	}
}
