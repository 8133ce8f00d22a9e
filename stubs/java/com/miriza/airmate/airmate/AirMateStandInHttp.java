/*
 * Part of the backend stand-in: the small HTTP file server that stands for the maker's download
 * hosts. It runs on 127.0.0.1 (a free port) and serves, read-only, the files under the server
 * folder's "files" directory (what the stand-in builds: zipped NOTAM/weather data, charts, maps...)
 * and, where none is there, the seed files in stubs/seed (system property airmate.seed.dir).
 * GET and HEAD, with Content-Length and Last-Modified; 404 otherwise.
 */
package com.miriza.airmate.airmate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AirMateStandInHttp {

    private static HttpServer server;

    /** Folder of the files the stand-in builds for download (under the server folder). */
    static File files_dir() {
        return new File(AirMateNativeStandIn.server_dir(), "files");
    }

    /** Folder of the stand-in's seed data. */
    static File seed_dir() {
        return new File(System.getProperty("airmate.seed.dir", "stubs/seed"));
    }

    /** The URL under which path (relative to files_dir or seed_dir) is served. */
    static synchronized String url(String path) {
        if (server == null) start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private static void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", AirMateStandInHttp::serve);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in HTTP server", e);
        }
    }

    private static void serve(HttpExchange ex) throws java.io.IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getPath(), "UTF-8").replaceFirst("^/+", "");
        File f = path.contains("..") ? null : new File(files_dir(), path);
        if (f != null && !f.isFile()) f = new File(seed_dir(), path);
        if (f == null || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        SimpleDateFormat http_date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http_date.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http_date.format(new Date(f.lastModified())));
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(200, head ? -1 : f.length());
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(f.toPath(), out);
            }
        }
        ex.close();
    }
}
