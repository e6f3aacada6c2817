/*
 * Declares auditing by name and setting and auditing of checksums.
 */
package mlib;

public interface MAuditor {
	public void audit(String name) throws MException;
	public void setChecksums() throws MException;
	public void auditChecksums() throws MException;

}
