/*
 * Callback contract that turns a command code and its data into a result, given a cancellation
 * token.
 */
package com.elrovan.net;

import com.elrovan.Utils.CancellationToken;

public interface ICommandProcessor
{
	Object processCommand( short commandCode, Object commandData, CancellationToken cancellator ) throws Exception;
}
