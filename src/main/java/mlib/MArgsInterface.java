/*
 * Declares the argument-store operations that MArgs implements. getArgs is typed Object here, and
 * MArgs narrows it to MListMap.
 */
package mlib;

public interface MArgsInterface {
	public void setCaseSensitiveArgs(boolean b);

	public abstract void setArg(String name, String value);

	public abstract void setDefaultArg(String name, String value);

	public abstract void addArg(String name, String value);

	public abstract String removeArg(String name) throws MException;

	public abstract boolean hasArg(String name);

	public abstract String getArg(String name);

	public abstract String getArg(String name, String defaultValue);

	public abstract void mergeArgs(MArgs args);

	public abstract boolean hasArgs();

	public abstract int argsSize();

	/**
	 * Implementers may return a more specific type, as MArgs does.
	 */
	public abstract Object getArgs();

	public abstract MListMap removeArgs();
}
