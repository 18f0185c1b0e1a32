package com.misalia.launcher.handler;

import com.misalia.fpsigner.signing.Verifier;
import com.misalia.launcher.caption.Captions;
import com.misalia.launcher.command.ClientExecutor;
import com.misalia.launcher.config.FpLauncherPrefs;
import com.misalia.launcher.download.Downloader;
import com.misalia.launcher.download.FpLaunchSpecificationDownloader;
import com.misalia.launcher.platform.Platform;
import com.misalia.launcher.proxy.ProxyInfo;
import com.misalia.launcher.util.Util;
import com.misalia.launcher.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FpLaunchHandler extends AbstractJavaHandler {

    /**
     * The constant is long, so 100 * MILLISECONDS_IN_A_DAY (8,640,000,000) does not overflow int
     * arithmetic.
     */
    private static final long MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000;
    private static final String VENDOR_PUBLIC_KEY_STRING = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqZ6hOol+Z4arWI86eN1jm7LhLj2W5Zt9IwabyrAXmTeS1F3/ECRQ9RTJ9UPkNFuExlkWm7VyUn2XqcU/oQZEa49FxKUqJda7NFgQ+4TbuYvErh1ETiFr/nZl5qJuWn5j45af33llSgS3e50vu02L36gx0ob67ner1in5mx0Ds/qH9MJ87n1T1jto6LLAAhTcG+K+KuKjwkN3A7kZ/vc0WSPy9oOxeRIKU77i+A19L0cc4YrIFBg5AHc3j1vZaNH/140ffpBRHvK9hMY1M/7Mo1BAE4V5/nKgT/8FDmCT1/J1GWqoW5b+S2AlF7s8vXT5dEhAc7+57hqLz7w5O+uteQIDAQAB";

    public boolean accept(HandlerArg arg) {
        return (arg.getScheme().equals("fusionplace") && arg.getHost().equals("boot"))
        || arg.getScheme().equals("fplp");
    }

    public void validate(HandlerArg arg) {
        if(!accept(arg)) {
            throw new UnsupportedOperationException("Unsupported HandlerArg: " + arg.getScheme());
        }

        // "url" is always required, plus "scope" for fusionplace links or "client" for fplp links.
        ArrayList<String> requirements = new ArrayList<>();
        requirements.add("url");
        if ("fusionplace".equals(arg.getScheme())) {
            requirements.add("scope");
        } else if ("fplp".equals(arg.getScheme())){
            requirements.add("client");
        }

        for(var key: requirements) {
            String value = arg.getParameter(key);
            if(value == null) {
                throw new RuntimeException(Captions.getMessage("msg.invalid.url.parameter", key, arg.getOrigin()));
            }
        }

        // "ms" and "mx" is initialHeapSize and maxHeapSize optional parameter.   size format is ex."256M", "1G".
        String initialHeapSize = arg.getParameter("ms");
        // Lowercasing lets "1G" pass; the value must be digits followed by exactly one k, m or g,
        // so "512" or "1GB" is rejected.
        if(initialHeapSize != null && !initialHeapSize.toLowerCase().matches("\\d+[kmg]")) {
            throw new RuntimeException(Captions.getMessage("msg.invalid.url.parameter", "ms", arg.getOrigin()));
        }
        String maxHeapSize = arg.getParameter("mx");
        if(maxHeapSize != null && !maxHeapSize.toLowerCase().matches("\\d+[kmg]")) {
            throw new RuntimeException(Captions.getMessage("msg.invalid.url.parameter", "mx", arg.getOrigin()));
        }

        // "lng" is client language optional parameter. format is ISO 639-1 code.
        String language = arg.getParameter("lng");
        // Only two lowercase letters pass; "EN" or "en-US" is rejected.
        if(language != null && !language.matches("[a-z]{2}")) {
            throw new RuntimeException(Captions.getMessage("msg.invalid.url.parameter", "lng", arg.getOrigin()));
        }
    }

    void doHandle(HandlerArg arg) {
        final String STEP_NAME = "launching fusion_place client";
        String baseUrl = null;
        String client = null;
        // For "fusionplace" the url is URL-decoded and reduced by getBaseUrl; for "fplp" it is
        // used as given, and "scope" and "client" give the same value.
        if (arg.getScheme().equals("fusionplace")) {
            baseUrl = getBaseUrl(arg.getUrlDecodedParameter("url"));
            client = arg.getParameter("scope");

        } else {
            baseUrl = arg.getParameter("url");
            client = arg.getParameter("client");
        }

        logger.started(STEP_NAME, Map.of("client", client));

        try {
            checkLauncherVersion();
            manageJar(baseUrl);
            launchClient(baseUrl, client, arg);
        } catch (Exception e) {
            logger.failed(STEP_NAME);
            // The inner steps throw RuntimeException with no message after logging the details, so
            // the fallback text is what the user normally sees.
            throw new RuntimeException("Failed to launch fusion_place client: " + (e.getMessage() == null ? "An unknown error occurred. The client may be waiting for a response." : e.getMessage()));
        }

        logger.finished(STEP_NAME);


    }

    private void checkLauncherVersion() {
        if(FpLauncherPrefs.getInstance().getLauncherVersionCheckDisabled()) {
            return;
        }

        String requiredVersion = fpls.getRequiredLauncherVersion();
        // "1.2.14" is compared as this launcher's own version; the launch is refused only when the
        // server requires a newer one.
        if (Version.isGreaterThan(requiredVersion, "1.2.14")) {
            logger.fail(Captions.getMessage("msg.version.inconsistency", requiredVersion, "1.2.14"));
            throw new RuntimeException();
        }
    }

    private void manageJar(String url) {
        final String STEP_NAME = "downloading/purging JAR files";

        logger.started(STEP_NAME);
        try {
            purgeOldJarFiles();
            downloadJars(url);
        } catch (Exception e) {
            logger.fail(e, Captions.getMessage("msg.exception.encountered"));
            logger.failed(STEP_NAME);
            throw new RuntimeException();
        }
        logger.finished(STEP_NAME);
    }

    private void launchClient(String url, String client, HandlerArg arg) {
        final String STEP_NAME = "executing command to invoke fusion_place client";
        logger.started(STEP_NAME);

        try {
            ProxyInfo proxyInfo = getProxyInfoForRequestServer(url, client);
            ClientExecutor executor = new ClientExecutor(fpls, arg.getParameters(), proxyAuthenticator, proxyInfo);
            executor.execute();
        } catch (Exception e) {
            logger.fail(Captions.getMessage("msg.failed.invoking.client"));
            logger.failed(STEP_NAME);
            throw new RuntimeException();
        }

        logger.finished(STEP_NAME);
    }

    private ProxyInfo getProxyInfoForRequestServer(String url, String scope) {

        // When the request server is the same one the specification came from, the proxy already
        // found by the shared downloader is reused; otherwise a throwaway Downloader fetches the
        // specification from url to find a working proxy.
        if(getRequestServerBaseUrl().equals(getFusionPlaceBaseUrl(url))) {
            return downloader.getValidProxyInfo();
        }

        try {
            Downloader tmpDownloader = new Downloader();
            FpLaunchSpecificationDownloader.download(tmpDownloader, url, scope);
            return tmpDownloader.getValidProxyInfo();
        } catch (IOException | URISyntaxException e) {
            logger.fail(e, "Could not reach the request server via proxy : " + getRequestServerBaseUrl());
            throw new RuntimeException();
        }
    }

    private String getFusionPlaceBaseUrl(String url) {
        return url + "/fusionplace/app";
    }

    private String getRequestServerBaseUrl() {
        return fpls.getRequestServerUrl() + "/app";
    }

    private void purgeOldJarFiles() {
        // Anything in the JAR cache untouched for 100 days is deleted, whatever its name; a failed
        // delete is ignored and tried again on the next launch.
        long hundredDaysAgo = System.currentTimeMillis() - (100 * MILLISECONDS_IN_A_DAY);
        File jarCacheDir = Platform.getJarCacheDir();
        String[] jarNames = jarCacheDir.list();
        if(jarNames == null) return;
        for(var jarName: jarNames) {
            File jarFile = new File(jarCacheDir, jarName);
            if(jarFile.lastModified() < hundredDaysAgo) {
                jarFile.delete();
            }
        }
    }

    private void downloadJars(String url) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException, URISyntaxException {
        PublicKey publicKey = createPublicKey(getPublicKeyString());
        Map<String, String> requestProperties = Map.of(
            "Content-Type", "application/java-archive",
            "Accept-Encoding", "pack200-gzip,gzip"
        );

        File jarCacheDir = Platform.getJarCacheDir();

        long now = System.currentTimeMillis();
        long tenDaysAgo = now - (10 * MILLISECONDS_IN_A_DAY);

        String downloadServerUrl = fpls.getDownloadServerUrl();

        if (downloadServerUrl == null) {
            // With no download server in the specification, JARs and signatures come from the
            // fusionplace path on the base url.
            downloadServerUrl = url + "/fusionplace";
        }
        // This may come back empty; verifyJar then fetches each ".sig" file one by one.
        Map<String, byte[]> signatures = getSignatureFiles(downloadServerUrl, requestProperties);

        for(var jarName: fpls.getJarNames()) {
            File jarFile = resolveInCacheDir(jarCacheDir, jarName);
            if(jarFile.exists()) {
                // A cached JAR is checked against its signature again on every launch and deleted
                // and fetched again if the check fails.
                if (verifyJar(downloadServerUrl, jarFile, publicKey, signatures)) {
                    // Bumping the modification time keeps JARs that are still listed from being
                    // purged at 100 days; doing it only when the time is more than ten days old
                    // avoids touching the file on every launch.
                    if(jarFile.lastModified() < tenDaysAgo) {
                        jarFile.setLastModified(now);
                    }
                    continue;
                }
                jarFile.delete();
            }

            // The stream is copied into the cache file at the resolved path, so the file name must
            // come from resolveInCacheDir.
            URL jarUrl = new URL(downloadServerUrl + "/app/" + jarName);
            try (InputStream is = downloader.download(jarUrl, requestProperties);
                    FileOutputStream os = new FileOutputStream(jarFile)) {
                Util.pipeLineWithoutClosing(is, os);
            }

            // A JAR that is freshly downloaded but fails verification stops the whole launch.
            if(!verifyJar(downloadServerUrl, jarFile, publicKey, signatures)) {
                throw new RuntimeException(Captions.getMessage("msg.invalid.jar", jarName));
            }
        }
    }

    /**
     * Rejects names that resolve outside the cache dir, such as "../x.jar", by comparing canonical
     * paths.
     */
    private static File resolveInCacheDir(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator stops a sibling like "jars2" from passing the prefix test against
        // "jars".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new RuntimeException(Captions.getMessage("msg.invalid.jar", name));
        }
        return file;
    }

    /**
     * Retrieves and extracts signature files from a ZIP archive downloaded from a specified URL.
     *
     * @param downloadServerUrl The base URL from which to download the ZIP file containing signature files.
     * @param requestProperties A map of request properties to be set for the download request.
     * @return A map containing file names as keys and their corresponding content in byte arrays as values.
     * @throws IOException        if an I/O error occurs during the downloading or file extraction process.
     * @throws URISyntaxException if there is a syntax error in the URI used for downloading.
     */
    private Map<String, byte[]> getSignatureFiles(String downloadServerUrl, Map<String, String> requestProperties) throws IOException, URISyntaxException {
        HashMap<String, byte[]> signatures = new HashMap<>();

        String signatureZip = "sign-files.zip";
        try (InputStream in = downloader.download(new URL(downloadServerUrl + "/app/" + signatureZip), requestProperties)) {
            ZipInputStream zis = new ZipInputStream(in);
            ZipEntry entry = null;
            // イテレータ的に次のエントリを取得できます。
            while ((entry = zis.getNextEntry()) != null) {

                // ZIP 内のファイルを順次読み込みます。
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    bos.write(buffer, 0, len);
                }
                // mapにbyteデータとして格納します。
                signatures.put(entry.getName(), bos.toByteArray());
            }
        } catch (Exception e) {
            // should be no problem even if fail, because this is not mandatory
            logger.detail("Failed to download signature files:" + e.getMessage());
        }

        return signatures;
    }

    /**
     * Verifies the signature of a JAR file using the provided PublicKey and a signature obtained from a download server.
     *
     * @param downloadServerUrl The base URL of the download server where the signature file can be obtained.
     * @param jarFile          The File representing the JAR file to be verified.
     * @param publicKey        The PublicKey used for verifying the signature.
     * @param signatures       A map of signature files, where the key is the signature file name and the value is the signature data.
     * @return True if the JAR file's signature is successfully verified; otherwise, false.
     * @throws IOException        if an I/O error occurs during the verification process.
     * @throws URISyntaxException if there is a syntax error in the URI used for downloading the signature.
     */
    private boolean verifyJar(String downloadServerUrl, File jarFile, PublicKey publicKey, Map<String, byte[]> signatures) throws IOException, URISyntaxException {
        // Entries are looked up by exact name, so ZIP entries must be "<jar file name>.sig" with
        // no directory prefix.
        byte[] signature = signatures.get(jarFile.getName() + ".sig");
        if(signature == null) {
            URL url = new URL(downloadServerUrl + "/app/" + jarFile.getName() + ".sig");
            InputStream is = downloader.download(url, Map.of(
                "Content-Type", "application/octet-stream"
            ));
            signature = Util.readBytes(is);
        }

        Verifier verifier = new Verifier(publicKey, new FileInputStream(jarFile), signature);
        return verifier.verify();
    }

    /**
     * Creates a PublicKey instance from the provided key string encoded in Base64.
     *
     * @param keyString The Base64-encoded public key string.
     * @return A PublicKey instance.
     * @throws NoSuchAlgorithmException if the RSA encryption algorithm is not available.
     * @throws IOException              if an I/O error occurs.
     * @throws InvalidKeySpecException  if the provided key string is not a valid Base64-encoded key.
     */
    private static PublicKey createPublicKey(String keyString) throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
        byte[] decodedKeyContent = Base64.getDecoder().decode(keyString);
        return KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(decodedKeyContent));
    }

    /**
     * Retrieves the public key string from a file or returns a default public key string if the file does not exist.
     * @return The public key string.
     * @throws IOException if there is an issue reading the file.
     */
    private static String getPublicKeyString() throws IOException {
        File publicKeyFile = new File(Platform.getCacheDir(), "fusionplace.key.pub");
        // A key file in the cache dir replaces the built-in key; its PEM armour lines and line
        // breaks (LF or CR LF) are removed so that only the Base64 body is left.
        if(publicKeyFile.exists()) {
            String keyContent = (new String(Files.readAllBytes(Paths.get(publicKeyFile.getAbsolutePath()))));
            return keyContent.replaceAll("[\\r\\n]", "").replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
        }

        return VENDOR_PUBLIC_KEY_STRING;
    }
}
