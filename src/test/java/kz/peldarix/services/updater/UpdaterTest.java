/*
 * Integration tests for Updater and StradeStarterWithUpdate against a local HttpServer. setUp
 * prepares a home folder containing strade.sh and builds a version 2.0 jar. It then serves an
 * index at /major/update.properties that lists slim.jar, along with the jar itself. Tests drive
 * the Swing windows through TestSupport and read back the installed version and the paths the
 * server saw. The appearance of strade.log in home is taken as the sign that the application was
 * started.
 */
package kz.peldarix.services.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import kz.peldarix.services.updater.utils.FlexTextPane;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class UpdaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled in setUp before the server starts; the handler reads this same map.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Copy-on-write because the server's handler thread appends while the test thread reads.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private File home;
    private File newJar;

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        // COPY_ATTRIBUTES keeps the script's file attributes, such as permissions, on the copy.
        Files.copy(new File("stubs/strade/strade.sh").toPath(), new File(home, "strade.sh").toPath(),
                StandardCopyOption.COPY_ATTRIBUTES);
        newJar = tmp.newFile("new.jar");
        TestSupport.slimJar(newJar, "Version", "2.0");
        // The index is served under /major because no update.level is configured, so MAJOR is the
        // default.
        files.put("/major/update.properties",
                "version=2.0\nslim.jar=Основной модуль\n".getBytes(StandardCharsets.UTF_8));
        files.put("/major/slim.jar", Files.readAllBytes(newJar.toPath()));
        // Port 0 gives a free port, which the tests read back with getAddress().getPort().
        server = TestSupport.serve(0, files, requested);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Writes a config file and returns its path. It points at localhost and the given port, uses
     * the temporary home, and names strade.sh as the executable.
     */
    private String config(int port) throws Exception {
        Properties props = new Properties();
        props.setProperty("update.host", "localhost");
        props.setProperty("update.port", String.valueOf(port));
        props.setProperty("application.home", home.getPath());
        props.setProperty(StradeStarterWithUpdate.APPLICATION_EXECUTABLE, "strade.sh");
        File config = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(config)) {
            props.store(out, null);
        }
        return config.getPath();
    }

    private Thread start(Runnable main) {
        Thread thread = new Thread(main);
        thread.start();
        return thread;
    }

    private void pressOk() throws Exception {
        // Only an enabled Ok button matches, so the click is not sent to a button that cannot yet
        // act.
        JButton ok = TestSupport.await(JButton.class, b -> "Ok".equals(b.getText()) && b.isEnabled());
        SwingUtilities.invokeAndWait(ok::doClick);
    }

    private void assertApplicationStarted() throws InterruptedException {
        File log = new File(home, "strade.log");
        // Polls up to 100 times at 100 ms, about 10 seconds.
        for (int i = 0; i < 100 && !log.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the application was started", log.exists());
    }

    @Test
    public void starterUpdatesThenStartsTheApplication() throws Exception {
        File installed = new File(home, Updater.STRADE_JAR);
        // Installed 1.0 differs from the served 2.0, so the starter must download the jar.
        TestSupport.slimJar(installed, "Version", "1.0");
        String config = config(server.getAddress().getPort());
        Thread starter = start(() -> StradeStarterWithUpdate.main(new String[]{config}));
        pressOk();
        starter.join(10000);
        // Reading 2.0 back from the installed path shows the jar was replaced.
        assertEquals("2.0", ClassLoaderHelper.getCurrentStradeVersion(installed.getPath()));
        assertApplicationStarted();
    }

    @Test
    public void visibleUpdateOfUpToDateApplicationDownloadsNothing() throws Exception {
        // Already at 2.0, so the run is up to date. The window still shows because hidden mode is
        // off by default.
        TestSupport.slimJar(new File(home, Updater.STRADE_JAR), "Version", "2.0");
        String config = config(server.getAddress().getPort());
        Thread updater = start(() -> {
            try {
                Updater.main(new String[]{config});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        TestSupport.await(FlexTextPane.class,
                p -> p.getText().contains("Приложение не нуждается в обновлении."));
        pressOk();
        updater.join(10000);
        assertEquals(false, updater.isAlive());
        // Only the index was fetched; the jar was never requested.
        assertEquals(List.of("/major/update.properties"), requested);
    }

    @Test
    public void progressMessagesCanBeWrittenOnTheEventThread() throws Exception {
        // Drives UpdateProgress entirely on the event thread; the test passes if this returns
        // without an exception.
        SwingUtilities.invokeAndWait(() -> {
            UpdateProgress progress = new UpdateProgress("1.0", Updater.UpdateLevel.MAJOR);
            progress.setLastVersion("2.0");
            progress.onUpToDate();
        });
    }

    @Test
    public void starterWithServerDownStillStartsTheApplication() throws Exception {
        int freePort;
        // Opening and closing an ephemeral socket yields a port with nothing listening, so the
        // update connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // Runs on the test thread with no dialog clicks, and the application must still be
        // started.
        StradeStarterWithUpdate.main(new String[]{config(freePort)});
        assertApplicationStarted();
    }

    @Test
    public void downloadOfMissingFileLeavesTheOldOne() throws Exception {
        File old = new File(home, Updater.STRADE_JAR);
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        // The space and Cyrillic name are percent-encoded, and the server has no such file, so it
        // answers 404.
        String url = Updater.encode("http", "localhost", server.getAddress().getPort(), "major/нет файла.jar");
        assertEquals(-1, Updater.downloadResource(new DefaultHttpClient(), url, old.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(old.toPath()));
        // The server recorded the decoded path, which shows that encode round-trips the name.
        assertEquals(List.of("/major/нет файла.jar"), requested);
    }
}
