/*
 * Opens a GET response stream for a URL and picks the network route itself. It first reuses the
 * proxy that last returned HTTP 200. Otherwise it uses the configured address as a SOCKS or HTTP
 * proxy, or else a discovered list: a direct connection on Linux and Mac, or whatever a
 * WinProxySelector wrapped around the default selector returns on other platforms. Candidates are
 * tried in order, and the first one answering 200 is stored in validProxy so later downloads skip
 * discovery and logging.
 */
package com.misalia.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.fusions.win_proxy_selector.win.WinProxySelector;

final class Downloader {
    private final Logger logger;
    private final InetSocketAddress proxyAddress;
    private final boolean isProxySocks;
    private final Platform platform;
    /**
     * Set only on the first success and never cleared, so once it is set every later download goes
     * through this single proxy and fails with IllegalStateException if that proxy stops
     * answering.
     */
    private Proxy validProxy = null;

    Downloader(Logger logger, InetSocketAddress proxyAddress, boolean isProxySocks,
            Platform platform) {
        this.logger = logger;
        this.proxyAddress = proxyAddress;
        this.isProxySocks = isProxySocks;
        this.platform = platform;
    }

    Proxy getValidProxy() {
        return validProxy;
    }

    /**
     * requestProperties must not be null, because every entry is copied onto each attempted
     * connection.
     */
    InputStream download(URL url, Map<String, String> requestProperties) {
        if (validProxy != null) {
            return createConnection(
                    url,
                    Collections.singletonList(validProxy),
                    requestProperties);
        } else if (proxyAddress != null) {
            // isProxySocks matters only here, when an explicit proxy address was supplied.
            Proxy.Type proxyType = isProxySocks ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
            return createConnection(
                    url,
                    Collections.singletonList(new Proxy(proxyType, proxyAddress)),
                    requestProperties);
        } else {
            List<Proxy> proxies = determineProxies(url);
            // The candidate list is logged only on the discovery path, which helps explain which
            // route was chosen.
            listProxies(url, proxies);
            return createConnection(url, proxies, requestProperties);
        }
    }

    private List<Proxy> determineProxies(URL url) {
        switch (platform) {
            case LINUX :
            case MAC :
                return Arrays.asList(Proxy.NO_PROXY);
            default :
                // A URL that cannot be converted to a URI stops the download with an unchecked
                // exception instead of falling back to a direct connection.
                ProxySelector proxySelector = new WinProxySelector(ProxySelector.getDefault());
                try {
                    return proxySelector.select(url.toURI());
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
        }
    }

    private void listProxies(URL url, List<Proxy> proxies) {
        logger.log("Listing proxies for \"" + url + "/\".");
        for (Proxy proxy : proxies) {
            logger.log("    " + proxy.toString());
        }
        logger.log("Ended listing proxies for \"" + url + "/\".");
    }

    private InputStream createConnection(URL url, List<Proxy> proxies,
            Map<String, String> requestProperties) {
        for (Proxy proxy : proxies) {
            // Logs each attempt only until a proxy has been chosen, which keeps repeat downloads
            // quiet.
            if (validProxy == null) {
                logger.log("Trying proxy \"" + proxy + "\" for \"" + url + "/\".");
            }
            try {
                HttpURLConnection con = createConnection(url, proxy);
                for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                    con.setRequestProperty(entry.getKey(), entry.getValue());
                }
                int responseCode = con.getResponseCode();
                // Any status other than 200, including redirects and 407 proxy-authentication
                // replies, counts as a failed route: the connection is dropped and the next
                // candidate is tried.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    logger.log("Proxy \"" + proxy + "\" for \"" + url + "/\" failed with response code \""
                        + responseCode + "\".");
                    con.disconnect();
                    continue;
                }
                if (validProxy == null) {
                    logger.log("Proxy \"" + proxy + "\" was selected for \"" + url + "/\".");
                    validProxy = proxy;
                }
                return con.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                logger.log("Proxy \"" + proxy + "\" for \"" + url + "/\" failed with exception \""
                    + e.getMessage() + "\".");
            }
        }
        // Reached when the list is empty or when every candidate either threw IOException or
        // answered with a status other than 200.
        throw new IllegalStateException("URL " + url + " not responding.");
    }

    private HttpURLConnection createConnection(URL url, Proxy proxy) throws IOException {
        HttpURLConnection con = create2WayHttpURLConnection(url, proxy);
        con.setRequestMethod("GET");
        return con;
    }

    private static HttpURLConnection create2WayHttpURLConnection(URL url, Proxy proxy)
            throws IOException {
        HttpURLConnection con = (HttpURLConnection)url.openConnection(proxy);
        con.setDoOutput(true);
        // Caching is off, so each download contacts the server instead of reusing a stored
        // response.
        con.setUseCaches(false);
        return con;
    }
}
