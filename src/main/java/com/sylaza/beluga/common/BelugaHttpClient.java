/*
 * Wraps another HttpClient and forwards each call to it unchanged, adding only getCookieStore(),
 * which the HttpClient interface lacks. The two fields are fixed at construction, so the wrapper
 * keeps no other state of its own.
 */
package com.sylaza.beluga.common;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The app's one HTTP client, made by BelugaHttpClients. It may be used from several threads at
 * once, and it keeps its cookies, the login cookie among them, in the store getCookieStore()
 * returns.
 */
public class BelugaHttpClient implements HttpClient {
    /**
     * The client built by HttpClientBuilder; every method below passes its arguments straight to
     * it.
     */
    private final HttpClient client;
    /**
     * Held here because the built client does not expose its store; BelugaHttpClients passes in
     * the same store it gave the builder as the default, so cookies the client receives appear
     * here.
     */
    private final CookieStore cookieStore;

    /**
     * Package-private, so only code in this package builds it; the store passed in must be the one
     * the client really uses, or getCookieStore() would show a different set of cookies.
     */
    BelugaHttpClient(HttpClient client, CookieStore cookieStore) {
        this.client = client;
        this.cookieStore = cookieStore;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * These two methods are deprecated in the HttpClient interface but still required by it, so
     * they are forwarded like the rest.
     */
    @SuppressWarnings("deprecation")
    @Override
    public HttpParams getParams() {
        return client.getParams();
    }

    @SuppressWarnings("deprecation")
    @Override
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // As with every overload that returns an HttpResponse, the pooled connection stays taken
        // until the caller consumes or closes the response entity.
        return client.execute(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return client.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return client.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException {
        return client.execute(target, request, context);
    }

    /**
     * The overloads taking a ResponseHandler free the connection themselves once the handler
     * returns.
     */
    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException {
        return client.execute(request, responseHandler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
            HttpContext context) throws IOException {
        return client.execute(request, responseHandler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler) throws IOException {
        return client.execute(target, request, responseHandler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
        return client.execute(target, request, responseHandler, context);
    }
}
