/*
 * Brings an installed application up to date from an HTTP update server. update() reads the
 * installed version from slim.jar under the application home, then fetches
 * "<level>/update.properties" from the server and compares its "version" entry with the installed
 * one. When they differ, every other key in that index is downloaded as a file under the
 * application home, in sorted order. Each step is reported to an UpdateProgress window, which is
 * not shown when hidden mode is on and nothing needs updating. main loads the config file,
 * configures log4j from it and runs one update.
 */
package kz.peldarix.services.updater;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Обновляет установленное приложение с сервера обновлений
 */
public class Updater {

    private static final Logger log = Logger.getLogger(Updater.class);

    public static final String DEFAULT_CONFIG = "updater.properties";
    /**
     * Read once when the class loads; it is the default application home when the config has no
     * "application.home".
     */
    public static final String USER_DIR = System.getProperty("user.dir");
    public static final String UPDATE_INDEX = "update.properties";
    public static final String VERSION_KEY = "version";
    /**
     * The jar whose version decides whether an update is needed; it is resolved against the
     * application home.
     */
    public static final String STRADE_JAR = "slim.jar";

    /**
     * The lower-cased name is the first path segment on the server, so MAJOR reads from
     * "/major/...".
     */
    public enum UpdateLevel {
        MAJOR, MINOR, TEST
    }

    private final String host;
    private final int port;
    private final UpdateLevel level;
    private final String appHome;
    /**
     * When true and the application is already up to date, no progress window is shown at all.
     */
    private boolean hiddenMode;

    public Updater(Properties props) {
        host = props.getProperty("update.host", Patch.HOST);
        // A non-numeric port makes parseInt throw, so construction fails.
        port = Integer.parseInt(props.getProperty("update.port", String.valueOf(Patch.PORT)));
        // valueOf needs the exact upper-case constant name: "MAJOR" works and "major" throws
        // IllegalArgumentException.
        level = UpdateLevel.valueOf(props.getProperty("update.level", UpdateLevel.MAJOR.name()));
        appHome = props.getProperty("application.home", USER_DIR);
    }

    public void setHiddenMode(boolean hiddenMode) {
        this.hiddenMode = hiddenMode;
    }

    /**
     * Keys from the file are added to the given props and overwrite equal keys already there;
     * load(InputStream) reads the file as ISO-8859-1.
     */
    public static void loadProperties(Properties props, String configFile) throws IOException {
        try (InputStream in = new FileInputStream(configFile)) {
            props.load(in);
        }
    }

    public static String encode(String scheme, String host, int port, String resource)
            throws URISyntaxException {
        // The multi-argument URI constructor quotes illegal characters and toASCIIString
        // percent-encodes non-ASCII ones. For example, "major/нет файла.jar" gets %20 for the
        // space and escaped UTF-8 bytes for the Cyrillic. The leading "/" is added here, so the
        // resource must not start with one.
        return new URI(scheme, null, host, port, "/" + resource, null, null).toASCIIString();
    }

    /**
     * @return размер загруженного файла в байтах или -1, если загрузить не удалось
     */
    public static int downloadResource(DefaultHttpClient httpClient, String requestPath,
            String destPath) {
        try {
            // The whole body is in memory before the file is touched, so a failed request leaves
            // an existing file as it was.
            byte[] body = get(httpClient, requestPath);
            File dest = new File(destPath).getAbsoluteFile();
            // The path is absolute, so it has a parent; missing folders for resources such as
            // "lib/x.jar" are created.
            dest.getParentFile().mkdirs();
            Files.write(dest.toPath(), body);
            return body.length;
        } catch (IOException e) {
            log.error("Failed to download " + requestPath, e);
            return -1;
        }
    }

    private static byte[] get(DefaultHttpClient httpClient, String requestPath) throws IOException {
        HttpResponse response = httpClient.execute(new HttpGet(requestPath));
        // The body is read out before the status check, so it is consumed on error responses too.
        // The same client is reused for every request in update().
        byte[] body = EntityUtils.toByteArray(response.getEntity());
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException(requestPath + ": " + response.getStatusLine());
        }
        return body;
    }

    private String levelPath(String resource) throws URISyntaxException {
        // For example, level MINOR and "slim.jar" give the path "/minor/slim.jar" on host:port.
        return encode(Patch.SCHEME, host, port, level.name().toLowerCase() + "/" + resource);
    }

    public void update() throws Exception {
        String currentVersion = ClassLoaderHelper.getCurrentStradeVersion(
                appHome + File.separator + STRADE_JAR);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        Properties index = new Properties();
        // The index is decoded as UTF-8, so non-ASCII resource descriptions survive. Any failure
        // here ends update() before anything is downloaded.
        index.load(new InputStreamReader(new ByteArrayInputStream(
                get(httpClient, levelPath(UPDATE_INDEX))), StandardCharsets.UTF_8));
        // Removing the version leaves only resource names as keys, so the size and loop below
        // count files alone.
        String lastVersion = (String) index.remove(VERSION_KEY);
        log.info("Installed version " + currentVersion + ", last version " + lastVersion);

        UpdateProgress progress = new UpdateProgress(currentVersion, level);
        // A null installed version never equals the server version, so it is treated as outdated.
        boolean upToDate = lastVersion.equals(currentVersion);
        // The window is hidden only when both conditions hold: hidden mode with an outdated
        // install still shows it.
        boolean shown = !hiddenMode || !upToDate;
        if (shown) {
            progress.showMe();
        }
        progress.setLastVersion(lastVersion);
        if (upToDate) {
            progress.onUpToDate();
        } else {
            // Counted after the version is removed; an index with version and slim.jar gives 1.
            progress.onStartDownloadResources(index.size());
            for (String resource : new TreeSet<>(index.stringPropertyNames())) {
                // A failed download returns -1, which is passed on as the size; the loop carries
                // on with the next resource.
                int size = downloadResource(httpClient, levelPath(resource),
                        appHome + File.separator + resource);
                progress.onNextResourceDownloaded(resource, size, index.getProperty(resource));
            }
            progress.onFinish();
        }
        if (shown) {
            // Only a window that was shown is waited on, so a hidden up-to-date run returns at
            // once.
            progress.waitForFinish();
        }
    }

    public static void main(String[] args) throws Exception {
        // Without an argument the config is read from updater.properties in the working directory.
        String configFile = args.length > 0 ? args[0] : DEFAULT_CONFIG;
        Properties props = new Properties();
        loadProperties(props, configFile);
        // Logging is configured only after the config has loaded, so a missing config file fails
        // before log4j is set up.
        DOMConfigurator.configure(props.getProperty("log4j.config", "updater-log4j.xml"));
        new Updater(props).update();
    }
}
