/*
 * Checks that Download.read follows redirects between two loopback servers, one HTTPS and one
 * plain HTTP, but refuses a redirect from HTTPS down to HTTP. One TLS context, built from a
 * self-signed key made with the JDK keytool, both serves that key and trusts it. It is installed
 * as the JVM-wide default HTTPS socket factory only while the checks run. Each server's /away
 * points at the other server's /text, so one call per server covers each direction.
 */
package UpdateTool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class DownloadTest {

    // Answers /away with a redirect to the given address and /text with the given text
    static void serve(HttpServer server, String redirectTo, String text) {
        server.createContext("/away", exchange -> {
            exchange.getResponseHeaders().set("Location", redirectTo);
            // A length of -1 sends no body, so the client gets only the status and the Location
            // header.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/text", exchange -> {
            // The declared length is the char count, which equals the byte count only for
            // single-byte text such as the ASCII strings passed here.
            exchange.sendResponseHeaders(200, text.length());
            exchange.getResponseBody().write(text.getBytes());
            exchange.close();
        });
        // Starting here means callers pass a server that has not been started yet.
        server.start();
    }

    @Test
    void redirectsAreFollowedButNeverFromHttpsToHttp() throws Throwable {
        // A throw-away self-signed key for 127.0.0.1, trusted only while this test runs
        Path key = Path.of("redirect-test-key.p12");
        // Clearing the old store lets keytool add the "test" alias afresh instead of failing on an
        // existing entry.
        Files.deleteIfExists(key);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", key.toString(), "-storepass", "changeit")
                .inheritIO().start();
        // A nonzero exit code means no key was made, so the test stops here rather than at the
        // store load.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance(key.toFile(), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store acts as trust store, so the client accepts exactly the certificate that
        // the server presents.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String httpsAddress = "https://127.0.0.1:" + https.getAddress().getPort();
        String httpAddress = "http://127.0.0.1:" + http.getAddress().getPort();
        serve(https, httpAddress + "/text", "over https");
        serve(http, httpsAddress + "/text", "over http");

        // Saved so the finally block restores the default for any later HTTPS connection in this
        // JVM.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            // The HTTPS server's /away points at plain HTTP, so the read must fail with a message
            // containing "is not allowed".
            IOException refused = assertThrows(IOException.class, () -> Download.read(httpsAddress + "/away"));
            assertTrue(refused.getMessage().contains("is not allowed"), refused.getMessage());
            // The redirect from HTTP up to HTTPS is followed, and the body comes from the HTTPS
            // server's /text.
            assertEquals("over https", Download.read(httpAddress + "/away"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
    }
}
