// Stand-in for the page server that the app reaches by fixed http URLs (e.g.
// http://pages.example/keraat/7afs/001.gif): a static file server on 127.0.0.1 that answers a GET
// with the file at the URL's path under a root folder, and 404 otherwise. useAsProxy() makes it
// the JVM's http proxy, so the app's URLs reach it unchanged. By hand: java pagehost.PageHost DIR
package pagehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public final class PageHost {
    private static HttpServer server;
    private static File root;

    private PageHost() {
    }

    /** Serves the folder on a free port of 127.0.0.1 (stopping any earlier server); returns the port. */
    public static synchronized int start(File folder) throws IOException {
        stop();
        root = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", PageHost::serve);
        server.start();
        return port();
    }

    public static synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("the page host is not running");
        }
        return server.getAddress().getPort();
    }

    /** Sends this JVM's http requests through the running server (http.proxyHost/-Port). */
    public static synchronized void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Stops the server and clears the proxy settings that point at it. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        server.stop(0);
        server = null;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            // As a proxy it is asked for absolute URIs (http://host/path): only the path counts.
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
                    || !file.toPath().startsWith(root.toPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file.toPath(), body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java pagehost.PageHost ROOT_FOLDER");
            System.exit(2);
        }
        int port = start(new File(args[0]));
        System.out.println("Serving " + root + " on 127.0.0.1:" + port
                + "; run the app's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
    }
}
