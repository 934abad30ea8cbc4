/*
 * Runs a TcpServer and TcpClients over loopback on ports freed just before use, plus one full
 * Service launched on its own thread, and checks echoes, error codes, cancellation, large
 * payloads, notifications and reconnection after a server restart. Client callbacks are
 * asynchronous. They push into the shared queues mAnswers (command answers) and mStates
 * (connection up/down from every client). The helpers connect, send and answer turn those
 * callbacks into blocking polls with 10-second timeouts. Every client and server created is kept
 * in fields so cleanUp can disconnect and stop them after each test. A last test round-trips each
 * content type through TContentSerializerDeserializer.
 */
package com.elrovan.net;

import static org.junit.jupiter.api.Assertions.*;

import com.elrovan.Application.TApplicationContext;
import com.elrovan.Error.TError;
import com.elrovan.Error.TException;
import com.elrovan.TestApp;
import com.elrovan.Utils.CancellationToken;
import com.elrovan.service.Service;

import java.io.File;
import java.io.InvalidClassException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TcpServerClientTest
{
	/**
	 * Started through main. init publishes the instance in sInstance so the test can reach it,
	 * echoes every command's data back, and counts a scheduled tick every 20 ms starting at once.
	 */
	public static class EchoTestService extends Service
	{
		static EchoTestService sInstance;
		final AtomicInteger mTicks = new AtomicInteger();
		int mTaskId;

		public static void main(String[] args) throws Exception
		{
			launch(args);
		}

		@Override
		public void init(String[] args) throws Exception
		{
			super.init(args);
			sInstance = this;
			mTcpServer.setCommandProcessor((code, data, token) -> data);
			mTaskId = addScheduledTask(mTicks::incrementAndGet, 0, 20, TimeUnit.MILLISECONDS);
		}

		void cancelTask()
		{
			cancelScheduledTask(mTaskId, false);
		}
	}

	/**
	 * Each entry is {cmdId, resCode, response} in arrival order, shared by all clients of a test.
	 */
	final BlockingQueue<Object[]> mAnswers = new LinkedBlockingQueue<>();
	/**
	 * One queue for all clients, so entries follow event order rather than client identity.
	 */
	final BlockingQueue<Boolean> mStates = new LinkedBlockingQueue<>();
	final List<TcpClient> mClients = new ArrayList<>();
	TcpServer mServer;

	@BeforeAll
	static void init() throws Exception
	{
		TestApp.Init();
	}

	@AfterEach
	void cleanUp()
	{
		// Clients are disconnected before the server stops.
		mClients.forEach(TcpClient::disconnect);
		if (mServer != null)
			mServer.stop();
	}

	/**
	 * Binding port 0 lets the OS pick a free port, which is released on return so a server can
	 * bind it.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	TcpClient connect(int port) throws Exception
	{
		final TcpClient client = new TcpClient();
		mClients.add(client);
		// The handler is set before connect so the TRUE state cannot be missed.
		client.setConnectionStateHandler(mStates::add);
		client.connect("127.0.0.1", port);
		assertEquals(Boolean.TRUE, mStates.poll(10, TimeUnit.SECONDS));
		assertTrue(client.isConnected());
		return client;
	}

	int send(TcpClient client, Object data) throws Exception
	{
		// Every command uses code 1. The returned id is what the answer's first element is matched
		// against.
		return client.sendCommand((short)1, data, (cmdId, resCode, response) -> mAnswers.add(new Object[] { cmdId, resCode, response }));
	}

	Object[] answer() throws Exception
	{
		final Object[] answer = mAnswers.poll(10, TimeUnit.SECONDS);
		assertNotNull(answer, "no answer");
		return answer;
	}

	int startServer(ICommandProcessor processor) throws Exception
	{
		return startServer(freePort(), processor);
	}

	int startServer(int port, ICommandProcessor processor) throws Exception
	{
		mServer = new TcpServer();
		mServer.setCommandProcessor(processor);
		mServer.start("127.0.0.1", port);
		return port;
	}

	@Test
	void launchedServiceAnswersRunsTasksAndStops() throws Exception
	{
		final int port = freePort();
		// These settings give the service its listening address and the free port the client
		// connects to.
		TApplicationContext.GetInstance().setSettingsValue("service.serverAddress", "127.0.0.1");
		TApplicationContext.GetInstance().setSettingsValue("service.serverPort", port);
		final Thread launched = new Thread(() -> {
			try
			{
				// main runs until the service is stopped, so it needs its own thread. The test
				// joins that thread after stopInstance.
				EchoTestService.main(new String[0]);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		});
		launched.start();

		final TcpClient client = connect(port);
		final int cmdId = send(client, "ping");
		assertArrayEquals(new Object[] { cmdId, EResultCode.OK.getCode(), "ping" }, answer());

		final EchoTestService service = EchoTestService.sInstance;
		// Waiting for two ticks ensures the task is running before it is cancelled. The 100 ms
		// sleep spans five periods with no new tick allowed.
		while (service.mTicks.get() < 2)
			Thread.sleep(10);
		service.cancelTask();
		final int ticks = service.mTicks.get();
		Thread.sleep(100);
		assertEquals(ticks, service.mTicks.get());

		Service.stopInstance(new String[0]);
		launched.join(10000);
		assertFalse(launched.isAlive());
		// Stopping the service must reach the client as a FALSE connection state.
		assertEquals(Boolean.FALSE, mStates.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void commandsInARowErrorsLargeDataAndCancelStayInStep() throws Exception
	{
		final CountDownLatch waiting = new CountDownLatch(1);
		// A TException's code and id reach the client as the result code and a TError. Any other
		// exception becomes ServerError with its message. An unserializable result sends no answer
		// at all.
		final int port = startServer((code, data, token) -> {
			if ("refuse".equals(data))
				throw new TException("refused", (byte)7, "id-7");
			if ("crash".equals(data))
				throw new IllegalStateException("crashed");
			if ("unserializable".equals(data))
				return new Object();
			if ("wait".equals(data))
			{
				waiting.countDown();
				// Polls the token for up to 500 × 10 ms = 5 s.
				for (int i = 0; i < 500 && !token.isCancelled(); i++)
					Thread.sleep(10);
				return token.isCancelled() ? "cancelled" : "not cancelled";
			}
			return data;
		});
		final TcpClient client = connect(port);

		final int first = send(client, "a");
		send(client, "b");
		send(client, "c");
		// Answers to commands sent in a row arrive in send order.
		for (String expected : new String[] { "a", "b", "c" })
			assertEquals(expected, answer()[2]);

		Object[] answer = answer(send(client, "refuse"));
		assertEquals((byte)7, answer[1]);
		assertEquals("refused", ((TError)answer[2]).GetMessage());
		assertEquals("id-7", ((TError)answer[2]).GetErrorUniqueID());
		answer = answer(send(client, "crash"));
		assertEquals(EResultCode.ServerError.getCode(), answer[1]);
		assertEquals("crashed", ((TError)answer[2]).GetMessage());

		send(client, "unserializable");
		// The answer checked here carries next's id, which shows the unserializable command left
		// nothing in the queue.
		assertEquals("next", answer(send(client, "next"))[2]);

		// more than one write takes, sent twice in a row
		final String large = "x".repeat(16 * 1024 * 1024);
		final int largeId = send(client, large);
		// The second large command is sent before the first is answered.
		final int secondId = send(client, large + "y");
		assertEquals(large, answer(largeId)[2]);
		assertEquals(large + "y", answer(secondId)[2]);

		final int waitId = send(client, "wait");
		// Cancel only once the processor is inside the wait loop, so the token is seen as
		// cancelled there.
		assertTrue(waiting.await(10, TimeUnit.SECONDS));
		client.cancelCommand(waitId);
		assertEquals("cancelled", answer(waitId)[2]);

		// Only log text written after this point is searched.
		final int logged = TestApp.ReadLog().length();
		// Cancelling a command already answered must not disturb later commands, but the cancel
		// message is still sent and logged.
		client.cancelCommand(first);
		assertEquals("after cancel", answer(send(client, "after cancel"))[2]);
		assertTrue(TestApp.ReadLog().substring(logged).contains("msg type: CancelCommand"));
	}

	/**
	 * Also checks that the next answer belongs to cmdId.
	 */
	Object[] answer(int cmdId) throws Exception
	{
		final Object[] answer = answer();
		assertEquals(cmdId, answer[0]);
		return answer;
	}

	@Test
	void notificationsReachEveryClientAndStopAndRestartAreSeen() throws Exception
	{
		final int port = startServer((code, data, token) -> data);
		final BlockingQueue<Object> notifications = new LinkedBlockingQueue<>();
		final int clients = 4;
		for (int i = 0; i < clients; i++)
		{
			final TcpClient client = connect(port);
			client.setNotificationListener((code, notification) -> notifications.add(code + ":" + notification));
			send(client, "hello");
			answer();
		}
		// a notification that the clients may not read is skipped
		mServer.notifyClients((short)9, new File("x"));
		// Exactly one "9:news" per client is expected, none from the skipped File.
		mServer.notifyClients((short)9, "news");
		for (int i = 0; i < clients; i++)
			assertEquals("9:news", notifications.poll(10, TimeUnit.SECONDS));

		// Each of the four clients reports FALSE.
		mServer.stop();
		for (int i = 0; i < clients; i++)
			assertEquals(Boolean.FALSE, mStates.poll(10, TimeUnit.SECONDS));

		// The server is restarted on the same port with a "back " prefix, so the answers prove the
		// new server replied. The clients reconnect without any connect call, reporting TRUE four
		// times.
		startServer(port, (code, data, token) -> "back " + data);
		for (int i = 0; i < clients; i++)
			assertEquals(Boolean.TRUE, mStates.poll(10, TimeUnit.SECONDS));
		assertEquals("back again", answer(send(mClients.get(0), "again"))[2]);

		// right after an answer, while its read may still be ending
		final TcpClient client = mClients.get(0);
		for (int i = 0; i < 20; i++)
		{
			// Twenty disconnect/reconnect rounds, each followed straight away by a command.
			client.disconnect();
			client.connect("127.0.0.1", port);
			assertEquals(Boolean.TRUE, mStates.poll(10, TimeUnit.SECONDS));
			assertEquals("back once more", answer(send(client, "once more"))[2]);
		}
		// After those rounds, every client still gets exactly one notification.
		mServer.notifyClients((short)9, "news");
		for (int i = 0; i < clients; i++)
			assertEquals("9:news", notifications.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void serializerRoundTripsEveryContentType() throws Exception
	{
		final TContentSerializerDeserializer serializer = new TContentSerializerDeserializer();
		final XMLConfiguration config = new XMLConfiguration();
		config.setProperty("service.serverPort", 1234);
		final JsonObject json = Json.createObjectBuilder().add("name", "elrovan").add("count", 3).build();
		// Milliseconds since the epoch.
		final Date date = new Date(1234567);
		assertEquals("héllo", serializer.DeserializeFromByteBuffer(ByteBuffer.wrap(serializer.SerializeToByteArray("héllo"))));
		assertNull(serializer.DeserializeFromByteBuffer(ByteBuffer.wrap(serializer.SerializeToByteArray(null))));
		assertEquals(1234, ((HierarchicalConfiguration<?>)serializer.DeserializeFromByteBuffer(
				ByteBuffer.wrap(serializer.SerializeToByteArray(config)))).getInt("service.serverPort"));
		assertEquals(json, serializer.DeserializeFromByteBuffer(ByteBuffer.wrap(serializer.SerializeToByteArray(json))));
		assertEquals(date, serializer.DeserializeFromByteBuffer(ByteBuffer.wrap(serializer.SerializeToByteArray(date))));
		// A File serializes, but deserializing it is rejected with InvalidClassException.
		assertThrows(InvalidClassException.class,
				() -> serializer.DeserializeFromByteBuffer(ByteBuffer.wrap(serializer.SerializeToByteArray(new File("x")))));
	}
}
