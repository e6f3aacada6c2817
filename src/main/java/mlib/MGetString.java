package mlib;

/**
 *  Callback that returns a string for the given argument.
 * 
 */

public interface MGetString
{
	/**
	 * Implementations report failure by throwing MException.
	 */
	String getString(String callerPlusArg) throws MException;
	
}
