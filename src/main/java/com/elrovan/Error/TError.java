/*
 * Serializable error record holding a message, a byte code and a unique ID; constructors generate
 * the ID from the current time unless one is passed in.
 */
package com.elrovan.Error;

import java.io.Serializable;

public class TError implements Serializable {

	public String GetMessage() {
		return mMessage;
	}
		
	public byte GetErrorCode() {
		return mErrorCode;
	}
	
	public String GetErrorUniqueID() {
		return mErrorUniqueID;
	}
	
	public void SetMessage(String value) {
		mMessage = value;
	}
		
	public void SetErrorCode(byte value) {
		mErrorCode = value;
	}
	
	public void SetErrorUniqueID(String value) {
		mErrorUniqueID = value;
	}
	
	public TError(String message) {
		
		mMessage = message;
		mErrorUniqueID = generateUniqueID();
	}
	
	/**
	 * Only this constructor turns a missing message into the empty string; the String-taking
	 * constructors keep whatever is passed, null included.
	 */
	public TError(byte errorCode) {
		
		mErrorCode = errorCode;
		mErrorUniqueID = generateUniqueID();
		mMessage = "";	
	}
	
	public TError(byte errorCode, String message) {
		
		mErrorCode = errorCode;
		mMessage = message;		
		mErrorUniqueID = generateUniqueID();
	}
	
	public TError(byte errorCode, String message, String errorUniqueID) {
		
		mErrorCode = errorCode;
		mMessage = message;		
		mErrorUniqueID = errorUniqueID;
	}
	
	public TError(String message, String errorUniqueID) {
		
		mMessage = message;		
		mErrorUniqueID = errorUniqueID;
	}
	
	/**
	 * Milliseconds since the epoch as decimal text, so two errors created in the same millisecond
	 * share an ID.
	 */
	protected String generateUniqueID() {
		
		return Long.valueOf(System.currentTimeMillis()).toString();
	}
	
	protected String				mErrorUniqueID = null;
	/**
	 * Constructors without an errorCode argument leave this at 10.
	 */
	protected byte					mErrorCode = 10;
	protected String				mMessage = null;
}
