/*
 * Receives, on TcpClient's response thread, a command id, its raw result byte and the decoded
 * payload.
 */
package com.elrovan.net;

public interface ICommandResponseHandler
{
	void processCommandResponse( final int cmdId, final byte resCode, final Object response );
}
