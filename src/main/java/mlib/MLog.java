/*
 * Prints tagged log lines to standard output, filtered by the level in the MO's "log" argument.
 * All flags are static, so any MLog constructor changes filtering for every caller, and
 * constructors only switch levels on, never off. Each level also enables those below it: test
 * implies trace, debug and verbose, while "none" silences every method.
 */
package mlib;

public class MLog extends MLogic {
	private static boolean iLogWithIdent = false;
	private static boolean iLogNone = false;
	private static boolean iLogVerbose = false;
	private static boolean iLogDebug = false;
	private static boolean iLogTrace = false;
	private static boolean iLogTest = false;
	
	public MLog(MO mo) {
		super(mo);
		
		setLogLevel(mo.getArg("log"));
	}
	
	public MLog(MO mo, boolean ident) {
		super(mo);
		
		setLogLevel(mo.getArg("log"));
		
		// Static, so this choice applies to every logger.
		iLogWithIdent = ident;
	}
	
	private void setLogLevel(String logLevel) {
		if(logLevel == null)
			return;
		
		if(logLevel.equalsIgnoreCase("none"))
			iLogNone = true;
		else if(logLevel.equalsIgnoreCase("verbose"))
			iLogVerbose = true;
		else if(logLevel.equalsIgnoreCase("debug")) {
			iLogDebug = true;
			iLogVerbose = true;
		} else if(logLevel.equalsIgnoreCase("trace")) {
			iLogTrace = true;
			iLogDebug = true;
			iLogVerbose = true;
		} else if(logLevel.equalsIgnoreCase("test")) {
			iLogTest = true;
			iLogTrace = true;
			iLogDebug = true;
			iLogVerbose = true;
		}
	}
	
	public static void info(Object o, String s) {
		if(iLogNone) return;
		
		log("[I]", o, s);
	}
	
	public static void verbose(Object o, String s) {
		if(iLogNone || !iLogVerbose) return;
		log("[V]", o, s);
	}
	
	public static void debug(Object o, String s) {
		if(iLogNone || !iLogDebug) return;
		log("[D]", o, s);
	}
	
	public static void trace(Object o, String s) {
		if(iLogNone || !iLogTrace) return;
		log("[T]", o, s);
	}
	
	public static void warning(Object o, String s) {
		if(iLogNone) return;
		
		log("[W]", o, s);
	}
	
	public static void error(Object o, String s) {
		if(iLogNone) return;
		
		log("[E]", o, s);
	}
	
	/**
	 * Prints whenever logging is not "none"; only the boolean test() checks the test level.
	 */
	public static void test(Object o, String s) {
		if(iLogNone) return;
		
		log("[?]", o, s);
	}
	
	private static void log(String t, Object o, String s) {
		if(iLogNone) return;
		
		String className = "";
		
		// A String argument is used as the name; any other object gives its simple class name, and
		// a null object fails with NullPointerException.
		if(o instanceof String)
			className = (String) o;
		else
			className = o.getClass().getSimpleName();
		
		// Tag shown only in ident mode: "[D] [Parser] msg" with it, "[Parser] msg" without; an
		// empty name drops the bracket.
		String log = (iLogWithIdent ? t + " " : "");
		
		if(!className.isEmpty())
			log += "[" + className + "] ";
		log += s;
		
		System.out.println(log);
	}
	
	public static boolean verbose() {
		if(iLogNone || !iLogVerbose) return false;
		return true;
	}
	
	public static boolean debug() {
		if(iLogNone || !iLogDebug) return false;
		return true;
	}
	
	public static boolean trace() {
		if(iLogNone || !iLogTrace) return false;
		return true;
	}
	
	public static boolean test() {
		if(iLogNone || !iLogTest) return false;
		return true;
	}
}
