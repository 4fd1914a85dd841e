// Stand-in for the app's web server (the real one can't be had), for local runs and tests.
// Serves the same handlers over HTTP (127.0.0.1:80) and HTTPS (127.0.0.1:443, certificate from a JKS key store).
// System properties: standin.bind (127.0.0.1), standin.httpPort (80), standin.httpsPort (443, 0 = none),
// standin.keystore (path of the JKS key store), standin.keystorePassword (changeit), standin.mqtt (tcp://localhost:1883).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class Main {
    /** The headers that announce the versions, read by the app's BelugaHttpRequestProcessor. */
    private static final String[] VERSION_HEADERS =
            {"X-Version-Current", "X-Version-Promo", "X-Version-Warning", "X-Version-Force"};

    private final Api api;
    private final MqttPush mqtt;

    private Main(Api api, MqttPush mqtt) {
        this.api = api;
        this.mqtt = mqtt;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String bind = System.getProperty("standin.bind", "127.0.0.1");
        int httpPort = Integer.getInteger("standin.httpPort", 80);
        int httpsPort = Integer.getInteger("standin.httpsPort", 443);
        String keystore = System.getProperty("standin.keystore");
        String password = System.getProperty("standin.keystorePassword", "changeit");
        MqttPush mqtt = new MqttPush(System.getProperty("standin.mqtt", "tcp://localhost:1883"));
        // -Dstandin.versions=current,promo,warning,force: every answer announces these versions.
        String property = System.getProperty("standin.versions");
        String[] versions = property == null ? null : property.split(",");
        if (versions != null && versions.length != VERSION_HEADERS.length) {
            throw new IllegalArgumentException("standin.versions takes current,promo,warning,force: " + property);
        }
        Main main = new Main(new Api(versions), mqtt);

        HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 50);
        http.createContext("/", main::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("stand-in server: http on " + bind + ":" + httpPort);

        if (httpsPort > 0 && keystore != null) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", main::handle);
            https.setExecutor(Executors.newFixedThreadPool(8));
            https.start();
            System.out.println("stand-in server: https on " + bind + ":" + httpsPort);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        List<String[]> pushes = new ArrayList<>();
        Resp resp;
        long timestamp;
        try {
            Req req = Req.parse(exchange);
            synchronized (api) {
                timestamp = api.now();
                try {
                    resp = api.handle(req, timestamp, pushes);
                } catch (HttpError e) {
                    pushes.clear();
                    resp = api.error(e.status, e.getMessage());
                }
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace(System.out);
            pushes.clear();
            timestamp = System.currentTimeMillis() * 1000L;
            resp = Resp.text(500, "internal error\n", "text/plain; charset=utf-8");
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + resp.status);
        try {
            exchange.getResponseHeaders().set("X-Timestamp", Long.toString(timestamp));
            exchange.getResponseHeaders().set("Content-Type", resp.contentType);
            for (int k = 0; api.versions != null && k < VERSION_HEADERS.length; k++) {
                exchange.getResponseHeaders().set(VERSION_HEADERS[k], api.versions[k]);
            }
            for (String[] h : resp.headers) {
                exchange.getResponseHeaders().add(h[0], h[1]);
            }
            if ("HEAD".equals(exchange.getRequestMethod()) || resp.body.length == 0) {
                exchange.sendResponseHeaders(resp.status, -1);
            } else {
                exchange.sendResponseHeaders(resp.status, resp.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(resp.body);
                }
            }
        } finally {
            exchange.close();
        }
        for (String[] push : pushes) {
            mqtt.publish(push[0], push[1]);
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
