/*
 * Anything that can report a numeric error code through GetCode.
 */
package com.elrovan.Error;

public interface IErrorCode {

	public int GetCode();	
}
