/*
 * Stand-in for the remote config server that ConfigFetchTask asks (http://config.example/app/index.php):
 * answers GET on that path with the JSON of a file. The app reaches it through the JVM's http.proxyHost
 * and http.proxyPort properties. Start: java stubs/configserver/ConfigServer.java PORT FILE
 */
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigServer {

    public static HttpServer start(int port, Path json) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/index.php", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                final byte[] body = Files.readAllBytes(json);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("config server on 127.0.0.1:" + server.getAddress().getPort());
    }
}
