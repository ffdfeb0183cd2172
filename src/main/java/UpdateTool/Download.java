/*
 * Fetches the updater's remote files over HTTP: download streams a file into the working directory
 * while advancing Window.downloadBar, read returns a small text file as a string, and getFileSize
 * asks for a length with a HEAD request. Both GET paths follow redirects by hand through
 * isRedirected and redirectTarget before opening the body stream. The three locations are built
 * from UpdateLocation once, when the class loads, so the property must be set on the command line
 * before start.
 */
package UpdateTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class Download {

    // The release folder, ending in "/"; -DUpdateLocation=... points the tool at another one
    static String UpdateLocation = System.getProperty("UpdateLocation", "https://github.com/example-dev/ScoreBoard-Latest/raw/main/");
    static String ScoreboardJarLocation = UpdateLocation + "ScoreBoard.jar";
    static String VersionFileLocation = UpdateLocation + "VersionFile.txt";
    static String ChangeLogFileLocation = UpdateLocation + "ChangeLog.txt";
    /**
     * Byte count of the current download; each download call resets it and compares it with the
     * declared length at the end.
     */
    static int downloadPassed;

    // The HTTP status line is stored under the null key
    private static boolean isRedirected( Map<String, List<String>> header )
    {
        for( String hv : header.get( null )) {
            if( hv.contains( "301" ) || hv.contains( "302 " )) return true;
        }
        return false;
    }

    // A redirect from an HTTPS address must lead to another HTTPS address
    private static URL redirectTarget( URL current, String location ) throws IOException
    {
        // A relative Location value resolves against the current address, so "/a/b.jar" keeps the
        // host of current.
        URL next = new URL( current, location );
        if( "https".equalsIgnoreCase( current.getProtocol() ) && !"https".equalsIgnoreCase( next.getProtocol() )) {
            throw new IOException( "Redirect from HTTPS to " + next.getProtocol() + " is not allowed: " + next );
        }
        return next;
    }

    public static void download(String link, boolean exit) throws Throwable {

        // Takes the last path segment of the link, so ".../main/ScoreBoard.jar" gives
        // "ScoreBoard.jar", saved relative to the working directory; it is taken before any
        // redirect, so the saved name stays the requested one.
        String fileName = new File(link).getName();

        URL url = new URL(link);
        HttpURLConnection http = (HttpURLConnection)url.openConnection();
        Map< String, List< String >> header = http.getHeaderFields();
        // Each hop opens a fresh connection and re-reads the headers; the loop ends once the
        // status line no longer shows a redirect.
        while( isRedirected( header )) {
            link = header.get( "Location" ).get( 0 );
            url = redirectTarget( url, link );
            http = (HttpURLConnection)url.openConnection();
            header = http.getHeaderFields();
        }
        InputStream input = http.getInputStream();
        byte[] buffer = new byte[4096];
        int n;

        // Written beside the old file and moved over it once complete, so a failed download keeps the old file
        try (input; OutputStream output = new FileOutputStream( fileName + ".part" )) {
            downloadPassed = 0;

            while ((n = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, n);
                downloadPassed =downloadPassed + n;
                Window.downloadBar.setValue(downloadPassed);
            }
        }
        // getContentLength is -1 when the server sends no length, which skips the check; if 600
        // bytes are read of a declared 1000, this throws and the .part file is never moved over
        // the old one.
        if (http.getContentLength() >= 0 && downloadPassed != http.getContentLength()) {
            throw new IOException("Download of " + fileName + " ended after " + downloadPassed + " of " + http.getContentLength() + " bytes");
        }
        Files.move(Path.of(fileName + ".part"), Path.of(fileName), StandardCopyOption.REPLACE_EXISTING);

        // Success restarts the application and exits, so a caller with a second file to fetch
        // passes false for the first one.
        if(exit) Window.Success();

    }

    /**
     * Returns {length as Integer, human-readable size}, so 5000000 bytes gives {5000000, "4 MB"};
     * the length is -1 if the server sends none, and any I/O error is rethrown unchecked.
     */
    public static Object[] getFileSize(String link) throws MalformedURLException {
        URL url = new URL(link);

        Object[] returnVal;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            // Opening and closing the stream sends the request, so the headers, Content-Length
            // included, can be read afterwards.
            conn.getInputStream().close();
            returnVal = new Object[]{conn.getContentLength(), FileUtils.byteCountToDisplaySize(conn.getContentLength())};
        }
        catch(IOException e) {
            throw new RuntimeException(e);
        }
        return returnVal;

    }

    public static String read( String link ) throws Throwable
    {

        URL url = new URL(link);
        HttpURLConnection http = (HttpURLConnection)url.openConnection();
        Map< String, List< String >> header = http.getHeaderFields();
        while( isRedirected( header )) {
            link = header.get( "Location" ).get( 0 );
            url = redirectTarget( url, link );
            http = (HttpURLConnection)url.openConnection();
            header = http.getHeaderFields();
        }
        InputStream input = http.getInputStream();
        byte[] buffer = new byte[4096];
        int n;

        StringBuilder content = new StringBuilder();

        while ((n = input.read(buffer)) != -1)
        {
            for(int x = 0; x < n; x++){
                // Each byte is appended as one char, with no charset decoding.
                content.append((char) buffer[x]);
            }
        }
        input.close();

        return content.toString();
    }

}
