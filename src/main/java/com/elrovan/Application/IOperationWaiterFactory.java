/*
 * Builds an operation waiter for TGlobalOperationWaiter to use instead of creating one by
 * reflection.
 */
package com.elrovan.Application;

public interface IOperationWaiterFactory {

	public IOperationWaiter BuildOperationWaiter() throws Exception;
}
