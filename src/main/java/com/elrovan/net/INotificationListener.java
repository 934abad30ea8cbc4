/*
 * Gets each server notification's command code and decoded payload, on TcpClient's notification
 * thread.
 */
package com.elrovan.net;

public interface INotificationListener
{
	void processNotification( short commandCode, Object notification );
}
