/*
 * Serves as the base for a service program: a subclass calls launch from its own method, and
 * launch creates that subclass from the caller's stack frame, calls init, and runs start on a
 * dedicated thread that then waits until stopInstance signals it. launch blocks until that thread
 * ends and rethrows any exception from start. stopInstance sets the stop flag, calls stop under
 * the same lock and wakes the thread. stop shuts down the TCP server and any periodic tasks, which
 * subclasses register through addScheduledTask and cancel by the returned id.
 */
package com.elrovan.service;

import com.elrovan.Application.TApplicationContext;
import com.elrovan.net.TcpServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;

public class Service
{
	public Service()
	{
		
	}
	
	/**
	 * Creates the single-thread scheduler and map on first use; ids start at 1 and rise by one,
	 * including after stop, so an id is not reused.
	 */
	protected final int  addScheduledTask(Runnable task, long initialDelay, long period, TimeUnit unit)
	{
		if (mScheduler == null)
		{
			mScheduler = Executors.newSingleThreadScheduledExecutor();
		}
	
		if (mScheduledTasks == null)
		{
			mScheduledTasks = new HashMap<Integer, ScheduledFuture<?>>();
		}
		ScheduledFuture<?> future = mScheduler.scheduleAtFixedRate(task, initialDelay, period, unit);
		int taskId = mNextSchedulerTaskId++;
		mScheduledTasks.put(taskId, future);
		return taskId;
	}

	protected final void  cancelScheduledTask(int taskId, boolean mayInterruptIfRunning)
	{
		// An unknown or already cancelled id is ignored.
		if (mScheduledTasks != null)
		{
			ScheduledFuture<?> future = mScheduledTasks.get(taskId);
			if (future != null)
			{
				future.cancel(mayInterruptIfRunning);
				mScheduledTasks.remove(taskId);
			}
		}
	}

	
	public void init(String[] args) throws Exception
	{
		mTcpServer = new TcpServer();
	}
	
	public void start() throws Exception
	{
		// Defaults: no address binds every interface, and the port is 9999.
		mTcpServer.start(TApplicationContext.GetInstance().GetConfiguration().getString("service.serverAddress", null),
				TApplicationContext.GetInstance().GetConfiguration().getInt("service.serverPort", 9999));
	}
	
	public void stop()
	{
		if (mScheduler != null)
		{
			// shutdownNow interrupts a running task; nulling the scheduler lets a later
			// addScheduledTask create a new one.
			mScheduler.shutdownNow();
			mScheduler = null;
		}
		if (mScheduledTasks != null)
		{
			mScheduledTasks.clear();
		}

		if (mTcpServer != null)
		{
			mTcpServer.stop();
		}
	}
	
	public void destroy()
	{
		
	}
	
	protected TcpServer mTcpServer;
	
	// schedulers
	
	private int mNextSchedulerTaskId = 1;
	private ScheduledExecutorService mScheduler = null;
	private Map<Integer, ScheduledFuture<?>> mScheduledTasks = null;

	private static volatile Service _instance = null;
	private static volatile Thread _serviceThread = null;
	private static Exception _serviceException = null;
	private static volatile Object _serviceWaiter = null;
	// guarded by _serviceWaiter
	private static boolean _stopRequested = false;

	
	public static void launch(String[] args) throws Exception
	{
        System.out.println("Starting instance ...");
		// The frame just after Service.launch belongs to the caller, whose class is taken as the
		// service class; it needs a no-argument constructor.
		StackTraceElement[] cause = Thread.currentThread().getStackTrace();
		boolean foundThisMethod = false;
		String callingClassName = null;
		for (StackTraceElement se: cause)
		{
			String className = se.getClassName();
			String methodName = se.getMethodName();
			System.out.println("className=" + className + " methodName=" + methodName);
			if (foundThisMethod)
			{
				callingClassName = className;
				break;
			}
			else if (Service.class.getName().equals(className)  &&  "launch".equals(methodName))
			{
				foundThisMethod = true;
			}
		}
		if (callingClassName == null)
		{
			throw new RuntimeException("Error: unable to determine Service class");
		}
		try
		{
			Class<?> theClass = Class.forName(callingClassName, false, Thread.currentThread().getContextClassLoader());
			if (Service.class.isAssignableFrom(theClass)) 
			{
				_instance = Service.class.cast(theClass.newInstance());
				_instance.init(args);
				// Reset before the thread starts, so stopInstance cannot act until the waiter
				// object exists.
				_stopRequested = false;
				_serviceWaiter = new Object();
				
				_serviceThread = new Thread(() -> 
				{
					try
					{
						// stopInstance waits while start() runs, and its request is kept until this waits
						synchronized (_serviceWaiter)
						{
							if (!_stopRequested)
							{
								_instance.start();
							}
							// Loops on the flag so only a stop request, not a spurious wakeup,
							// ends the wait.
							while (!_stopRequested)
							{
								_serviceWaiter.wait();
							}
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						// Read by launch after join, which makes the write visible.
						_serviceException = ex;
						LogManager.getLogger(Service.class).error("_instance.start() failed", ex);
					}
				});
				_serviceThread.start();
				_serviceThread.join();
				if (_serviceException != null)
				{
					throw _serviceException;
				}
			} 
			else 
			{
				throw new RuntimeException("Error: " + theClass + " is not a subclass of com.elrovan.service.Service");
			}
		}
		catch(RuntimeException ex)
		{
			// Runtime exceptions pass through unchanged; checked ones are wrapped.
			throw ex;
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	public static void stopInstance(String[] args) throws Exception 
	{
		System.out.println("stopInstance");
		if (_instance != null && _serviceThread != null && _serviceWaiter != null)
		{
			System.out.println("stopping...");
			/*
			 * Application ends here 
			 */
			synchronized (_serviceWaiter)
			{
				_stopRequested = true;
				// Runs under the lock, so it waits until start has returned and the service thread
				// is waiting.
				_instance.stop();
				_serviceWaiter.notify();
			}
			// Gives the service thread up to 10 seconds to end before it is stopped by force.
			_serviceThread.join(10*1000); // 10 seconds for waiting
			if (_serviceThread.isAlive())
			{
				System.out.println("stopped forcebly");
				_serviceThread.stop();
			}
			else
			{
				System.out.println("stopped gracefully");
			}
		}
		else
		{
			System.out.println("No running instance found");
		}
	}
	
}
