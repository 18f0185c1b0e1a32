/*
 * Stand-in for the Windows proxy selector library, which reads Windows' own proxy settings. Those
 * are not on the machines this builds on, so every call is handed on to the selector it was given.
 */
package jp.co.fusions.win_proxy_selector.win;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public class WinProxySelector extends ProxySelector {
	private final ProxySelector fallback;

	public WinProxySelector(ProxySelector fallback) {
		this.fallback = fallback;
	}

	@Override
	public List<Proxy> select(URI uri) {
		return fallback.select(uri);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		fallback.connectFailed(uri, sa, ioe);
	}
}
