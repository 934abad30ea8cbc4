/*
 * Contract for a progress indicator that is initialised once, then started with a cancellation
 * token, stopped and relabelled.
 */
package com.elrovan.Application;

import com.elrovan.Utils.CancellationToken;

public interface IOperationWaiter {
		
	public void Init() throws Exception;
	
	public boolean IsStarted();
	public void Start(CancellationToken cToken);
	public void Stop();
	
	public void SetMessage(String message);
	public void SetTitle(String title);	
}
