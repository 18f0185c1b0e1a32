/*
 * Runs the common start of a Java-based link handler and then hands over to a subclass. handle
 * sets JVM system properties from the launcher preferences, installs the default Authenticator,
 * creates one Downloader, reduces the url parameter to its origin and downloads the launch
 * specification named by the scope parameter, and only then calls doHandle. Subclasses can rely on
 * fpls and downloader being set when doHandle runs, because any failure in the earlier steps
 * throws before it.
 */
package com.misalia.launcher.handler;

import com.misalia.launcher.caption.Captions;
import com.misalia.launcher.config.FpLaunchSpecification;
import com.misalia.launcher.config.FpLauncherPrefs;
import com.misalia.launcher.download.Downloader;
import com.misalia.launcher.download.FpLaunchSpecificationDownloader;
import com.misalia.launcher.log.LogHelper;
import com.misalia.launcher.platform.Platform;
import com.misalia.launcher.proxy.ProxyAuthenticator;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public abstract class AbstractJavaHandler implements IHandler
{
    protected static final LogHelper logger = LogHelper.getInstance();
    /**
     * Static, so one instance is shared by every handler; setupCommunicationConfigurations makes
     * it the JVM-wide default Authenticator.
     */
    protected static final ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator();

    protected FpLaunchSpecification fpls;
    protected Downloader downloader;

    @Override
    public void handle(HandlerArg arg)
    {
        // System properties and the authenticator are set up before the Downloader is created and
        // used, so its connections run under them.
        initSystemProperties();
        setupCommunicationConfigurations();

        downloader = new Downloader();

        String baseUrl = getBaseUrl(arg.getUrlDecodedParameter("url"));
        String scope = arg.getParameter("scope");
        downloadFpLaunchSpecification(baseUrl, scope, downloader);

        doHandle(arg);
    }

    abstract void doHandle(HandlerArg arg);

    protected String getBaseUrl(String url)
    {
        try
        {
            URL u = new URL(url);

            String origin = u.getProtocol() + "://" + u.getHost();
            if (u.getPort() != -1 && u.getPort() != u.getDefaultPort())
            {
                origin += ":" + u.getPort();
            }

            return origin;
        }
        catch (MalformedURLException e)
        {
            throw new RuntimeException("Invalid URL: " + url, e);
        }
    }

    private void initSystemProperties()
    {
        final String STEP_NAME = "setting up java system properties";
        logger.started(STEP_NAME);

        FpLauncherPrefs prefs = FpLauncherPrefs.getInstance();

        // Log all JDK network operations
        if (prefs.getDebugNetworking())
        {
            System.setProperty("javax.net.debug", "all");
        }

        // Use Windows Certificate Store
        if (prefs.getUseWindowsKeyStore())
        {
            System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
            System.setProperty("javax.net.ssl.keyStoreType", "Windows-MY");
        }

        // TLS protocol config
        String tlsProtocols = prefs.getTLSProtocols();
        if (tlsProtocols != null && tlsProtocols.length() > 0)
        {
            System.setProperty("jdk.tls.client.protocols", tlsProtocols);
        }

        // Add custom system properties at last
        for (Map.Entry<String, String> systemProperty : prefs.getSystemProperties().entrySet())
        {
            System.setProperty(systemProperty.getKey(), systemProperty.getValue());
        }

        // A property that is not set is logged with the value null.
        printProperty("java.home");
        printProperty("java.net.useSystemProxies");
        printProperty("javax.net.debug");
        printProperty("javax.net.ssl.trustStoreType");
        printProperty("javax.net.ssl.keyStoreType");
        printProperty("jdk.tls.client.protocols");
        printProperty("jdk.security.allowNonCaAnchor");
        logger.detail(" - is OS 64 bit = " + Platform.isOs64Bit());
        logger.finished(STEP_NAME);
    }

    private void setupCommunicationConfigurations()
    {
        final String STEP_NAME = "setting up communication configurations";
        logger.started(STEP_NAME);

        if (FpLauncherPrefs.getInstance().getPreferIPv4StackForLauncher())
        {
            System.setProperty("java.net.preferIPv4Stack", "true");
            printProperty("java.net.preferIPv4Stack");
        }

        Authenticator.setDefault(proxyAuthenticator);

        logger.finished(STEP_NAME);
    }

    private void printProperty(String key)
    {
        logger.detail(key + "=" + System.getProperty(key));
    }

    private void downloadFpLaunchSpecification(String baseUrl, String scope, Downloader downloader)
    {
        final String STEP_NAME = "downloading fusion_place client specifications";
        logger.started(STEP_NAME);

        try
        {
            // fpls is assigned only on success. On any exception the cause is logged with a
            // caption naming baseUrl and scope, and a RuntimeException without message or cause
            // stops handle before doHandle.
            this.fpls = FpLaunchSpecificationDownloader.download(downloader, baseUrl, scope);
        }
        catch (Exception e)
        {
            logger.fail(e, Captions.getMessage("msg.failed.reading.fpls", baseUrl, scope));
            logger.failed(STEP_NAME);
            throw new RuntimeException();
        }

        logger.finished(STEP_NAME);
    }
}
