/*
 * Manual patcher. It asks the user for the install folder through a message dialog and then a
 * folder chooser, and downloads each name in DOWNLOAD_LIST into that folder. The download URL is
 * built with Updater.encode from the fixed scheme, host and port, and Updater.downloadResource
 * writes the file and returns a count, which is printed.
 */
package kz.peldarix.services.updater;

import java.io.File;
import java.net.URISyntaxException;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Утилита для ручной установки обновлений
 */

public class Patch {

    public static final String SCHEME = "http";
    public static final String HOST = "updates.example";
    public static final int PORT = 1589;
    public static final String[] DOWNLOAD_LIST = new String[]{"slim.jar"};

    public void doPatch() {
        String stradePath = getStradePath(null);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        for (String resource : DOWNLOAD_LIST) {
            String requestPath;
            try {
                System.out.println("Downloading " + resource);
                // Only URISyntaxException is caught here; its stack trace is printed and the loop
                // moves on to the next resource.
                requestPath = Updater.encode(SCHEME, HOST, PORT, resource);
                int size = Updater.downloadResource(httpClient, requestPath,
                        stradePath + File.separator + resource);
                System.out.println(size + " downloaded");
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the chosen folder's absolute path, or null if the user dismisses either dialog.
     * dockComp is the chooser's parent component; doPatch passes null.
     */
    private String getStradePath(final JComponent dockComp) {
        JLabel msg = new JLabel("Пожалуйста, укажите где, на вашей машине установлен S-Trade.");
        // With DEFAULT_OPTION and no custom options, the dialog shows a single OK button. Closing
        // it instead returns CLOSED_OPTION, so the chooser opens only after OK.
        int res = JOptionPane.showOptionDialog(null, msg, "Внимание", JOptionPane.DEFAULT_OPTION,
                JOptionPane.INFORMATION_MESSAGE, null, null, null);
        if (res == JOptionPane.OK_OPTION) {
            final JFileChooser fc = createFileChooser();
            int retVal = fc.showDialog(dockComp, "Выбрать");
            if (retVal == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fc.getSelectedFile();
                return selectedFile.getAbsolutePath();
            }
        }
        return null;
    }

    private static JFileChooser createFileChooser() {
        // Set up the file chooser.
        JFileChooser fc = new JFileChooser();
        // Removing the "All files" filter leaves the custom filter below as the only entry. It
        // accepts everything and only supplies the description shown in the chooser.
        fc.setAcceptAllFileFilterUsed(false);
        // Restricts the selection to folders, so getSelectedFile is a directory.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.addChoosableFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                return true;
            }

            @Override
            public String getDescription() {
                return "Укажите путь к папке, где установлен S-Trade";
            }
        });
        return fc;
    }

    public static void main(String[] args) {
        new Patch().doPatch();
    }

}
