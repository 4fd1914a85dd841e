package com.sylaza.beluga.common;

import com.sylaza.beluga.app.VersionUpgradeManager;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Runs the app's HTTP requests on the shared client and reports each one to Flurry under its type
 * (e.g. "getPods"): the elapsed time and the status, or what went wrong. An answer that announces
 * the app's versions hands them on to VersionUpgradeManager.
 */
public class BelugaHttpRequestProcessor {
    /** The headers that announce the current, promo, warning and force versions, in that order. */
    private static final String[] VERSION_HEADERS =
            { "X-Version-Current", "X-Version-Promo", "X-Version-Warning", "X-Version-Force" };

    private final HttpClient httpClient;
    private final BelugaFlurry belugaFlurry;
    private final VersionUpgradeManager versionUpgradeManager;
    /** The versions last handed on, so an unchanged announcement isn't written again. */
    private volatile String[] lastVersions;

    @Inject
    BelugaHttpRequestProcessor(HttpClient httpClient, BelugaFlurry belugaFlurry,
            VersionUpgradeManager versionUpgradeManager) {
        this.httpClient = httpClient;
        this.belugaFlurry = belugaFlurry;
        this.versionUpgradeManager = versionUpgradeManager;
    }

    /**
     * Runs the request and hands the response to responseHandler, whose result is returned. The
     * connection is released when this returns.
     */
    public <T> T execute(String type, HttpUriRequest request,
            final ResponseHandler<? extends T> responseHandler) throws IOException {
        final int[] statusCode = { -1 };
        long start = System.currentTimeMillis();
        try {
            T result = httpClient.execute(request, new ResponseHandler<T>() {
                @Override
                public T handleResponse(HttpResponse response) throws IOException {
                    statusCode[0] = response.getStatusLine().getStatusCode();
                    handOnVersions(response);
                    return responseHandler.handleResponse(response);
                }
            });
            belugaFlurry.reportSuccessfulHttpRequest(
                    type, System.currentTimeMillis() - start, statusCode[0]);
            return result;
        } catch (IOException e) {
            reportFailure(type, start, statusCode[0], e);
            throw e;
        } catch (RuntimeException e) {
            reportFailure(type, start, statusCode[0], e);
            throw e;
        }
    }

    /**
     * Runs the request and returns the response whatever its status. The body is read into memory
     * first, so the connection is released before this returns.
     */
    public HttpResponse execute(String type, HttpUriRequest request) throws IOException {
        long start = System.currentTimeMillis();
        try {
            HttpResponse response = httpClient.execute(request);
            handOnVersions(response);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                response.setEntity(new BufferedHttpEntity(entity));
            }

            int statusCode = response.getStatusLine().getStatusCode();
            long elapsedMs = System.currentTimeMillis() - start;
            if (statusCode >= 400) {
                belugaFlurry.reportServerErrorHttpRequest(type, elapsedMs, statusCode);
            } else {
                belugaFlurry.reportSuccessfulHttpRequest(type, elapsedMs, statusCode);
            }
            return response;
        } catch (IOException e) {
            reportFailure(type, start, -1, e);
            throw e;
        } catch (RuntimeException e) {
            reportFailure(type, start, -1, e);
            throw e;
        }
    }

    /**
     * Sets the versions when the answer carries all four; an answer with none changes nothing.
     */
    private void handOnVersions(HttpResponse response) {
        String[] versions = new String[VERSION_HEADERS.length];
        for (int i = 0; i < versions.length; i++) {
            Header header = response.getFirstHeader(VERSION_HEADERS[i]);
            if (header == null) {
                return;
            }
            versions[i] = header.getValue();
        }
        if (!Arrays.equals(versions, lastVersions)) {
            lastVersions = versions;
            versionUpgradeManager.setVersions(versions[0], versions[1], versions[2], versions[3]);
        }
    }

    /**
     * An error status from the server (400 and up) is a server error; anything else, including a
     * response the handler rejected, is a client error.
     */
    private void reportFailure(String type, long start, int statusCode, Exception e) {
        long elapsedMs = System.currentTimeMillis() - start;
        if (e instanceof HttpResponseException) {
            statusCode = ((HttpResponseException) e).getStatusCode();
        }
        if (statusCode >= 400) {
            belugaFlurry.reportServerErrorHttpRequest(type, elapsedMs, statusCode);
        } else if (statusCode >= 0) {
            belugaFlurry.reportClientErrorHttpRequest(
                    type, elapsedMs, BelugaFlurry.HttpRequestFailureReason.OTHER, e);
        } else if (e instanceof IOException) {
            belugaFlurry.reportClientErrorHttpRequest(
                    type, elapsedMs, BelugaFlurry.HttpRequestFailureReason.IO_EXCEPTION, e);
        } else {
            belugaFlurry.reportClientErrorHttpRequest(
                    type, elapsedMs, BelugaFlurry.HttpRequestFailureReason.OTHER_EXCEPTION, e);
        }
    }
}
