/*
 * Result codes carried as one byte in responses; fromByte folds any byte outside 0 to 4 into
 * AppError rather than returning null.
 */
package com.elrovan.net;

public enum EResultCode
{
	OK((byte)0),
	Timedout((byte)1),
	InternalError((byte)2),
	ServerError((byte)3),
	AppError((byte)4);

	
	public static EResultCode fromByte( final byte code )
	{
		for( final EResultCode e : EResultCode.values() )
		{
			if( e.getCode() == code )
				return e;
		}
		
		return EResultCode.AppError;
	}
	
	public byte getCode()
	{
		return mCode;
	}
	   
	EResultCode( final byte code )
	{
		mCode = code;
	}
	
	private byte mCode;	
}
