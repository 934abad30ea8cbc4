/*
 * Runs a TCP server on NIO asynchronous channels: it reads length-prefixed messages, hands each
 * command to the command processor, writes framed responses back, and can push notifications to
 * every connected client. For each connection a Client alternates readHeader and readData through
 * ReadHandler, reading a 4-byte big-endian size, then a body of that many bytes, then the next
 * header. Commands run on the client's own single-thread executor, so reading goes on meanwhile.
 * Replies go through send and WriteHandler, which keep at most one write outstanding per channel
 * and queue the rest. start initializes the serializer and opens the listener; stop closes both
 * and destroys the serializer.
 */
package com.elrovan.net;

import com.elrovan.Error.TError;
import com.elrovan.Error.TException;
import com.elrovan.Utils.CancellationToken;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpServer 
{
	/**
	 * Turns command payloads into objects and result objects into bytes; one instance is shared by
	 * every client and by their executor threads.
	 */
	protected TContentSerializerDeserializer mContentSerializerDeserializer = null;
	
	public TcpServer()
	{
		mUtf8 = Charset.forName("UTF-8");
		mContentSerializerDeserializer = new TContentSerializerDeserializer();
	}
	
	public void setCommandProcessor(ICommandProcessor value) { mCommandProcessor = value; }
	
	/**
	 * Returns as soon as the first accept is issued; connections are then handled by AcceptHandler
	 * on I/O threads, and the serializer must be initialized before any of them can deliver a
	 * command.
	 */
	public void start(String serverAddress, int port) throws Exception
	{
		mContentSerializerDeserializer.Init();
		if (serverAddress == null)
		{
			// A null address binds to every local interface on the given port.
			_listener = AsynchronousServerSocketChannel.open().bind(new InetSocketAddress(port));
		}
		else
		{
			_listener = AsynchronousServerSocketChannel.open().bind(new InetSocketAddress(serverAddress, port));
		}
		mLogger.info("mListener.getLocalAddress() " + _listener.getLocalAddress().toString());
		_listener.accept(null, new AcceptHandler());
	}
	
	public void stop()
	{
		try
		{
			if (_listener != null)
			{
				// Closing the listener makes the pending accept end in AcceptHandler.failed, which
				// only logs.
				_listener.close();
			}
			
			// a copy, since each closed channel's failed read removes its client from _clients
			for (Client c : new ArrayList<Client>(_clients))
			{
				c.channel.close();
			}
			// Destroyed last, after the channels are closed, though executor tasks may still be
			// finishing.
			mContentSerializerDeserializer.Destroy();
		}
		catch(Exception ex)
		{
			mLogger.error("stop() failed.", ex);
		}
	}
	
	
	/**
	 * Each accepted connection becomes a Client whose read loop starts at once; accept is then
	 * issued again for the next one.
	 */
	class AcceptHandler implements CompletionHandler<AsynchronousSocketChannel, Void> 
	{

		@Override
		public void completed(AsynchronousSocketChannel channel, Void attachment) 
		{
			mLogger.info("New connection accepted");
			Client newClient = new Client(channel);
			_clients.add(newClient);
			newClient.readHeader();
			_listener.accept(null, this); // Move on to the next connection
		}

		@Override
		public void failed(Throwable exc, Void attachment) 
		{
			// Accept is not issued again here, so after any failure, including the one caused by
			// closing the listener, no new connections are taken.
			mLogger.error("Accept failed.", exc);
		}
		
	}
	
	/**
	 * Finishes one write and starts the next, so a channel never has two writes pending, which
	 * AsynchronousSocketChannel would reject.
	 */
	class WriteHandler implements CompletionHandler<Integer, Client> 
	{
		@Override
		public void completed(Integer result, Client client) 
		{
			try
			{
				// A zero or negative byte count drops the connection.
				if (result <= 0)
				{
					closeClient(client);
				}
				else
				{
					mLogger.info(result + " bytes written");
					// Holds the same monitor as send, so a send arriving now either sees isWriting
					// true and queues, or finds the queue already drained and writes itself.
					synchronized (client)
					{
						// the rest of a message that one write didn't take goes before the next message
						if (!client.writeData.hasRemaining())
						{
							client.writeData = client.sendQueue.poll();
						}
						// Clearing isWriting when the queue is empty lets the next send start a
						// write directly.
						client.isWriting = (client.writeData != null);
						if (client.isWriting)
						{
							client.channel.write(client.writeData, client, client.writeHandler);
						}
					}
				}
			}
			catch(Exception ex)
			{
				mLogger.error("WriteHandler() failed.", ex);
			}
		}

		@Override
		public void failed(Throwable exc, Client client) 
		{
			mLogger.error("Write failed.", exc);
			closeClient(client);
		}
	}

	/**
	 * Drives each client's read loop: it refills partial reads, grows the body buffer, and on a
	 * complete header or body either starts the body read or dispatches the message and starts the
	 * next header.
	 */
	class ReadHandler implements CompletionHandler<Integer, Client> 
	{

		@Override
		public void completed(Integer result, Client client) 
		{
			try
			{
				if (result <= 0)
				{
					closeClient(client);
				}
				else
				{
					mLogger.info(result + " bytes read client.data.hasRemaining() " + client.data.hasRemaining());
					// A short read leaves room in the buffer, so the same buffer is read into
					// again until it is full.
					if (client.data.hasRemaining())
					{
						mLogger.info("read rest-------");
						client.channel.read(client.data, client, this);
					}
					else if (!client.isReadingHeader && client.data.capacity() < client.expectedSize)
					{
						// The body buffer is full but smaller than the announced size; e.g. for
						// 200000 bytes it goes 65536, then 131072, then 200000.
						client.growData();
						client.channel.read(client.data, client, this);
					}
					else
					{
						// Only the position is reset; the limit stays at capacity, which equals
						// the message size here.
						client.data.position(0);
						if (client.isReadingHeader)
						{
							client.readData(client.data.getInt());
							// readData has already started the body read, so the header path must
							// not fall through to readHeader.
							return;
						}
						else
						{
							if (mCommandProcessor != null)
							{
								// Body layout: 1 type byte and a 4-byte id, then for a command a
								// 2-byte code and the serialized payload up to the end of the
								// buffer.
								EMessageType msgType = EMessageType.fromByte(client.data.get());
								int cmdId = client.data.getInt();
								mLogger.info("msg type: " + msgType);
								switch(msgType)
								{
								case Command:
									{
										short commandCode = client.data.getShort();
										// Captured locally because readHeader below replaces
										// client.data before the task is likely to run.
										ByteBuffer data = client.data;
										// the client's commands run one after another, while its next messages,
										// a cancel among them, are read
										client.commands.execute(() ->
										{
											// Result code stays OK unless an exception replaces
											// it.
											byte resCode = EResultCode.OK.getCode();
											Object responseObj = null;
											try
											{
												client.processingCmdId = cmdId;
												// Reset before each command so a cancel meant for an
												// earlier command does not affect this one.
												client.cancelToken.reset();
												responseObj = mCommandProcessor.processCommand(commandCode,
														mContentSerializerDeserializer.DeserializeFromByteBuffer(data), 
														client.cancelToken);
											}
											catch(TException ex)
											{
												mLogger.error("TException processCommand " + ex.GetErrorCode()
													+ " [" + ex.getMessage()+ "]"
													+ " errorUniqueID [" + ex.GetErrorUniqueID() + "]", ex);
												// The exception's own error object and code become
												// the response.
												responseObj = ex.GetError();
												resCode = ex.GetErrorCode();
											}
											catch(Exception ex)
											{
												mLogger.error("Command processing failed.", ex);
												resCode = EResultCode.ServerError.getCode();
												responseObj = new TError(resCode, ex.getMessage());
											}
											finally
											{
												// Cleared before sending, so a cancel that arrives
												// during the send is ignored.
												client.processingCmdId = -1;
											}
											// A null result with no exception produces no response
											// at all.
											if (responseObj != null)
											{
												try
												{
													client.send(client.prepareResponse(cmdId, resCode, mContentSerializerDeserializer.SerializeToByteArray(responseObj)));
												}
												catch(Exception ex)
												{
													mLogger.error("Response failed.", ex);
												}
											}
										});
									}
									break;
								case CancelCommand:
									// Only the command now running can be cancelled; a cancel for
									// a queued or finished command is dropped.
									if (client.processingCmdId == cmdId)
									{
										client.cancelToken.cancel();
									}
									break;
								default:
									break;
								}
							}
						}
						// When no command processor is set, the body is read and discarded, and
						// reading continues.
						client.readHeader();
					}
				}
			}
			catch(Exception ex)
			{
				mLogger.error("ReadHandler() failed.", ex);
				closeClient(client);
			}
		}

		@Override
		public void failed(Throwable exc, Client client) 
		{
			mLogger.error("Read failed.", exc);
			closeClient(client);
		}
	}

	/**
	 * Closing the channel makes any pending read or write fail, which calls this again; the second
	 * close, shutdown and remove change nothing more.
	 */
	private void closeClient(Client client)
	{
		try
		{
			client.channel.close();
		}
		catch(Exception ex)
		{
			mLogger.error("closeClient() failed.", ex);
		}
		// shutdown refuses new commands but lets those already queued run.
		client.commands.shutdown();
		_clients.remove(client);
	}
	
	
	/**
	 * Per-connection state shared by the I/O threads and the client's command executor.
	 */
	class Client
	{
		AsynchronousSocketChannel channel;
		ByteBuffer data;
		boolean isReadingHeader;
		boolean isWriting;
		
		ReadHandler readHandler;
		WriteHandler writeHandler;
		Queue<ByteBuffer> sendQueue;
		ByteBuffer writeData;
		ExecutorService commands;
		
		/**
		 * Written on the executor thread and read on I/O threads to match cancel requests; -1
		 * means no command is running.
		 */
		volatile int processingCmdId;
		CancellationToken cancelToken;
		/**
		 * Body length from the last header; the buffer may start smaller than this and is grown.
		 */
		int expectedSize;
		
		public Client(AsynchronousSocketChannel channel)
		{
			this.channel = channel;
			data = null;
			isReadingHeader = true;
			isWriting = false;
			readHandler = new ReadHandler();
			writeHandler = new WriteHandler();
			sendQueue = new ConcurrentLinkedQueue<ByteBuffer>();
			processingCmdId = -1;
			cancelToken = new CancellationToken();
			commands = Executors.newSingleThreadExecutor();
		}

		public ByteBuffer prepareResponse(int msgId, byte resCode, byte[] bytes)
		{
			// 4 bytes: size of a full message
			// next bytes: 1 byte: message type (EMessageType..)
			// 4 bytes: msgId
			// 1 byte: result code (EResultCode..)
			// all other bytes: message payload
			
			int size = 1 + 4 + 1 + bytes.length; // type + msgId + resCode + payload
			// The size field excludes its own 4 bytes; a 10-byte payload gives size 16 in a
			// 20-byte buffer.
			ByteBuffer buf = ByteBuffer.allocate(4 + size);
			buf.putInt(size);
			buf.put(EMessageType.Response.getCode());
			buf.putInt(msgId);
			buf.put(resCode);
			buf.put(bytes);
			// Flipped so the buffer's position and limit cover exactly the frame for writing.
			buf.flip();
			return buf;
		}

		public ByteBuffer prepareResponse(int msgId, byte resCode, String response)
		{
			// 4 bytes: size of a full message
			// next bytes: 1 byte: message type (EMessageType..)
			// 4 bytes: msgId
			// 1 byte: result code (EResultCode..)
			// all other bytes: message text
			
			byte[] bytes = response.getBytes(mUtf8);
			int size = 1 + 4 + 1 + bytes.length; // type + msgId + resCode + response
			ByteBuffer buf = ByteBuffer.allocate(4 + size);
			buf.putInt(size);
			buf.put(EMessageType.Response.getCode());
			buf.putInt(msgId);
			buf.put(resCode);
			buf.put(bytes);
			buf.flip();
			return buf;
		}

		public ByteBuffer prepareNotification(short commandCode, byte[] bytes)
		{
			// 4 bytes: size of a full message
			// next bytes: 1 byte: message type (EMessageType..)
			// 2 bytes: command code of Notification response body
			// all other bytes: notification response body
			
			int size = 1 + 2 + bytes.length; // type + cmdCode + payload
			// Size counts the type byte, the 2-byte code and the payload; a 10-byte payload gives
			// 13.
			ByteBuffer buf = ByteBuffer.allocate(4 + size);
			buf.putInt(size);
			buf.put(EMessageType.Notification.getCode());
			buf.putShort(commandCode);
			buf.put(bytes);
			buf.flip();
			return buf;
		}

		public ByteBuffer prepareNotification(String notification)
		{
			// 4 bytes: size of a full message
			// next bytes: 1 byte: message type (EMessageType..)
			// all other bytes: notification message
			
			byte[] bytes = notification.getBytes(mUtf8);
			// The type byte is followed directly by the UTF-8 text, with no id or code.
			int size = 1 + bytes.length; // type + notification
			ByteBuffer buf = ByteBuffer.allocate(4 + size);
			buf.putInt(size);
			buf.put(EMessageType.Notification.getCode());
			buf.put(bytes);
			buf.flip();
			return buf;
		}
		
		public void readHeader() 
		{
			// Instruct the channel to read 4 bytes and call the read handler when :
			//
			// Four bytes are read
			// An end-of-stream is reached
			// An exception occurs
			//
			try
			{
				mLogger.info("Read header");
				isReadingHeader = true;
				// A fresh buffer each time, because an executor task may still hold the previous
				// body buffer.
				data = ByteBuffer.allocate(4);
				channel.read(data, this, readHandler);
			}
			catch(Exception ex)
			{
				mLogger.error("readHeader() failed.", ex);
			}
		}

		public void readData(int size) 
		{
			try
			{
				mLogger.info("Read " + size + " bytes");
				// A negative size cannot be read, so the connection is dropped.
				if (size < 0)
				{
					mLogger.error("readData() invalid message size " + size);
					closeClient(this);
					return;
				}
				isReadingHeader = false;
				// The first allocation is capped at READ_CHUNK_SIZE, so a large announced size is
				// not allocated until its bytes arrive.
				expectedSize = size;
				// The buffer grows as the message bytes actually arrive
				data = ByteBuffer.allocate(Math.min(size, READ_CHUNK_SIZE));
				// Instruct the channel to read the message of length we just read and call the read handler
				// when:
				//
				// "size" number of bytes are read
				// An end-of-stream is reached
				// An exception occurs
				channel.read(data, this, readHandler);
			}
			catch(Exception ex)
			{
				mLogger.error("readData() failed.", ex);
			}
		}
		
		private void growData()
		{
			// Doubles the capacity up to expectedSize; the long product avoids int overflow when
			// doubling passes Integer.MAX_VALUE.
			int newCapacity = (int) Math.min(expectedSize, (long) data.capacity() * 2);
			ByteBuffer grown = ByteBuffer.allocate(newCapacity);
			// Flip and put copy the bytes read so far, leaving the new buffer's position after
			// them so the read continues where it stopped.
			data.flip();
			grown.put(data);
			data = grown;
		}
		
		public synchronized void send(ByteBuffer buf)
		{
			try
			{
				// A write in progress gets the buffer queued; WriteHandler sends queued buffers in
				// order.
				if (isWriting)
				{
					sendQueue.add(buf);
				}
				else
				{
					isWriting = true;
					writeData = buf;
					channel.write(buf, this, writeHandler);
				}
			}
			catch(Exception ex)
			{
				mLogger.error("send() failed.", ex);
			}
		}
	}


	/**
	 * Initial and per-step size of a body buffer.
	 */
	private static final int READ_CHUNK_SIZE = 64 * 1024;
	
	private AsynchronousServerSocketChannel _listener = null;
	/**
	 * Synchronized because AcceptHandler adds clients while closeClient removes them on other
	 * threads.
	 */
	private List<Client> _clients = Collections.synchronizedList(new ArrayList<Client>());
	private ICommandProcessor mCommandProcessor = null;
	
	private Charset mUtf8 = null;
	private Logger mLogger = LogManager.getLogger(TcpServer.class.getName());
	
	/**
	 * Serializes the data once, then gives every client its own framed buffer, because buffers
	 * carry their own write position.
	 */
	public void notifyClients(short commandCode, Object commandData) throws Exception 
    {
		byte[] bytes = mContentSerializerDeserializer.SerializeToByteArray(commandData);
		// Iterates a copy so clients removed by closeClient during the loop do not disturb it.
		for(Client c : new ArrayList<Client>(_clients))
        {
			c.send(c.prepareNotification(commandCode, bytes));
        }
    }
}
