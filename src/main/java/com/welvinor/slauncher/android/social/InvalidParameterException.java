/*
 * Checked exception carrying a numeric error id, which the no-argument constructor leaves at 0.
 */
package com.welvinor.slauncher.android.social;

public class InvalidParameterException extends Exception {
	private static final long serialVersionUID = 1L;
	int errorId;
	public InvalidParameterException()
	{
		
	}
	public InvalidParameterException(int error)
	{
		errorId = error;
	}
	public int getErrorId(){
		return errorId;
	}
}
