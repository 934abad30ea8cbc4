/*
 * Runs a local HTTP server to test the library's clients and cancellable requests. "/hello"
 * answers at once, "/busy" answers 503 on its first call and 200 after, and "/slow" holds its
 * request until released. The mHeld latch tells a test that the server holds "/slow", and mRelease
 * lets the handler finish; stop releases it before shutting the server down.
 */
package com.elrovan.Utils;

import static org.junit.jupiter.api.Assertions.*;

import com.elrovan.TestApp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpTest
{
	static HttpServer mServer;
	static String mBase;
	/**
	 * Counts "/busy" calls over the class's lifetime; only its first call gets 503.
	 */
	static final AtomicInteger mBusyCalls = new AtomicInteger();
	static final CountDownLatch mHeld = new CountDownLatch(1);
	static final CountDownLatch mRelease = new CountDownLatch(1);

	/**
	 * The exact body length is sent in the headers before the body is written.
	 */
	static void answer(HttpExchange exchange, int code, String body) throws java.io.IOException
	{
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@BeforeAll
	static void start() throws Exception
	{
		TestApp.Init();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/hello", (exchange) -> answer(exchange, 200, "hello"));
		mServer.createContext("/busy", (exchange) -> answer(exchange, mBusyCalls.getAndIncrement() == 0 ? 503 : 200, "ready"));
		mServer.createContext("/slow", (exchange) -> {
			mHeld.countDown();
			try
			{
				// Held at most 10 seconds, so the handler ends even if nothing releases it.
				mRelease.await(10, TimeUnit.SECONDS);
			}
			catch(InterruptedException ex)
			{
			}
			answer(exchange, 200, "late");
		});
		// A thread pool so a held "/slow" handler doesn't block other requests.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@AfterAll
	static void stop()
	{
		// Released first so a held handler can answer before the server stops.
		mRelease.countDown();
		mServer.stop(0);
	}

	static String get(CloseableHttpClient client, String path) throws Exception
	{
		try (CloseableHttpResponse response = client.execute(new HttpGet(mBase + path)))
		{
			// Returns "status body", for example "200 hello".
			return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
		}
	}

	@Test
	void clientsFetchAndRetryAServiceUnavailableAnswer() throws Exception
	{
		try (CloseableHttpClient client = Http.createHttpClient())
		{
			assertEquals("200 hello", get(client, "/hello"));
		}
		try (CloseableHttpClient client = Http.createPoolingHttpClient())
		{
			assertEquals("200 ready", get(client, "/busy"));
			// Two calls mean the pooling client retried the 503 once and returned the 200.
			assertEquals(2, mBusyCalls.get());
		}
	}

	@Test
	void cancelledTokenAbortsTheRunningRequest() throws Exception
	{
		final CancellationToken token = new CancellationToken();
		new Thread(() -> {
			try
			{
				// Cancels only once the server holds the request, so the cancel hits a running
				// request.
				mHeld.await(10, TimeUnit.SECONDS);
			}
			catch(InterruptedException ex)
			{
			}
			token.cancel();
		}).start();
		try (CloseableHttpClient client = Http.createHttpClient())
		{
			final long started = System.nanoTime();
			assertThrows(Exception.class, () -> HttpRequest.execute(client, new HttpGet(mBase + "/slow"), token));
			// The call must fail within 5 seconds, well before the handler's 10-second hold ends.
			assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(5));
		}
	}
}
