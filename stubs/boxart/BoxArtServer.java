/*
 * Stand-in for the box-art server, which can't be reached here: a small local HTTP server that
 * serves the image files of one folder by name and answers 404 for everything else.
 *
 *   java stubs/boxart/BoxArtServer.java 8064 stubs/boxart/images
 *
 * then set the app's "boxArtBaseUrl" preference to http://127.0.0.1:8064/ (see README).
 */
package boxart;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class BoxArtServer {
    private final HttpServer server;

    private BoxArtServer(HttpServer server) { this.server = server; }

    /** Port 0 picks a free port; baseUrl() tells which. */
    public static BoxArtServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The decoded path names one file directly inside the folder, nothing below or above.
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File(folder, name);
            boolean found = "GET".equals(exchange.getRequestMethod()) && !name.isEmpty()
                    && !name.contains("/") && !name.contains("\\") && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            if (found) exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return new BoxArtServer(server);
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8064;
        File folder = new File(args.length > 1 ? args[1] : "stubs/boxart/images");
        System.out.println("Serving " + folder + " at " + start(port, folder).baseUrl());
    }
}
