/*
 * A distinct MException type for duplicate keys; each constructor passes its arguments unchanged
 * to the matching MException constructor.
 */
package mlib;

public class MDuplicateKeyException extends MException {

	private static final long serialVersionUID = -8983919002313483735L;

	public MDuplicateKeyException(Exception e) {
		super(e);
	}

	public MDuplicateKeyException(String s) {
		super(s);
	}
	
	public MDuplicateKeyException(String s, String logLevel) {
		super(s,logLevel);
	}
	
	public MDuplicateKeyException(MResultSet rs, String s) {
		super(rs,s);
	}
	
}
