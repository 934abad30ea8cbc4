/*
 * Holds one process-wide operation waiter in static fields and routes start, stop and text calls
 * to it. The waiter is created lazily on the first Start, preferring the factory over the
 * registered class, and is reused afterwards. Until it exists, message and title updates go to
 * TGlobalApplicationPreloader instead. None of this static state is synchronized.
 */
package com.elrovan.Application;

import com.elrovan.Utils.CancellationToken;

public class TGlobalOperationWaiter {

	protected static Class			mOperatinWaiterClass = null;	
	protected static IOperationWaiter	mOperatinWaiter = null;
	protected static IOperationWaiterFactory mOperationWaiterFactory = null;
	
	public static boolean IsStarted() {
		return ((mOperatinWaiter != null) && mOperatinWaiter.IsStarted());		
	}
	
	public static void SetOperatinWaiterClass(Class opWaiterClass) {		
		
		mOperatinWaiterClass = opWaiterClass;
	}
	
	/**
	 * A factory set here builds the first waiter in place of the waiter class.
	 */
	public static void SetOperationWaiterFactory(IOperationWaiterFactory factory) {
		
		mOperationWaiterFactory = factory;
	}
	
	public static void Start() throws Exception {
				
		Start(null);
	}
	
	/**
	 * Creation and Init happen only once, so changing the class or factory afterwards has no
	 * effect; a second Start while the waiter runs throws, but a stopped waiter is restarted
	 * without running Init again.
	 */
	public static void Start(CancellationToken cToken) throws Exception {
		
		if (mOperatinWaiter == null) {
			
			if (mOperationWaiterFactory != null) {
				mOperatinWaiter = mOperationWaiterFactory.BuildOperationWaiter();
			}
			else if (mOperatinWaiterClass == null) {
				throw new Exception("no IOperationWaiterClass");				
			}
			else {
				// newInstance needs an accessible no-argument constructor, and the cast fails if
				// the class does not implement IOperationWaiter.
				mOperatinWaiter = (IOperationWaiter) mOperatinWaiterClass.newInstance();			
			}
			mOperatinWaiter.Init();			
		}
		else if (mOperatinWaiter.IsStarted()) {
			throw new Exception("mOperatinWaiter is already started");
		}
		
		mOperatinWaiter.Start(cToken);		
	}
	
	public static void Stop() {
		
		if ((mOperatinWaiter != null) && mOperatinWaiter.IsStarted()) {
			mOperatinWaiter.Stop();
		}
	}
	
	public static void SetMessage(String message) {
		
		if (mOperatinWaiter == null) {
			TGlobalApplicationPreloader.SetMessage(message);
		}
		else {
			mOperatinWaiter.SetMessage(message);
		}
	}
	
	public static void SetTitle(String title) {
		
		if (mOperatinWaiter == null) {
			TGlobalApplicationPreloader.SetTitle(title);
		}
		else {
			mOperatinWaiter.SetTitle(title);
		}
	}
}
