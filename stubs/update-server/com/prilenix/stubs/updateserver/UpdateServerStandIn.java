/*
 * Stand-in for the update server (see README): https://photo-updates.example on 127.0.0.1:443
 * with the self-signed certificate keys.sh makes. /releases/android/<name> and
 * /downloads/android/<name> are served from one folder (latest.json, the APK files).
 */
package com.prilenix.stubs.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServerStandIn implements AutoCloseable {
    private final File folder;
    private final HttpsServer server;

    /** Usage: FOLDER KEYSTORE.p12 (password "changeit"). */
    public static void main(String[] args) throws Exception {
        new UpdateServerStandIn(new File(args[0]), new File(args[1]), 443);
        System.out.println("[update server] https://photo-updates.example on 127.0.0.1:443 serving "
                + new File(args[0]).getAbsolutePath());
        Thread.currentThread().join();
    }

    public UpdateServerStandIn(File folder, File keyStore, int port) throws Exception {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/releases/android/", exchange -> serve(exchange, "/releases/android/"));
        server.createContext("/downloads/android/", exchange -> serve(exchange, "/downloads/android/"));
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange, String prefix) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        File file = new File(folder, name);
        System.out.println("[update server] GET " + exchange.getRequestURI().getPath());
        if (name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream output = exchange.getResponseBody()) {
            Files.copy(file.toPath(), output);
        }
    }
}
