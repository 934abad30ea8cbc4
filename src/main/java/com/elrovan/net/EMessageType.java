/*
 * Assigns each message kind the byte that follows a frame's length prefix; fromByte returns null
 * for a byte that none of the four constants carries.
 */
package com.elrovan.net;

public enum EMessageType
{
	Command((byte)0),
	CancelCommand((byte)1),
	Notification((byte)2),
	Response((byte)3);
	
	public static EMessageType fromByte( final byte code )
	{
		for( final EMessageType e : EMessageType.values() )
		{
			if( e.getCode() == code )
				return e;
		}
		
		return null;
	}
	
	public byte getCode()
	{
		return mCode;
	}
	   
	EMessageType( final byte code )
	{
		mCode = code;
	}
	
	private byte mCode;	
}
