/*
 * Checked exception that carries a TError alongside the standard message and cause. Most
 * constructors build the TError from the same message, and the getters read the code and ID
 * through it.
 */
package com.elrovan.Error;

public class TException extends Exception {

	/**
	 * mError stays null here, so GetError returns null and GetErrorCode and GetErrorUniqueID have
	 * no TError to read from.
	 */
	public TException() {
		
		super();		
	}
	
	public TException(String msg) {
		
		super(msg);
		mError = new TError(msg);
	}
	
	public TException(Throwable cause) {
		
		super(cause);
		// The TError message is the cause's message, which may be null, while the exception's own
		// message is the cause's toString, as set by Throwable's cause constructor.
		mError = new TError(cause.getMessage());		
	}
	
	public TException(String msg, Throwable cause) {
		
		super(msg, cause);
		mError = new TError(msg);
	}

	public TException(TError err) {
		
		super(err.GetMessage());
		mError = err;
	}
	
	public TException(TError err, Throwable cause) {
		
		super(err.GetMessage(), cause);
		mError = err;
	}
	
	/**
	 * No super message is set, so getMessage returns null although the TError message is empty.
	 */
	public TException(byte errorCode) {
		
		mError = new TError(errorCode);		
	}
	
	public TException(byte errorCode, Throwable cause) {
		
		super(cause);
		
		mError = new TError(errorCode, cause.getMessage());
	}
	
	public TException(byte errorCode, String msg) {
		
		super(msg);
		
		mError = new TError(errorCode, msg);
	}
	
	public TException(byte errorCode, String msg, Throwable cause) {
		
		super(msg, cause);
		
		mError = new TError(errorCode, msg);
	}

	public TException(String msg, byte errorCode, String errorUniqueID) {
		
		super(msg);
		
		mError = new TError(errorCode, msg, errorUniqueID);
	}
	
	public TException(String msg, byte errorCode, String errorUniqueID, Throwable cause) {
		
		super(msg, cause);
		
		mError = new TError(errorCode, msg, errorUniqueID);
	}

	public TException(String msg, String errorUniqueID, Throwable cause) {
		
		super(msg, cause);
		
		mError = new TError(msg, errorUniqueID);
	}

	public TError GetError() {
		
		return mError;
	}
	
	public byte GetErrorCode() {
		
		return mError.GetErrorCode();		
	}
	
	public String GetErrorUniqueID() {
		
		return mError.GetErrorUniqueID();		
	}
	
	protected TError mError = null;
}
