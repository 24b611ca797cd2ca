// Stand-in for the two servers the app fetches from, which can't be had here: the update host
// (updates.example) and the storage host (*.aliyuncs.com). One small HTTPS host, on this
// machine, that serves the files of a folder. The app reaches it by settings alone: a JDK hosts
// file (-Djdk.net.hosts.file) maps the names to 127.0.0.1, and a trust store
// (-Djavax.net.ssl.trustStore) trusts its self-signed certificate.
//
// Run: java stubs/host/com/garratix/room/stubs/StandInHost.java FOLDER KEYSTORE.p12 PASSWORD [PORT]
package com.garratix.room.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInHost {
    private StandInHost() {}

    /** Serves FOLDER/path for GET /path on 127.0.0.1:port; anything outside it or missing is 404. */
    public static HttpsServer start(File folder, File keystore, char[] password, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toPath().toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            try (exchange) {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root)
                        || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(new File(args[0]), new File(args[1]), args[2].toCharArray(), port);
        System.out.println("Serving " + args[0] + " on https://127.0.0.1:" + port);
    }
}
