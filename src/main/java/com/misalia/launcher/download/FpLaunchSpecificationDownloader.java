/*
 * Downloads a client launch specification as UTF-8 text through the given Downloader and parses it
 * into an FpLaunchSpecification.
 */
package com.misalia.launcher.download;

import com.misalia.launcher.config.FpLaunchSpecification;
import com.misalia.launcher.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public final class FpLaunchSpecificationDownloader
{
    private static final String API_ENCODING = "UTF-8";

    public static FpLaunchSpecification download(Downloader downloader, String baseUrl, String client)
            throws URISyntaxException, IOException
    {
        URL url = new URL(baseUrl + "/fusionplace/app/" + client + ".fpls");

        InputStream is = downloader.download(url, Map.of(
                "Content-Type", "text/plain",
                "Accept-Charset", API_ENCODING));
        InputStreamReader reader = new InputStreamReader(is, API_ENCODING);

        return new FpLaunchSpecification(Util.read(reader));
    }
}
