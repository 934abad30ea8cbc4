/*
 * Keeps one asynchronous TCP connection to a server, sends commands and cancels as length-prefixed
 * frames, and reads frames back in a header-then-body loop. connect stores the address and calls
 * reconnect; ConnectHandler then installs the channel and starts readHeader. ReadHandler
 * alternates readHeader and readData, and hands notifications and responses to two lazily started
 * dispatcher threads, so those handlers run off the channel callbacks. Writes go one at a time
 * through mIsWriting and mSendQueue under the object's monitor, and a read or write failure while
 * connected calls reconnect.
 */
package com.elrovan.net;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpClient
{
	/**
	 * Delay before a failed connect attempt is retried; each retry that fails schedules the next
	 * one.
	 */
	private final static int RECONNECT_TIMEOUT_MS = 1000;
	
	public TcpClient()
	{
		mContentSerializerDeserializer = new TContentSerializerDeserializer();
	}

	public void setNotificationListener( final INotificationListener value )
	{
		mNotificationListener = value;
	}

	public void setConnectionStateHandler( IConnectectionStateHandler value )
	{
		mConnectionStateHandler = value;
	}
	
	public boolean isConnected()
	{
		return mIsConnected;
	}

	/**
	 * Returns once the connect attempt has started, not when it completes, so sendCommand can
	 * still throw until ConnectHandler sets mChannel.
	 */
	public void connect( final String host, final int port ) throws Exception
	{
		mServerAddr = new InetSocketAddress( host, port );

		mConnectHandler = new ConnectHandler();
		mReadHandler = new ReadHandler();
		
		mContentSerializerDeserializer.Init();

		reconnect();
	}

	/**
	 * Undoes what connect and the callbacks built. The stopper ends each running dispatcher thread
	 * after the items queued ahead of it, and nulling the queues lets a later connect start fresh
	 * threads.
	 */
	public void disconnect()
	{
		mLogger.info( "disconnect" );

		mIsConnected = false;
		mIsConnecting = false;

		if( mChannel != null )
		{
			try
			{
				mChannel.close();
			}
			catch( final Exception ex )
			{
				mLogger.error( "close() failed", ex );
			}
			mChannel = null;
		}

		mServerAddr = null;
		mConnectHandler = null;
		mReadHandler = null;
		mWriteHandler = null;

		if( mScheduler != null )
		{
			mScheduler.shutdown();
			mScheduler = null;
		}

		if( mResponseHandlers != null )
		{
			mResponseHandlers.clear();
		}

		if( mNotifications != null )
		{
			mNotifications.add( mStopper );
			mNotifications = null;
		}

		if( mCommandResponses != null )
		{
			mCommandResponses.add( mStopper );
			mCommandResponses = null;
		}
		
		mContentSerializerDeserializer.Destroy();
	}
	
	
	//////////////////////COMMANDS///////////////////////////
	
	public synchronized void cancelCommand( final int cmdId ) throws Exception
	{
		mLogger.info( "cancel cmdId: " + cmdId );

		if( mChannel == null )
		{
			throw new Exception( "cancelCommand - Not connected to server yet" );
		}

		// Cancel frame: a length of 5 (type byte plus int id) after the 4-byte length, 9 bytes in
		// all, written big-endian by ByteBuffer.
		final ByteBuffer buf = ByteBuffer.allocate( 4 + 5 );
		buf.putInt( 5 );
		buf.put( EMessageType.CancelCommand.getCode() );
		buf.putInt( cmdId );

		// flip sets the limit to the bytes written and rewinds, so the channel sends exactly this
		// frame.
		buf.flip();

		write( buf );
	}
	
	/**
	 * Returns the id that the matching Response will carry. Being synchronized keeps id
	 * assignment, handler registration and the order of written frames consistent across callers.
	 */
	public synchronized int sendCommand( final short commandCode, final Object commandData,	final ICommandResponseHandler responseHandler ) throws Exception
	{
		try
		{
			mLogger.info( "send commandCode: " + commandCode );

			if( mChannel == null )
			{
				throw new Exception( "sendCommand - Not connected to server yet" );
			}

			// Ids start at 1 and rise by one per call, including calls that later fail to
			// serialize.
			final int cmdId = mNextCmdId++;

			// Registered before the write so that a fast reply already finds its handler; with a
			// null handler the response is dropped.
			if( responseHandler != null )
			{
				if( mResponseHandlers == null )
				{
					mResponseHandlers = new ConcurrentHashMap<Integer, ICommandResponseHandler>();
				}

				mResponseHandlers.put( cmdId, responseHandler );
			}

			final byte[] bytes = mContentSerializerDeserializer.SerializeToByteArray( commandData ); 
			
			// 7 counts the type byte, the int id and the short code. Example: data "hi" serializes
			// to 3 bytes, so size is 10 and the buffer is 14 bytes.
			final int size = 7 + bytes.length;

			final ByteBuffer buf = ByteBuffer.allocate( 4 + size );
			buf.putInt( size );
			buf.put( EMessageType.Command.getCode() );
			buf.putInt( cmdId );
			buf.putShort( commandCode );
			buf.put( bytes );

			buf.flip();

			write( buf );
			
			return cmdId;
		}
		catch( final Exception ex )
		{
			mLogger.error( "sendCommand() failed", ex );
			
			throw ex;
		}
	}
	
	// one write at a time: the channel refuses a second one while the first is pending
	private void write( final ByteBuffer buf )
	{
		// Created lazily because disconnect drops it.
		if( mWriteHandler == null )
		{
			mWriteHandler = new WriteHandler();
		}

		// Callers hold the monitor, as WriteHandler does when it picks the next buffer, so the
		// flag and the queue change together.
		if( mIsWriting )
		{
			mSendQueue.add( buf );
		}
		else
		{
			mIsWriting = true;
			mChannel.write( buf, buf, mWriteHandler );
		}
	}
	
	
	//////////////////////INTERNALS///////////////////////////

	class ConnectHandler implements java.nio.channels.CompletionHandler<Void, AsynchronousSocketChannel>
	{
		@Override
		public void completed( final Void result, final AsynchronousSocketChannel channel )
		{
			try
			{
				mLogger.info( "Connected" );
				
				// The state handler is told only after the read loop is running, so sends made
				// from inside it find mChannel set.
				mIsConnecting = false;
				mIsConnected = true;

				mReadLock.lock();
				mChannel = channel;

				readHeader();
				mReadLock.unlock();
				
				if( mConnectionStateHandler != null )
				{
					mConnectionStateHandler.processConnectionState( true );
				}
			}
			catch( final Exception ex )
			{
				mLogger.error( "ConnectHandler() failed", ex );
			}
		}

		@Override
		public void failed( final Throwable exc, final AsynchronousSocketChannel channel )
		{
			// Created on the first failed attempt and reused; each failure schedules one more
			// reconnect, so attempts repeat until one connects.
			if( mScheduler == null )
			{
				mScheduler = Executors.newSingleThreadScheduledExecutor();
			}

			mScheduler.schedule(() -> {
				reconnect();
			}, RECONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS );
		}
	}
	
	class WriteHandler implements java.nio.channels.CompletionHandler<Integer, ByteBuffer>
	{
		@Override
		public void completed( final Integer result, final ByteBuffer buf )
		{
			// A non-positive count is treated as a broken connection and handed to failed, which
			// reconnects only while connected.
			if( result <= 0 )
			{
				mLogger.info( "Zero bytes written" );

				failed( null, null );
				
				return;
			}

			synchronized( TcpClient.this )
			{
				// the rest of a buffer that one write didn't take goes before the next buffer
				final ByteBuffer next = buf.hasRemaining() ? buf : mSendQueue.poll();
				mIsWriting = ( next != null );
				if( mIsWriting )
				{
					mChannel.write( next, next, this );
				}
			}
		}

		@Override
		public void failed( final Throwable exc, final ByteBuffer attachment )
		{
			// A write that fails after disconnect, or while a reconnect is under way, does not
			// start another connect.
			if( mIsConnected )
			{
				if( exc != null )
				{
					mLogger.error( "write() failed", exc );
				}

				reconnect();
			}
		}
	}
	
	class ReadHandler implements java.nio.channels.CompletionHandler<Integer, AsynchronousSocketChannel>
	{
		@Override
		public void completed( final Integer result, final AsynchronousSocketChannel channel )
		{
			// mData and mIsReadingHeader are shared between the header and body steps, so only one
			// completion may work on them at a time.
			mReadLock.lock();
			try
			{
				// the read of a channel that disconnect or reconnect has dropped goes no further
				if( channel != mChannel )
				{
					return;
				}

				// A result of -1 means the peer closed the stream; any result of zero or less goes
				// to failed, which reconnects.
				if( result <= 0 )
				{
					mLogger.info( "Zero bytes read" );
					
					failed( null, channel );
					
					return;
				}

				mLogger.info( result + " bytes read mData.hasRemaining() " + mData.hasRemaining() );

				// A read may fill only part of mData, so the rest is requested into the same
				// buffer before anything is parsed.
				if( mData.hasRemaining() )
				{
					mLogger.info( "read rest-------" );

					mChannel.read( mData, channel, this );

					return;
				}

				// Rewinds to parse from the start; the buffer is full here, so its limit stays at
				// capacity.
				mData.position( 0 );

				mLogger.info( "mIsReadingHeader " + mIsReadingHeader );

				if( mIsReadingHeader )
				{
					mLogger.info( "mData.toString() [" + mData.toString() + "]" );

					// Big-endian frame length, counting the bytes after this 4-byte header.
					final int size = mData.getInt();

					readData( size );
				}
				else
				{
					// Body layout after the type byte: a Notification carries a short code and
					// then the payload, and a Response carries an int id, a result byte and then
					// the payload. The whole body is already in mData, so a message that is
					// skipped needs no extra reading.
					final EMessageType msgType = EMessageType.fromByte( mData.get() );

					switch( msgType )
					{
						case Notification:
						{
							if( ( mNotificationListener != null ) )
							{
								final short commandCode = mData.getShort();

								processNotification( commandCode, mContentSerializerDeserializer.DeserializeFromByteBuffer( mData ) );
							}

							break;
						}

						case Response:
						{
							if( ( mResponseHandlers != null ) && ( !mResponseHandlers.isEmpty() ) )
							{
								final int cmdId = mData.getInt();

								final ICommandResponseHandler handler = mResponseHandlers.get( cmdId );

								if( handler != null )
								{
									processCommandResponse( cmdId, handler, mData.get(), mContentSerializerDeserializer.DeserializeFromByteBuffer( mData ) );

									// Each id gets one response; a later response with the same id
									// finds no handler and is ignored.
									mResponseHandlers.remove( cmdId );
								}
							}

							break;
						}
					}

					readHeader();
				}
			}
			catch( final Exception ex )
			{
				mLogger.error( "ReadHandler() failed", ex );

				// the whole message was read, so the next one can follow
				readHeader();
			}
			finally
			{
				mReadLock.unlock();
			}
		}

		@Override
		public void failed( final Throwable exc, final AsynchronousSocketChannel channel )
		{
			// Only a failure on the current channel reconnects, so a pending read failing on a
			// closed channel cannot tear down its replacement.
			if( mIsConnected && ( channel == mChannel ) )
			{
				if( exc != null )
				{
					mLogger.error( "read() failed", exc );
				}

				reconnect();
			}
		}
	}
	
	/**
	 * Hands the callback to one dispatcher thread created on first use. Responses therefore reach
	 * handlers in arrival order, and a slow handler delays only later callbacks, not socket reads.
	 */
	private void processCommandResponse( final int cmdId, final ICommandResponseHandler handler, final byte resCode, final Object response )
	{
		try
		{
			if( mCommandResponses == null )
			{
				final BlockingQueue<Runnable> queue = mCommandResponses = new LinkedBlockingQueue<Runnable>();
				mCommandResponsesThread = new Thread(() -> {
						try
						{
							while( true )
							{
								final Runnable item = queue.take();
	    				
								// On the stopper, the loop discards anything queued behind it and
								// the thread ends.
								if( item == mStopper )
								{
									queue.clear();
									return;
								}
								
								item.run();
							}	
						}
						catch( final Exception ex )
						{
							mLogger.error( "processCommandResponse() failed", ex );
						}
				} );
				mCommandResponsesThread.start();
			}
				
			// put on an unbounded LinkedBlockingQueue does not block; handler exceptions are
			// logged so the thread keeps running.
			mCommandResponses.put( () -> {
					try
					{
						handler.processCommandResponse( cmdId, resCode, response );
					}
					catch( final Exception ex )
					{
						mLogger.error( "processCommandResponse() failed", ex );
					}
			} );
		}
		catch( final Exception ex )
		{
			mLogger.error( "processCommandResponse() failed", ex );
		}
	}
	
	/**
	 * Uses the same single-thread dispatch as processCommandResponse, with its own queue and
	 * thread, so notifications stay in order among themselves.
	 */
	private void processNotification( final short commandCode, final Object notification )
	{
		try
		{
			if( mNotifications == null )
			{
				final BlockingQueue<Runnable> queue = mNotifications = new LinkedBlockingQueue<Runnable>();

				mNotificationsThread = new Thread( () -> {
						try
						{
							while( true )
							{
								final Runnable item = queue.take();
	    				
								if( item == mStopper )
								{
									queue.clear();
									return;
								}
								
								item.run();
							}	
						}
						catch( final Exception ex )
						{
							mLogger.error( "processNotification() failed", ex );
						}
				} );

				mNotificationsThread.start();
			}

			mNotifications.put( () -> {
					try
					{
						mNotificationListener.processNotification( commandCode, notification );
					}
					catch( final Exception ex )
					{
						mLogger.error( "processNotification() failed", ex );
					}
			} );
		}
		catch( final Exception ex )
		{
			mLogger.error( "processNotification() failed", ex );
		}
	}
	
	private void readHeader()
	{
		try
		{
			mIsReadingHeader = true;

			mData = ByteBuffer.allocate( 4 );

			mLogger.info( "readHeader " + mData.capacity() );

			mChannel.read( mData, mChannel, mReadHandler );
		}
		catch( final Exception ex )
		{
			mLogger.error( "readHeader() failed", ex );
		}
	}

	private void readData( final int size )
	{
		try
		{
			mLogger.info( "readData " + size );

			mIsReadingHeader = false;

			// Sized from the header; a negative size makes allocate throw, and the catch then
			// reconnects.
			mData = ByteBuffer.allocate( size );

			mChannel.read( mData, mChannel, mReadHandler );
		}
		catch( final Exception ex )
		{
			mLogger.error( "readData() failed size " + size, ex );

			reconnect();
		}
	}
	
	private String readString( final ByteBuffer buf )
	{
		final byte[] data = new byte[ buf.remaining() ];
		buf.get( data );

		return new String( data, mUtf8 );
	}
	
	/**
	 * Drops the current channel and tells the state handler only if a channel existed. It then
	 * empties pending writes and starts a new asynchronous connect to mServerAddr, whose outcome
	 * arrives in ConnectHandler.
	 */
	private void reconnect()
	{
		try
		{
			mIsConnected = false;
			mIsConnecting = false;

			if( mChannel != null )
			{
				if( mConnectionStateHandler != null )
				{
					mConnectionStateHandler.processConnectionState( false );
				}

				try
				{
					mChannel.close();
				}
				catch( final Exception ex )
				{
					mLogger.error( "reconnect - close() failed", ex );
				}
				mChannel = null;
			}

			// Cleared together with mIsWriting under the same monitor as write, so the flag and
			// the queue never disagree.
			synchronized( this )
			{
				mSendQueue.clear();
				mIsWriting = false;
			}

			mIsConnecting = true;

			final AsynchronousSocketChannel channel = AsynchronousSocketChannel.open();
			channel.connect( mServerAddr, channel, mConnectHandler );
		}
		catch( final Exception ex )
		{
			mLogger.error( "reconnect() failed", ex );
		}
	}
	
	protected TContentSerializerDeserializer mContentSerializerDeserializer = null;

	private InetSocketAddress mServerAddr = null;

	private AsynchronousSocketChannel mChannel = null;
	private ConnectHandler mConnectHandler;
	private ReadHandler mReadHandler;
	private WriteHandler mWriteHandler;

	private INotificationListener mNotificationListener = null;
	private IConnectectionStateHandler mConnectionStateHandler = null;

	private ScheduledExecutorService mScheduler;

	private boolean mIsConnecting = false;
	/**
	 * Set by ConnectHandler and cleared by reconnect and disconnect; the failure handlers check it
	 * before reconnecting.
	 */
	private boolean mIsConnected;
	private boolean mIsReadingHeader = false;
	
	private ByteBuffer mData = null;
	// held while a read is handled and while a new channel takes over
	private final ReentrantLock mReadLock = new ReentrantLock();

	// guarded by this: the buffers waiting for the pending write
	private final Queue<ByteBuffer> mSendQueue = new ArrayDeque<ByteBuffer>();
	private boolean mIsWriting = false;

	private int mNextCmdId = 1;

	/**
	 * Handlers waiting for a response, keyed by command id; the map is concurrent because the read
	 * callback removes entries while senders add them.
	 */
	private Map<Integer, ICommandResponseHandler> mResponseHandlers = null;
	
	private BlockingQueue<Runnable> mNotifications = null;
	private BlockingQueue<Runnable> mCommandResponses = null;
	private Thread mNotificationsThread = null;
	private Thread mCommandResponsesThread = null;

	// queued to stop the dispatcher threads
	private final Runnable mStopper = () -> { };

	private Charset mUtf8 = Charset.forName( "UTF-8" );
	
	private Logger mLogger = LogManager.getLogger( TcpClient.class.getName() );
}
