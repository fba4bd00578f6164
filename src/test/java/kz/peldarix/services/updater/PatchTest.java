/*
 * Runs Patch.main on its own thread against a local server on Patch.PORT that serves slim.jar. The
 * test answers the message dialog and picks the temporary folder in the file chooser. It then
 * checks that the downloaded file holds exactly the served bytes.
 */
package kz.peldarix.services.updater;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class PatchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void patchDownloadsIntoThePickedFolder() throws Exception {
        byte[] jar = {4, 5, 6};
        HttpServer server = TestSupport.serve(Patch.PORT, Map.of("/slim.jar", jar), new ArrayList<>());
        try {
            Thread patch = new Thread(() -> Patch.main(new String[0]));
            patch.start();
            JOptionPane message = TestSupport.await(JOptionPane.class, p -> true);
            // Setting the value on the event thread answers the message as if OK were pressed,
            // which lets Patch go on to the chooser.
            SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
            JFileChooser chooser = TestSupport.await(JFileChooser.class, c -> true);
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(tmp.getRoot());
                chooser.approveSelection();
            });
            // The join waits at most 10 seconds, then the file is checked whether or not Patch has
            // finished.
            patch.join(10000);
            assertArrayEquals(jar, Files.readAllBytes(new File(tmp.getRoot(), "slim.jar").toPath()));
        } finally {
            // The server is stopped in finally, so the fixed port is freed even when the test
            // fails.
            server.stop(0);
        }
    }
}
