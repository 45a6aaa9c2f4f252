// Stand-in for the app's own backend server (the service behind Constants.URL_*), which cannot be
// had here. It answers the XML operations of shared/catalog/protocol.md from the in-memory state of
// Backend.java and serves the uploaded images back over HTTP.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Listens on 127.0.0.1. The app reaches it through the JVM proxy properties, so requests come in
 * absolute form (http://backend.example/...): any POST is an operation, dispatched on the XML
 * root's type attribute; GET /images/&lt;id&gt;.jpg returns an uploaded image.
 */
public class BackendServer {
    private final HttpServer server;
    private final Backend backend = new Backend();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port, or on a free port when port is 0. */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs until killed; the port comes from args[0] (default 8089). */
    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("backend stand-in listening on 127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String contentType = "text/xml; charset=utf-8";
        if ("GET".equals(ex.getRequestMethod())) {
            out = backend.image(path);
            contentType = out != null && out.length > 3 && out[1] == 'P' && out[2] == 'N' ? "image/png" : "image/jpeg";
        } else {
            out = backend.answer(readAll(ex.getRequestBody())).getBytes(StandardCharsets.UTF_8);
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
