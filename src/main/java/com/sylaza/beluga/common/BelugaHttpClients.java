/*
 * Builds the shared client in fixed steps: it maps "http" to plain sockets and "https" to its own
 * TLS factory, pools connections under per-route and total limits, sets a socket read timeout, and
 * gives the pool, the cookie store, the timeout and the user agent to HttpClientBuilder. The built
 * client is then wrapped in BelugaHttpClient together with the same cookie store. TlsSocketFactory
 * first opens a plain TCP socket, then layers TLS over it and runs the handshake before handing
 * the socket to the pool.
 */
package com.sylaza.beluga.common;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the app's HTTP client.
 */
public class BelugaHttpClients {
    /**
     * With 20 in total, at most two routes can use their full 10 at the same time before the total
     * limit holds others back.
     */
    private static final int MAX_CONNECTIONS_PER_ROUTE = 10;
    private static final int MAX_CONNECTIONS = 20;
    /**
     * How long a read may wait for data before it fails; 60 * 1000 gives one minute.
     */
    private static final int SOCKET_TIMEOUT_MS = 60 * 1000;

    /**
     * Returns a client that sends userAgent with every request, keeps its cookies in cookieStore
     * and pools its connections, so that every thread of the app can share it.
     */
    public static BelugaHttpClient newBelugaHttpClient(
            String userAgent, Context context, BelugaCookieStore cookieStore) {
        // Only these two scheme names have a socket factory, so the pool can open connections for
        // http and https URLs alone.
        Registry<ConnectionSocketFactory> socketFactories =
                RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory())
                .build();

        PoolingHttpClientConnectionManager connectionManager =
                new PoolingHttpClientConnectionManager(socketFactories);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        connectionManager.setMaxTotal(MAX_CONNECTIONS);

        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .build();

        // The same cookieStore goes to the builder and to the wrapper, so getCookieStore() returns
        // the store the client reads and writes.
        return new BelugaHttpClient(
                HttpClientBuilder.create()
                        .setConnectionManager(connectionManager)
                        .setDefaultCookieStore(cookieStore)
                        .setDefaultRequestConfig(requestConfig)
                        .setUserAgent(userAgent)
                        .build(),
                cookieStore);
    }

    /**
     * TLS over the platform's default SSL socket factory (and so its trust store), checking that
     * the server certificate names the host. HttpClient's own SSLConnectionSocketFactory is not
     * used because the Android platform classes carry older copies of some org.apache.http.conn.ssl
     * classes that it needs.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            // An unconnected socket; TLS is layered on it only after connectSocket has connected
            // it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                HttpContext context) throws IOException {
            // Uses the socket the pool created when one is given, otherwise creates one here.
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            try {
                // On failure the socket is closed before the exception is rethrown, so a failed
                // connect leaves no open socket behind.
                sock.connect(remoteAddress, connectTimeout);
            } catch (IOException e) {
                sock.close();
                throw e;
            }
            // Passes the host name rather than the resolved address, so the certificate is checked
            // against the name the request used.
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port,
                HttpContext context) throws IOException {
            // The platform default factory, and so the platform trust store, decides which server
            // certificates are accepted.
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose is true, so closing the TLS socket also closes the plain socket beneath
            // it.
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, target, port, true);
            SSLParameters parameters = sslSocket.getSSLParameters();
            // With "HTTPS" endpoint identification, a handshake whose certificate does not name
            // target fails.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            try {
                // The handshake runs now, so a bad certificate or a wrong name fails while
                // connecting rather than on the first write; on failure both sockets are closed.
                sslSocket.startHandshake();
            } catch (IOException e) {
                sslSocket.close();
                throw e;
            }
            return sslSocket;
        }
    }
}
