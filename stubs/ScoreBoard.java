// Stand-in for the application that the Update Tool updates and restarts: stubs/serve builds it
// into stubs/release/ScoreBoard.jar. It only opens a small window titled with its version.

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class ScoreBoard {

    // The version that stubs/release/VersionFile.txt offers
    static String version = "V1.1.0";

    public static void main(String[] args) {
        JFrame frame = new JFrame("ScoreBoard " + version);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(300, 120);
        frame.setVisible(true);
    }
}
