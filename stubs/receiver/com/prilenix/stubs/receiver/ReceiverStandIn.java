/*
 * Stand-in for the receiving computer (see README). FTP through Apache FtpServer: user "prilenix",
 * the pairing code as password, files stored in the receive folder, passive mode. HTTP on 18888:
 * GET /receiver/status?token= answers 401 on a wrong code, else {"ready":…,"ftp":…} (ready once
 * the folder exists); POST /receiver/client/heartbeat checks X-Prilenix-Token. It prints every
 * heartbeat and stored file, and binds 127.0.0.1 unless told another address.
 */
package com.prilenix.stubs.receiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReceiverStandIn implements AutoCloseable {
    private final String code;
    private final File folder;
    private final HttpServer http;
    private final FtpServer ftp;
    private final int ftpPort;
    private final AtomicInteger heartbeats = new AtomicInteger();

    /** Usage: CODE FOLDER [--bind ADDRESS] [--http PORT] [--ftp PORT]. */
    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1";
        int httpPort = 18888;
        int ftpPort = 2121;
        for (int i = 2; i + 1 < args.length; i += 2) {
            if (args[i].equals("--bind")) bind = args[i + 1];
            if (args[i].equals("--http")) httpPort = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--ftp")) ftpPort = Integer.parseInt(args[i + 1]);
        }
        ReceiverStandIn receiver = new ReceiverStandIn(args[0], new File(args[1]), bind, httpPort, ftpPort);
        log("receiver on http://" + bind + ":" + receiver.httpPort() + ", FTP " + receiver.ftpPort()
                + ", folder " + receiver.folder.getAbsolutePath());
        Thread.currentThread().join();
    }

    /** Port 0 picks free ports. */
    public ReceiverStandIn(String code, File folder, String bind, int httpPort, int ftpPort) throws Exception {
        this.code = code;
        this.folder = folder.getAbsoluteFile();
        this.ftpPort = ftpPort == 0 ? freePort(bind) : ftpPort;
        ftp = ftpServer(bind);
        ftp.start();
        http = HttpServer.create(new InetSocketAddress(bind, httpPort), 0);
        http.createContext("/receiver/status", this::status);
        http.createContext("/receiver/client/heartbeat", this::heartbeat);
        http.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int ftpPort() {
        return ftpPort;
    }

    public int heartbeats() {
        return heartbeats.get();
    }

    @Override
    public void close() {
        http.stop(0);
        ftp.stop();
    }

    private FtpServer ftpServer(String bind) throws FtpException {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(bind);
        listener.setPort(ftpPort);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(bind);
        data.setPassiveExternalAddress(bind);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        BaseUser user = new BaseUser();
        user.setName("prilenix");
        user.setPassword(code);
        user.setHomeDirectory(folder.getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));

        FtpServerFactory server = new FtpServerFactory();
        server.addListener("default", listener.createListener());
        server.setUserManager(users.createUserManager());
        server.getUserManager().save(user);
        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("log", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
                File stored = new File(folder, request.getArgument());
                log("stored " + stored.getName() + " (" + stored.length() + " bytes)");
                return FtpletResult.DEFAULT;
            }
        });
        // The server empties this map when it stops, so it must be a mutable one.
        server.setFtplets(ftplets);
        return server.createServer();
    }

    private void status(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String token = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("token=")) token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        if (!code.equals(token)) {
            reply(exchange, 401, "{\"error\":\"invalid pairing code\"}");
            return;
        }
        reply(exchange, 200, "{\"ready\":" + folder.isDirectory() + ",\"ftp\":" + ftpPort + "}");
    }

    private void heartbeat(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream input = exchange.getRequestBody()) {
            body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!"POST".equals(exchange.getRequestMethod())
                || !code.equals(exchange.getRequestHeaders().getFirst("X-Prilenix-Token"))) {
            reply(exchange, 401, "{\"error\":\"invalid pairing code\"}");
            return;
        }
        heartbeats.incrementAndGet();
        log("heartbeat " + body);
        reply(exchange, 200, "{\"ok\":true}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static int freePort(String bind) throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName(bind))) {
            return socket.getLocalPort();
        }
    }

    private static void log(String line) {
        System.out.println("[receiver " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + line);
    }
}
