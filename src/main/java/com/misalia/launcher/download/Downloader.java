/*
 * Fetches a URL with HTTP GET and returns the response body stream. It picks how to reach the
 * server in this order: a proxy that already worked, else the proxy address from the launcher
 * preferences, else a platform-dependent proxy list. Candidates are tried in order, and the first
 * one that gets HTTP 200 is remembered in validProxy, so later downloads through the same instance
 * skip the search. Callers can read the remembered proxy back through getValidProxy or
 * getValidProxyInfo.
 */
package com.misalia.launcher.download;

import com.misalia.launcher.config.FpLauncherPrefs;
import com.misalia.launcher.log.LogHelper;
import com.misalia.launcher.platform.Platform;
import com.misalia.launcher.proxy.ProxyInfo;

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

public final class Downloader
{
    /**
     * Read once in the constructor; null means no proxy is configured, so download falls back to
     * the platform proxy list.
     */
    private final InetSocketAddress proxyAddress;
    private final boolean isProxySocks;
    /**
     * Set by createConnection on the first HTTP 200 and never cleared, so once set every download
     * goes through this single proxy only.
     */
    private Proxy validProxy = null;

    public Downloader()
    {
        FpLauncherPrefs prefs = FpLauncherPrefs.getInstance();
        this.proxyAddress = prefs.getProxyAddress();
        this.isProxySocks = prefs.isProxySocks();
    }

    public Proxy getValidProxy()
    {
        return this.validProxy;
    }

    public ProxyInfo getValidProxyInfo()
    {
        if (this.validProxy == null)
        {
            return null;
        }

        return new ProxyInfo(this.validProxy);
    }

    public InputStream download(URL url, Map<String, String> requestProperties) throws URISyntaxException
    {
        // A remembered proxy is tried alone; if it fails now, no other proxy is tried and the call
        // ends in IllegalStateException.
        if (this.validProxy != null)
        {
            return createConnection(url, Collections.singletonList(this.validProxy), requestProperties);
        }

        if (this.proxyAddress != null)
        {
            // The preference flag picks the type for the configured address: SOCKS when true, HTTP
            // otherwise.
            Proxy.Type proxyType = this.isProxySocks
                    ? Proxy.Type.SOCKS
                    : Proxy.Type.HTTP;
            return createConnection(
                    url,
                    Collections.singletonList(
                            new Proxy(
                                    proxyType,
                                    this.proxyAddress)),
                    requestProperties);
        }
        else
        {
            List<Proxy> proxies = determineProxies(url);

            listProxies(url, proxies);

            return createConnection(url, proxies, requestProperties);
        }
    }

    private void listProxies(URL url, List<Proxy> proxies)
    {
        LogHelper logger = LogHelper.getInstance();

        logger.detail("Listing proxies for \"" + url + "\".");

        for (Proxy proxy : proxies)
        {
            logger.detail(proxy.toString());
        }
    }

    private List<Proxy> determineProxies(URL url) throws URISyntaxException
    {
        // Linux and Mac always connect directly; any other platform asks WinProxySelector, wrapped
        // around the JVM default selector, which proxies apply to this URI.
        switch (Platform.get())
        {
            case Linux:
            case Mac:
                return Arrays.asList(Proxy.NO_PROXY);
            default:
                return new WinProxySelector(ProxySelector.getDefault()).select(url.toURI());
        }
    }

    private InputStream createConnection(URL url, List<Proxy> proxies, Map<String, String> requestProperties)
    {
        LogHelper logger = LogHelper.getInstance();

        // Proxies are tried in list order; a non-200 response or an IOException logs the failure
        // and moves on to the next one, and an empty or fully failing list ends in
        // IllegalStateException.
        for (Proxy proxy : proxies)
        {
            if (this.validProxy == null)
            {
                logger.detail("Trying proxy \"" + proxy + "\".");
            }

            try
            {
                HttpURLConnection con = createConnection(url, proxy);

                // Headers must be set here, before getResponseCode sends the request, because
                // setRequestProperty refuses once the connection is connected.
                for (Map.Entry<String, String> entry : requestProperties.entrySet())
                {
                    con.setRequestProperty(entry.getKey(), entry.getValue());
                }

                int responseCode = con.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    logger.error("Failed with response code \"" + responseCode + "\".");
                    con.disconnect();
                    continue;
                }

                // Only the first success is cached; the stream of the successful connection is
                // returned open, and the caller is left to close it.
                if (this.validProxy == null)
                {
                    this.validProxy = proxy;
                    logger.detail("Successed.");
                }

                return con.getInputStream();
            }
            catch (IOException e)
            {
                logger.error("Failed with exception \"" + e.getMessage() + "\".");
                logger.printStackTrace(e);
            }
        }

        throw new IllegalStateException("URL " + url + " not responding.");
    }

    private HttpURLConnection createConnection(URL url, Proxy proxy) throws IOException
    {
        HttpURLConnection con = create2WayHttpURLConnection(url, proxy);
        con.setRequestMethod("GET");
        return con;
    }

    private static HttpURLConnection create2WayHttpURLConnection(URL url, Proxy proxy) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection) url.openConnection(proxy);
        con.setDoOutput(true);
        con.setUseCaches(false);
        return con;
    }
}
