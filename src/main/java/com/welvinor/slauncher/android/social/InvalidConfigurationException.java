/*
 * Checked exception that keeps its text in a field; the no-argument form sets only that field to a
 * default text.
 */
package com.welvinor.slauncher.android.social;

public class InvalidConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;
	String error;
	public InvalidConfigurationException()
    {
		error = "Invalid configuration exception.";
    }
   public InvalidConfigurationException(String error)
    {
       super(error);
       this.error = error;
    }
}
