/*
 * Runs either as a service that answers each command by returning its data unchanged, or, when the
 * first argument is "send", as a client that sends the remaining arguments to a running instance.
 * The service counts answered commands in an atomic counter, and a scheduled task reads it each
 * second to notify connected clients. In client mode three latches order the steps: connect, wait
 * for one answer per text, then print the first notification and disconnect.
 */
import com.elrovan.Application.TApplicationContext;
import com.elrovan.Error.TError;
import com.elrovan.Error.TException;
import com.elrovan.Utils.CancellationToken;
import com.elrovan.net.ICommandProcessor;
import com.elrovan.net.TcpClient;
import com.elrovan.service.Service;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;

/**
 * Example service on the library: answers each command with its data and notifies its clients
 * every second of the number of commands answered. "send TEXT..." runs it as a caller instead.
 */
public class EchoService extends Service implements ICommandProcessor
{
	@Override
	public void init(String[] args) throws Exception
	{
		new TApplicationContext().Init("EchoService", args);
		super.init(args);
		// This object becomes the inherited server's command processor, so incoming commands reach
		// processCommand.
		mTcpServer.setCommandProcessor(this);
		addScheduledTask(() -> {
			try
			{
				mTcpServer.notifyClients((short)1, "answered " + mAnswered.get());
			}
			catch(Exception ex)
			{
				// A failed broadcast is caught and logged here, so no exception leaves the
				// scheduled task.
				LogManager.getLogger(EchoService.class).error("notifyClients failed", ex);
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	@Override
	public Object processCommand(short commandCode, Object commandData, CancellationToken cancellator) throws Exception
	{
		// Null data and data whose text is empty are refused and not counted; a single space has
		// non-empty text and is echoed back.
		if (commandData == null || commandData.toString().isEmpty())
		{
			throw new TException((byte)5, "empty command refused");
		}
		mAnswered.incrementAndGet();
		return commandData;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length > 0 && "send".equals(args[0]))
		{
			send(args);
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try
			{
				stopInstance(args);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}));
		launch(args);
	}

	private static void send(String[] args) throws Exception
	{
		TApplicationContext context = new TApplicationContext();
		context.Init("EchoService", args);
		CountDownLatch connected = new CountDownLatch(1);
		// One count per text after "send": "send a b" gives 2, while a bare "send" gives zero and
		// the wait returns at once.
		CountDownLatch answers = new CountDownLatch(args.length - 1);
		CountDownLatch notified = new CountDownLatch(1);
		TcpClient client = new TcpClient();
		client.setConnectionStateHandler((isConnected) -> {
			if (isConnected)
				connected.countDown();
		});
		client.connect(context.getSettingsValue("service.serverAddress"),
				Integer.parseInt(context.getSettingsValue("service.serverPort")));
		if (!connected.await(10, TimeUnit.SECONDS))
			throw new Exception("no connection");
		for (int i = 1; i < args.length; i++)
		{
			client.sendCommand((short)1, args[i], (cmdId, resCode, response) -> {
				Object shown = (response instanceof TError) ? ((TError)response).GetMessage() : response;
				System.out.println("answer " + cmdId + " code " + resCode + ": " + shown);
				answers.countDown();
			});
		}
		// Waits at most 10 seconds; on timeout it goes on without the missing answers.
		answers.await(10, TimeUnit.SECONDS);
		// The listener is set only after the answers, and the count check prints just the first
		// notification; later ones only count down a latch already at zero.
		client.setNotificationListener((commandCode, notification) -> {
			if (notified.getCount() > 0)
				System.out.println("notification " + commandCode + ": " + notification);
			notified.countDown();
		});
		notified.await(10, TimeUnit.SECONDS);
		client.disconnect();
	}

	private AtomicInteger mAnswered = new AtomicInteger();
}
