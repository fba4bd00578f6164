/*
 * Swing panel that reports an update run. It shows the current and latest versions and the update
 * level, a progress bar stepped by the shared counter currState, a scrolling message pane, and an
 * OK button enabled only when the run ends. Callbacks move the bar: onStartDownloadResources
 * extends the maximum by the file count, and each downloaded file advances one step. showMe must
 * run before OK is pressed, because it creates the frame that OK disposes. waitForFinish blocks
 * its caller until that frame is closed.
 */
package kz.peldarix.services.updater;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.CountDownLatch;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import kz.peldarix.services.updater.utils.FlexTextPane;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class UpdateProgress extends JPanel {

    private static final Logger log = Logger.getLogger(UpdateProgress.class);

    public static final int WINDOW_WIDTH = 300;
    public static final int WINDOW_HEIGHT = 290;

    public static final String STRADE_ICON = "strade_icon.png";
    /**
     * Groups digits with the default locale's separator, e.g. 1234567 becomes "1,234,567" in an
     * English locale.
     */
    private static final NumberFormat formatter = new DecimalFormat("###,###,###");

    /**
     * Current progress step. It starts at the bar's minimum of 1, and the constructor advances it
     * to 2.
     */
    private int currState = 1;

    private JProgressBar progressBar;
    private FlexTextPane message;
    private JLabel lastVerLbl;
    private JButton okBtn;
    /**
     * Counted down once when the frame is closed, which releases waitForFinish.
     */
    private CountDownLatch closeSignal = new CountDownLatch(1);
    private JFrame frame;

    public UpdateProgress(String currentVersion, Updater.UpdateLevel level) {
        // One centred, growing column with 20 px side gaps and 5 px row gaps.
        super(new MigLayout("", "20[center, grow, fill]20", "5[]5"));
        JLabel currVerLbl = new JLabel("Текущая версия: " + currentVersion);
        add(currVerLbl, "gapy 5, wrap");
        lastVerLbl = new JLabel("Последняя версия: ");
        add(lastVerLbl, "wrap");
        String levelStr = "";
        // A level with no matching case leaves the label text empty.
        switch (level) {
            case MAJOR:
                levelStr = "только важные";
                break;
            case MINOR:
                levelStr = "все обновления";
                break;
            case TEST:
                levelStr = "тестирование";
                break;
        }
        JLabel levelLbl = new JLabel("Уровень обновлений: " + levelStr);
        add(levelLbl, "wrap");

        // The initial range is 1 to 10; the callbacks later replace the maximum.
        progressBar = new JProgressBar(currState, 10);
        progressBar.setStringPainted(true);
        add(progressBar, "gapy 10, wrap");

        message = new FlexTextPane();
        message.setFocusable(false);
        JScrollPane scroll = new JScrollPane(message);
        scroll.setPreferredSize(new Dimension(270, 100));
        add(scroll, "gapy 5, wrap");

        okBtn = new JButton("Ok");
        okBtn.setEnabled(false);
        add(okBtn, "gapy 5, w 65!");
        okBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Relies on showMe having created the frame. Disposing it fires windowClosed,
                // which releases waitForFinish.
                frame.dispose();
            }
        });

        progressBar.setValue(++currState);
    }

    public void setLastVersion(String lastVersion) {
        lastVerLbl.setText("Последняя версия: " + lastVersion);
        message.setText("Последняя версия: " + lastVersion + "\n");
    }

    public void onUpToDate() {
        // Sets the maximum one past the current step, so the next increment fills the bar. For
        // example, with currState 2 the maximum becomes 3 and the value 3.
        progressBar.setMaximum(currState + 1);
        progressBar.setValue(++currState);
        progressBar.setEnabled(false);
        message.setText("Приложение не нуждается в обновлении.\n");
        okBtn.setEnabled(true);
    }

    public void onStartDownloadResources(int fileNum) {
        // After fileNum more calls to onNextResourceDownloaded the bar reaches its maximum. For
        // example, with currState 2 and 3 files the maximum is 5 and the values go 3, 4, 5.
        progressBar.setMaximum(fileNum + currState);
        message.setText("Загружаем измененные файлы...\n");
    }

    public void onNextResourceDownloaded(String name, Integer bytes, String description) {
        progressBar.setValue(++currState);
        // Sizes below 1024 are shown in bytes; larger ones in whole kilobytes by integer division.
        // For example, 1023 gives "1023 байт" and 5000 gives "4 Кб".
        String sz = formatter.format(bytes < 1024 ? bytes : bytes / 1024);        
        message.setText(
                "    " + format(name, 30) + "\t" + sz + (bytes < 1024 ? " байт" : " Кб") + "\n");
    }

    public void onFinish() {
        progressBar.setEnabled(false);
        message.setText("Обновление закончено.\n");
        okBtn.setEnabled(true);
    }

    public void waitForFinish() {
        // If the thread is interrupted, the trace is printed and the method returns without the
        // window having closed.
        System.out.println("UpdateProgress.waitForFinish");
        try {
            closeSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected JTextPane createText(String text, boolean bold) {
        FlexTextPane pane = new FlexTextPane(text, bold);
        // Copies the panel background so the pane looks like a label.
        pane.setBackground(getBackground());
        pane.setFocusable(false);
        return pane;
    }

    public void showMe() {
        frame = new JFrame("Система обновлений S-Trade");
        // The icon is resolved relative to this class's package.
        ImageIcon icon = new ImageIcon(getClass().getResource(STRADE_ICON));
        frame.setIconImage(icon.getImage());
        frame.setMinimumSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
        frame.setResizable(false);
        frame.add(this, BorderLayout.CENTER);
        // корректно завершить работу
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window. For example, a 1920x1080 screen gives x = 810 and y = 395.
        int x = (screenSize.width - WINDOW_WIDTH) / 2;
        int y = (screenSize.height - WINDOW_HEIGHT) / 2;
        frame.setBounds(x, y, WINDOW_WIDTH, WINDOW_HEIGHT);

        frame.setVisible(true);
        // Adding the listener after setVisible loses nothing, since windowClosed fires only on a
        // later dispose.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                System.out.println("UpdateProgress.windowClosed");
                closeSignal.countDown();
            }
        });
    }

    /**
     * Pads text with spaces to exactly width characters. Longer text is cut to width - 5
     * characters plus "...", so width 30 yields 28 characters. width must be at least 5, and text
     * must not be null.
     */
    public static String format(String text, int width) {
        StringBuilder buf = new StringBuilder();
        if (text.length() <= width) {
            buf.append(text);
            for (int i = text.length(); i < width; i++) { 
                buf.append(" "); 
            }
        } else {
            buf.append(text.substring(0, width - 5)).append("...");
        }
        return buf.toString();
    }


}
