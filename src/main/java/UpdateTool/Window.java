/*
 * Runs the update dialog. main first reconciles the local VersionFile.txt with this tool's
 * version, then builds a window whose single Continue button moves through two phases: the first
 * reads the newest version from Download.VersionFileLocation and compares it with the version
 * passed in args[0]; the second downloads ScoreBoard.jar, and the change log if ticked, on a
 * background thread. The last download calls Success, which starts the new jar and ends this
 * process. downloadBar is public and static so that Download can report progress into it.
 */
package UpdateTool;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class Window {

    public static JFrame mainWindow;
    public static JPanel mainPanel = new JPanel();
    public static SpringLayout layout = new SpringLayout();
    public static String version = "V1.0.2";
    /**
     * Its maximum is set to the jar size before downloading, so each Download.download call
     * reports bytes read against that size.
     */
    public static JProgressBar downloadBar;

    public static void main(String[] args) throws IOException {

        // args[0] is the caller's current version, or "Version_test" to check only the local
        // version file.
        if(args.length < 1) return;

        FlatLightLaf.setup();

        if(args[0].equals("Version_test")) {
            versionVerify();
            return;
        }

        // Runs before the frame exists, so any dialog it shows has a null owner and appears
        // centred on the screen.
        versionVerify();

        // Mutable holder for the button's phase, since a lambda can only capture effectively final
        // locals: 0 checks the version, 1 downloads.
        AtomicInteger phase  = new AtomicInteger();

        System.out.println(args[0]);

        mainWindow = new JFrame( "Update Tool " + version);

        mainWindow.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
        mainWindow.setPreferredSize(new Dimension(350, 280));
        mainWindow.setResizable(false);

        mainPanel.setLayout(layout);

        Font standardFont = new Font("Verdana", Font.BOLD, 16);

        Make.Standards(standardFont, layout, mainPanel);

        JLabel mainText = new JLabel("Proceed with update?");
        mainText.setFont(standardFont);

        mainPanel.add(mainText);
        Make.move(mainText, 0, 40, SpringLayout.NORTH, SpringLayout.HORIZONTAL_CENTER);

        JButton cont = new JButton("Continue");
        mainPanel.add(cont);
        Make.move(cont, 0, 150, SpringLayout.NORTH, SpringLayout.HORIZONTAL_CENTER);

        // Added to the panel only on the first click; its constraints are set here in advance.
        JLabel progress = new JLabel("Checking Version");
        Make.move(progress, 0, 180, SpringLayout.NORTH, SpringLayout.HORIZONTAL_CENTER);

        downloadBar = new JProgressBar(SwingConstants.HORIZONTAL);
        downloadBar.setPreferredSize(new Dimension(downloadBar.getPreferredSize().width, 25));
        Make.move(downloadBar, 0, 100, SpringLayout.NORTH, SpringLayout.HORIZONTAL_CENTER);
        mainPanel.add(downloadBar);
        downloadBar.setIndeterminate(true);

        JCheckBox downloadChangeLog = new JCheckBox("Download ChangeLog?");
        Make.move(downloadChangeLog, 0, 210, SpringLayout.NORTH, SpringLayout.HORIZONTAL_CENTER);
        mainPanel.add(downloadChangeLog);
        downloadChangeLog.setVisible(false);

        cont.addActionListener(e -> {
            if(phase.get() == 0){
                mainPanel.add(progress);
                cont.setEnabled(false);

                try {
                    String read = Download.read(Download.VersionFileLocation);
                    Scanner s = new Scanner(read);
                    // Only the first line of the remote file is compared, and it must equal
                    // args[0] exactly, so "V2.0" matches "V2.0" but not "v2.0".
                    String newestVersion = s.nextLine();
                    s.close();
                    if (newestVersion.equals(args[0])) {
                        progress.setText("Already up to date! " + args[0]);
                        mainText.setText("Close This Window!");
                    } else {
                        downloadBar.setIndeterminate(false);
                        Object[] fileSize = Download.getFileSize(Download.ScoreboardJarLocation);
                        progress.setText("Update available! " + fileSize[1]);
                        downloadChangeLog.setVisible(true);
                        mainText.setText("Restart and Update?");
                        downloadBar.setMaximum((int) fileSize[0]);
                        downloadBar.setValue(0);
                        downloadBar.setStringPainted(true);
                        cont.setEnabled(true);

                        // Only a successful check advances the phase; after a failure the button
                        // stays disabled and the phase stays 0.
                        phase.set(1);
                    }
                }catch(Throwable ex){
                    progress.setText("Failed to verify version!");
                    System.out.println(ex);
                }

            }else if(phase.get() == 1){
                System.out.println("exit");
                cont.setEnabled(false);
                mainText.setText("Updating...");

                try {

                    // The download runs off the event thread so the window keeps repainting while
                    // the bar fills.
                    Executors.newSingleThreadExecutor().execute(() -> {
                        try {
                            // When the change log is wanted, the jar download must not restart the
                            // application yet, so exit is false here and the second download
                            // restarts it.
                            Download.download(Download.ScoreboardJarLocation, !downloadChangeLog.isSelected());

                            if(downloadChangeLog.isSelected()) Download.download(Download.ChangeLogFileLocation, true);

                        } catch (Throwable ex) {
                            JOptionPane.showMessageDialog(mainWindow, "Download Failed!");
                            throw new RuntimeException(ex);
                        }
                    });
                }catch(Throwable ex){
                    JOptionPane.showMessageDialog(mainWindow, "Download Failed!");
                    throw new RuntimeException(ex);
                }
            }

        });

        if(!args[0].equals("Version_test")) {
            mainWindow.getContentPane().add(mainPanel);

            JFrame.setDefaultLookAndFeelDecorated(true);

            mainWindow.pack();
            mainWindow.setVisible(true);
        }

    }

    /**
     * Launches ScoreBoard.jar from the working directory, where download saved it, then ends this
     * process with status 1.
     */
    public static void Success() throws IOException {
        JOptionPane.showMessageDialog(mainWindow, "Download Complete! Restarting Application!");
        Runtime.getRuntime().exec("java -jar ScoreBoard.jar");
        System.exit(1);
    }

    /**
     * Keeps the first line of VersionFile.txt and makes the second line this tool's version: a
     * missing file is created with "Unclear" as its first line, and a wrong or absent second line
     * is rewritten with the first line kept.
     */
    private static void versionVerify() throws IOException {
        System.out.println("Checking");

        if(!new File("VersionFile.txt").exists()) {
            File versionFile = new File("VersionFile.txt");
            versionFile.createNewFile();
            BufferedWriter s = new BufferedWriter(new FileWriter(versionFile));
            s.write("Unclear\n");
            s.write(version);
            s.close();
            System.out.println("Wrote file");
        }else {
            File versionFile = new File("VersionFile.txt");
            Scanner s = new Scanner(versionFile);
            // The first line is carried over unchanged; only the second line is checked against
            // version.
            String save = s.nextLine();
            if(s.hasNextLine()) {
                if (!Objects.equals(s.nextLine(), version)) {
                    JOptionPane.showMessageDialog(mainWindow, "Version mismatch with file! Replacing!");

                    BufferedWriter d = new BufferedWriter(new FileWriter(versionFile));
                    d.write(save + "\n");
                    d.write(version);
                    s.close();
                    d.close();
                    System.out.println("Wrote file");
                }
            }else {
                JOptionPane.showMessageDialog(mainWindow, "Version missing in file! Repairing!");

                BufferedWriter d = new BufferedWriter(new FileWriter(versionFile));
                d.write(save + "\n");
                d.write(version);
                s.close();
                d.close();
                System.out.println("Wrote file");
            }
            s.close();
        }
    }

}
