/*
 * Builds Apache HttpClient instances that share process-wide retry, SSL and pooling objects, each
 * created on first use and kept in a static field. Both factories set TLS from the JVM's default
 * SSL context with the default hostname verifier, an IOException retry handler that keeps retrying
 * while the execution count is below 50, and a retry strategy for 503 responses. The pooling
 * factory also attaches a single static connection pool. It marks that pool as shared, so closing
 * one client leaves the pool open for the other clients built from it.
 */
package com.elrovan.Utils;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultServiceUnavailableRetryStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

public class Http {

    private static HttpRequestRetryHandler _retryHandler = null;
    private static HostnameVerifier _hostNameVerifier = null;
    private static SSLConnectionSocketFactory _SSLConnectionSocketFactory = null;
    private static ServiceUnavailableRetryStrategy _serviceUnavailableRetryStrategy = null;
    private static PoolingHttpClientConnectionManager _poolingConnectionManager = null;

    public static CloseableHttpClient createPoolingHttpClient() throws Exception {
        return configureSSL(HttpClientBuilder.create())
                .setConnectionManager(createPoolingHttpClientConnectionManager())
                .setRetryHandler(getRetryHandler())
                .setConnectionManagerShared(true)
                .setServiceUnavailableRetryStrategy(getServiceUnavailableRetryStrategy())
                .build();
    }

    public static CloseableHttpClient createHttpClient() throws Exception {
        return configureSSL(HttpClientBuilder.create())
                .setRetryHandler(getRetryHandler())
                .setServiceUnavailableRetryStrategy(getServiceUnavailableRetryStrategy())
                .build();
    }

    static class RequestRetryHandler extends DefaultHttpRequestRetryHandler {

        public RequestRetryHandler()
        {
            this(10);
        }

        public RequestRetryHandler(int retryCnt) {
            // Passing false means requests that were already sent are not retried, and the empty
            // list means no IOException class is excluded from retry.
            super(retryCnt, false, Arrays.asList());
        }
    };

    static class HttpRetryHandler implements HttpRequestRetryHandler {
        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            // Ignores the exception and the request, so any IOException on any request is retried
            // until executionCount reaches 50.
            return executionCount < 50;
        }
    };

    private static HttpRequestRetryHandler getRetryHandler() {
        if(_retryHandler == null)
        {
            _retryHandler = new HttpRetryHandler();
        }
        return _retryHandler;
    }

    private static ServiceUnavailableRetryStrategy getServiceUnavailableRetryStrategy() {
        if(_serviceUnavailableRetryStrategy == null)
        {
            // Allows up to 15 retries of a 503 response, waiting 500 ms before each one.
            _serviceUnavailableRetryStrategy = new DefaultServiceUnavailableRetryStrategy(15, 500);
        }
        return _serviceUnavailableRetryStrategy;
    }

    private static HttpClientConnectionManager createPoolingHttpClientConnectionManager()
    {
        if(_poolingConnectionManager == null)
        {
            _poolingConnectionManager = new PoolingHttpClientConnectionManager();
            // Caps connections at 100 to any single route and 200 in total across every client
            // that shares this pool.
            _poolingConnectionManager.setDefaultMaxPerRoute(100);
            _poolingConnectionManager.setMaxTotal(200);
        }
        return _poolingConnectionManager;
    }

    private static HttpClientBuilder configureSSL(HttpClientBuilder httpClientBuilder) throws Exception {
        if(_hostNameVerifier == null)
        {
            _hostNameVerifier = new DefaultHostnameVerifier();
        }

        if(_SSLConnectionSocketFactory == null) {
            // Uses the JVM's default SSL context, so the default trust store decides which server
            // certificates are accepted.
            _SSLConnectionSocketFactory = new SSLConnectionSocketFactory(SSLContexts.createDefault(), _hostNameVerifier);
        }

        return httpClientBuilder.setSSLSocketFactory(_SSLConnectionSocketFactory).setSSLHostnameVerifier(_hostNameVerifier);
    }

}
