/*
 * Drives the update tool's Swing window end to end against a local HTTP server that stands in for
 * the release folder. The server offers a version file, a random 5000-byte jar, a change log, and
 * a jar path that announces 5000 bytes but sends only 1000. Before each test the Download
 * locations are pointed at that server. Tests start the tool through Window.main and press
 * Continue on the event thread. They read results from components found by index in
 * Window.mainPanel, and from dialogs found by polling the open windows. The tests also share
 * VersionFile.txt, ScoreBoard.jar and ChangeLog.txt in the working directory, so the order
 * annotations fix their sequence.
 */
package UpdateTool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The download test runs last: it leaves the "Download Complete!" dialog open, as closing it restarts and exits
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest {

    static byte[] jar = new byte[5000];
    static byte[] changeLog = "V1.1.0\n- news\n".getBytes();
    static String folder;

    @BeforeAll
    static void serveReleaseFolder() throws IOException {
        // Seed 1 gives the same jar bytes on every run; their content only serves as something to
        // compare after download.
        new Random(1).nextBytes(jar);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve(server, "/VersionFile.txt", "V1.1.0\n".getBytes());
        serve(server, "/ScoreBoard.jar", jar);
        serve(server, "/ChangeLog.txt", changeLog);
        // Declares the full 5000 bytes but writes the first 1000 and closes, so the client
        // receives a truncated body.
        server.createContext("/cut/ScoreBoard.jar", exchange -> {
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar, 0, 1000);
            exchange.close();
        });
        server.start();
        folder = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            // For HEAD the Content-Length header is set by hand and -1 is passed, so the size is
            // reported with no body; for GET the bytes follow.
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @BeforeEach
    void pointAtServer() {
        // Reset before each test because checkForUpdate and the failed-download test overwrite
        // these static fields.
        Download.VersionFileLocation = folder + "VersionFile.txt";
        Download.ScoreboardJarLocation = folder + "ScoreBoard.jar";
        Download.ChangeLogFileLocation = folder + "ChangeLog.txt";
    }

    // Starts the tool as the application does and clicks Continue; the panel then holds only this start's parts
    static void startAndContinue(String version) throws Exception {
        // Deleting the local version file means no file left by an earlier test is read at start.
        Files.deleteIfExists(Path.of("VersionFile.txt"));
        Window.mainPanel.removeAll();
        Window.main(new String[]{version});
        // invokeAndWait returns only after the click handler has run on the event thread, so the
        // assertions that follow see what it set.
        SwingUtilities.invokeAndWait(continueButton()::doClick);
    }

    /**
     * Indices 0, 1, 3 and 4 rely on the order in which Window adds its parts to the panel.
     */
    static JLabel mainText() {
        return (JLabel) Window.mainPanel.getComponent(0);
    }

    static JButton continueButton() {
        return (JButton) Window.mainPanel.getComponent(1);
    }

    static JCheckBox changeLogBox() {
        return (JCheckBox) Window.mainPanel.getComponent(3);
    }

    static JLabel progress() {
        return (JLabel) Window.mainPanel.getComponent(4);
    }

    static JDialog awaitDialog() throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, for any showing JDialog; fail
        // throws, so its return value is never used.
        for (int tries = 0; tries < 100; tries++) {
            for (java.awt.Window shown : java.awt.Window.getWindows()) {
                if (shown instanceof JDialog && shown.isShowing()) return (JDialog) shown;
            }
            Thread.sleep(100);
        }
        return fail("no dialog was shown");
    }

    static Object message(JDialog dialog) {
        // The JOptionPane sits at index 0 of the dialog's content pane, and its message is the
        // text shown.
        return ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
    }

    // Runs the Version_test start, closes the dialog that it shows and returns its message
    static Object versionTestDialog() throws Exception {
        // main runs on its own thread because this start waits while its dialog is open, and it
        // continues once the dialog is disposed.
        Thread start = new Thread(() -> assertDoesNotThrow(() -> Window.main(new String[]{"Version_test"})));
        start.start();
        JDialog dialog = awaitDialog();
        Object message = message(dialog);
        SwingUtilities.invokeAndWait(dialog::dispose);
        start.join(10000);
        return message;
    }

    @Test
    @Order(1)
    void localVersionFileIsWrittenAndRepaired() throws Exception {
        Path file = Path.of("VersionFile.txt");
        Files.deleteIfExists(file);
        // With no file present, this start writes "Unclear" and V1.0.2 and shows no dialog, so it
        // can be called directly.
        Window.main(new String[]{"Version_test"});
        assertEquals(List.of("Unclear", "V1.0.2"), Files.readAllLines(file));

        // The second line V0.9 differs from V1.0.2, so the first line is kept and the second is
        // replaced.
        Files.writeString(file, "V1.0.0\nV0.9");
        assertEquals("Version mismatch with file! Replacing!", versionTestDialog());
        assertEquals(List.of("V1.0.0", "V1.0.2"), Files.readAllLines(file));

        // A single line has no version, which is repaired by appending V1.0.2.
        Files.writeString(file, "V1.0.0");
        assertEquals("Version missing in file! Repairing!", versionTestDialog());
        assertEquals(List.of("V1.0.0", "V1.0.2"), Files.readAllLines(file));
    }

    @Test
    @Order(2)
    void checkForUpdate() throws Exception {
        startAndContinue("V1.0.0");
        // V1.0.0 against the served V1.1.0 finds an update; the text shows the 5000 bytes as
        // FileUtils formats them, and the bar's maximum is the raw byte count.
        assertEquals("Update available! " + FileUtils.byteCountToDisplaySize(jar.length), progress().getText());
        assertEquals(jar.length, Window.downloadBar.getMaximum());
        assertTrue(changeLogBox().isVisible());
        assertTrue(continueButton().isEnabled());

        startAndContinue("V1.1.0");
        assertEquals("Already up to date! V1.1.0", progress().getText());
        assertEquals("Close This Window!", mainText().getText());

        // Binding and then closing a socket leaves a port that nothing listens on, so the version
        // request fails to connect.
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            Download.VersionFileLocation = "http://127.0.0.1:" + closed.getLocalPort() + "/VersionFile.txt";
        }
        startAndContinue("V1.0.0");
        assertEquals("Failed to verify version!", progress().getText());
    }

    @Test
    @Order(3)
    void failedDownloadIsReportedAndKeepsTheOldJar() throws Exception {
        Path old = Path.of("ScoreBoard.jar");
        Files.writeString(old, "old");
        startAndContinue("V1.0.0");
        // Switched after the update check, so only the download reads the cut jar.
        Download.ScoreboardJarLocation = folder + "cut/ScoreBoard.jar";
        SwingUtilities.invokeAndWait(continueButton()::doClick);

        JDialog dialog = awaitDialog();
        assertEquals("Download Failed!", message(dialog));
        SwingUtilities.invokeAndWait(dialog::dispose);
        // The old jar keeps its content, so the truncated body did not replace it.
        assertEquals("old", Files.readString(old));
    }

    @Test
    @Order(4)
    void downloadUpdateWithChangeLog() throws Exception {
        Files.deleteIfExists(Path.of("ScoreBoard.jar"));
        Files.deleteIfExists(Path.of("ChangeLog.txt"));
        startAndContinue("V1.0.0");
        AtomicInteger reached = new AtomicInteger();
        // Keeps the highest value seen, so the final check does not depend on the bar's value
        // after the download ends.
        Window.downloadBar.addChangeListener(e -> reached.accumulateAndGet(Window.downloadBar.getValue(), Math::max));
        // Ticking the box makes the download fetch the change log as well.
        changeLogBox().setSelected(true);
        SwingUtilities.invokeAndWait(continueButton()::doClick);

        assertEquals("Download Complete! Restarting Application!", message(awaitDialog()));
        assertArrayEquals(jar, Files.readAllBytes(Path.of("ScoreBoard.jar")));
        assertArrayEquals(changeLog, Files.readAllBytes(Path.of("ChangeLog.txt")));
        assertEquals(jar.length, reached.get());
    }
}
