/*
 * TcpClient calls this with true once a channel connects, and with false when reconnect drops an
 * existing channel.
 */
package com.elrovan.net;

public interface IConnectectionStateHandler
{
	void processConnectionState( final boolean isConnected );
}
