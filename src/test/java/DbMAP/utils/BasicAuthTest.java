/*
 * Runs a local HTTP server that answers 401 to any request without an Authorization header and 200
 * with a fixed body otherwise, recording each header it receives. The download monitor supplies a
 * user name and password only for a non-silent, non-proxy request. The test checks that
 * sitHttpReader sends the first request without credentials, asks the monitor after the 401, and
 * reads the body from a retry carrying a Basic header.
 */
package DbMAP.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

public class BasicAuthTest {

    @Test
    public void credentialsAskedAfter401AreSentAsBasicHeader() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            seen.add(auth);
            byte[] body = "20050321".getBytes();
            ex.sendResponseHeaders(auth == null ? 401 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            sitDownloadMonitor asking = new sitDownloadMonitor() {
                public void StartDownload(String URL) {}
                public void EndDownload(String URL, long filesize) {}
                public void ProgressDownload(String URL, long filesize) {}
                public long GetLogID() { return 0; }
                // Returns null for a silent or proxy request, so only an interactive request for
                // the server receives credentials.
                public Vector getUsernamePassword(boolean proxy, boolean silent) {
                    if (silent || proxy) {
                        return null;
                    }
                    Vector v = new Vector();
                    v.addElement("user");
                    // The password holds a colon, which Basic joins to the user name with another
                    // colon, so the header is checked as a whole.
                    v.addElement("pa:ss");
                    return v;
                }
            };
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/servlet?cmd=version";
            try (InputStream in = sitHttpReader.openInputStream(asking, url)) {
                assertEquals("20050321", new String(in.readAllBytes()));
            }
            assertNull(seen.get(0));
            // The first request carries no header and the last one must carry exactly this Basic
            // value.
            assertEquals("Basic dXNlcjpwYTpzcw==", seen.get(seen.size() - 1));
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the server
            // bound.
            server.stop(0);
        }
    }
}
