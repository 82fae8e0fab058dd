/*
 * Stand-in for the game's server behind https://conquest.example/conquest/v1: a small HTTPS server
 * on 127.0.0.1 port 443, with the certificate for conquest.example in stubs/conquest.p12. It
 * answers a POSTed message with "received " and the message, and refuses an empty message with 400.
 * Started by itself from the project root: java stubs/game/conquest/galaxy/ConquestServer.java
 */
package game.conquest.galaxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ConquestServer {
    public static void main(final String[] args) throws IOException, GeneralSecurityException {
        start(ConquestServer::reply);
    }

    /** Serves the handler on /conquest/v1 over HTTPS at 127.0.0.1:443 until stopped. */
    static HttpsServer start(final HttpHandler handler)
            throws IOException, GeneralSecurityException {
        final var password = "conquest".toCharArray();
        final var keys = KeyStore.getInstance("PKCS12");
        try (final var in = new FileInputStream("stubs/conquest.p12")) { keys.load(in, password); }
        final var keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        final var tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        final var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/conquest/v1", handler);
        server.start();
        return server;
    }

    static void reply(final HttpExchange exchange) throws IOException {
        final var message =
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        if (!"POST".equals(exchange.getRequestMethod()) || message.isEmpty())
            exchange.sendResponseHeaders(message.isEmpty() ? 400 : 405, -1);
        else {
            final var body = ("received " + message).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
