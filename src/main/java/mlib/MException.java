/*
 * Checked exception keeping its own message string, returned by both getMessage and toString; some
 * constructors also print it or close a result set.
 */
package mlib;

public class MException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private String iException;
	
	public MException(Exception e) {
		super(e);
		iException = e.getMessage();
	}

	public MException(String s) {
		iException = s;
	}

	public MException(String s, String logLevel) {
		iException = s;
		// A null logLevel throws NullPointerException here.
		System.out.println(logLevel.toUpperCase() + ": " + iException);
	}

	public MException(MResultSet rs, String s) {
		try {
			rs.close();
		} catch (Exception e) { }
		iException = s;
		System.out.println("Error: " + iException);
	}
	
	public String getMessage() {
		return iException;
	}
	
	public String toString() {
		return iException;
	}
	
}
