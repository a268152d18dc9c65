/*
 * Replacement for the sync server (the desktop side of the bookkeeping), which cannot be had
 * here. A small HTTP server, JDK only, not compiled into the app:
 *
 *   java stubs/syncserver/SyncServer.java PORT DATA_FILE UPLOAD_FILE
 *
 * GET  /ear/import  answers the chart of accounts and the accounts held in DATA_FILE (the JSON
 *                   that db/ImportData reads), read anew on every request.
 * POST /ear/export  takes the uploaded entries (db/ExportData as JSON), appends the body as one
 *                   line to UPLOAD_FILE and answers 200.
 *
 * The paths are the app's string resources pref_import_url_path and pref_export_url_path.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class SyncServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java SyncServer.java PORT DATA_FILE UPLOAD_FILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path dataFile = Paths.get(args[1]);
        Path uploadFile = Paths.get(args[2]);

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ear/import", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 200, "application/json", Files.readAllBytes(dataFile));
            } else {
                answer(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/ear/export", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                synchronized (SyncServer.class) {
                    Files.write(uploadFile, body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    Files.write(uploadFile, "\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                }
                answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Sync server on port " + port + ": accounts from " + dataFile.toAbsolutePath()
                + ", uploaded entries appended to " + uploadFile.toAbsolutePath());
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
