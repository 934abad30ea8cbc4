/*
 * Maps the one-byte content tags that prefix each serialized payload to content kinds and back;
 * fromByte and fromChar fall back to Unknown for any byte that no constant carries.
 */
package com.elrovan.net;

public enum EMessageContentType
{
	NULL('n'),
	String('s'),
	Object('o'),
	JSon('j'),
	XML('x'),
	Configuration('c'),
	Unknown(' ');

	
	public static EMessageContentType fromChar( final char code )
	{
		return EMessageContentType.fromByte( (byte)code );
	}
		
	public static EMessageContentType fromByte( final byte code )
	{
		for( final EMessageContentType e : EMessageContentType.values() )
		{
			if( e.getCode() == code )
				return e;
		}
		
		return EMessageContentType.Unknown;
	}
	
	public byte getCode()
	{
		return mCode;
	}
	
	public char getChar()
	{
		return (char)mCode;
	}
	
	public byte[] getCodeAsArray()
	{
		final byte[] tmpArr = new byte[ 1 ];
		tmpArr[ 0 ] = mCode;

		return tmpArr;
	}
		    
	/**
	 * The char is narrowed to a byte, so each code is meant to be a single ASCII character.
	 */
	EMessageContentType( final char code )
	{
		mCode = (byte)code;
	}
	
	private byte mCode;	
}
