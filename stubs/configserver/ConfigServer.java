/*
 * Stand-in for the remote config server of ConfigFetchTask (https://config.example/app/index.php): answers
 * GET on that path with a file's JSON, over TLS with a keytool PKCS12 key for config.example (password
 * changeit). It is the app's https proxy. Start: java stubs/configserver/ConfigServer.java PORT FILE KEYSTORE
 */
package configserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class ConfigServer {

    public static ServerSocket start(int port, Path json, Path keystore) throws Exception {
        final char[] password = "changeit".toCharArray();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket tunnel = server.accept()) {
                    // the proxy request (CONNECT config.example:443), then the GET through TLS
                    readHead(tunnel.getInputStream());
                    tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(tunnel, "config.example", 443, true)) {
                        socket.setUseClientMode(false);
                        final boolean found = readHead(socket.getInputStream()).startsWith("GET /app/index.php ");
                        final byte[] body = found ? Files.readAllBytes(json) : new byte[0];
                        final OutputStream out = socket.getOutputStream();
                        out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                                + "\r\nContent-Length: " + body.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(body);
                    }
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        return server;
    }

    private static String readHead(InputStream in) throws IOException {
        final StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            final int c = in.read();
            if (c < 0) {
                throw new IOException("connection closed");
            }
            head.append((char) c);
        }
        return head.toString();
    }

    public static void main(String[] args) throws Exception {
        final ServerSocket server = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("config server on 127.0.0.1:" + server.getLocalPort());
    }
}
