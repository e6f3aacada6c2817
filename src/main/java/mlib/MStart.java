/*
 * Builds the program's arguments from defaults, the command line and an ini file, then runs the
 * requested command. start sets defaults in iMO and applies the command-line name=value pairs, so
 * they can steer the ini search. It then locates the ini file with findIniFile, merges its
 * entries, and applies the command line again so that it wins over the ini. With
 * Command=SystemProperties it lists the JVM properties. With any other command it opens a database
 * connection when a database argument is present and hands control to MRun.
 */
package mlib;

import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MStart {
	private static final Logger v8Logger;

	static { 
    // These two properties are removed in the static initializer, before the logger is obtained.
    System.getProperties().remove("sun.stdout.encoding");
    System.getProperties().remove("sun.stderr.encoding");
    v8Logger = LogManager.getLogger(MStart.class);
	}
	
	public MO iMO;
	
	// arguments are given as name=value pairs
	public static void main(String[] args) {
		System.out.println("+++ M-Shell +++");
		try {
			new MStart(args);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("--- ended ---");
	}	
	
	public MStart(String[] args) throws MException {
		start(args);
	}
	
	private void start(String[] args) throws MException {
		iMO = new MO();
		
		iMO.setDefaultArg("Project", "XF");
		iMO.setDefaultArg("Root", System.getProperty("user.dir"));
		iMO.setDefaultArg("Ini", iMO.getArg("Root") + File.separatorChar + "xf.ini");
		
		for (int i = 0; i < args.length; i++) {
			// Each argument must contain '='. The name is the text before the first '=' and the
			// value is everything after it, both trimmed, so Ini=a=b sets Ini to a=b.
			iMO.setArg(args[i].substring(0, args[i].indexOf("=")).trim(), args[i].substring(args[i].indexOf("=") + 1, args[i].length()).trim());
		}
		
		boolean homeGiven = iMO.hasArg("Home");
		if (!homeGiven) iMO.setArg("Home", MFileName.getParent(iMO.getArg("Ini")));
		
		v8Logger.info(System.getProperty("java.vm.name").replace("(TM)", "") + ", " + System.getProperty("java.vm.vendor").replace(" Inc.", ",") + " " + System.getProperty("java.runtime.version") + ", " + System.getProperty("sun.arch.data.model") + "-bit");
		v8Logger.info("user.dir = " + System.getProperty("user.dir"));
		
		MIniFile iniFile = findIniFile(iMO.getArg("Root"), iMO.getArg("Home"), iMO.getArg("Ini"));
		if (iniFile != null) {
			// Without a Home argument, Home is the folder where the ini file was found.
			if (!homeGiven) iMO.setArg("Home", MFileName.getParent(iniFile.getFileSpec()));
			try {
				iMO.mergeArgs(iniFile.readIniFile(iMO));
			}
			catch (MException e) {
				// an unreadable ini file is ignored
			}
		}
		
		// command line arguments override the ini file
		for (int i = 0; i < args.length; i++) {
			iMO.setArg(args[i].substring(0, args[i].indexOf("=")).trim(), args[i].substring(args[i].indexOf("=") + 1, args[i].length()).trim());
		}
		
		if (iMO.getArg("Command") != null) {
			if (iMO.getArg("Command").equalsIgnoreCase("SystemProperties")) {
				printSystemProperties();
			}
			else {
				if (iMO.hasArg("database")) {
				  XDBConnection.dbConn(iMO);	
				}
				
				// run the requested command
				new MRun(iMO, iMO.getArg("Command"));
			}
		}
	}

	public static MIniFile findIniFile(String root, String home, String value) {
		MFileName iniFileName = new MFileName(value);
		if (!iniFileName.hasExt()) iniFileName.addExt("ini");
		
		MIniFile iniFile = null;
		if (iniFileName.hasPath()) {
			iniFile = new MIniFile(iniFileName.getPath());
		}
		else {
			// A name without a path is searched for under root in these places, with home first;
			// iniFile stays null when MFileFinder returns null.
			String[] places = {home, ".", "..", "home", "resources", "cmd", "setup", "config"};
			MFile mf = MFileFinder.find(root, places, iniFileName.getName());
			if (mf != null) iniFile = new MIniFile(mf.getFileSpec());
		}
		return iniFile;
	}
	
	private void printSystemProperties() {
		System.out.println("System Properties:");
		int p = 0;
		Iterator<Map.Entry<Object, Object>> itr = System.getProperties().entrySet().iterator();
		while (itr.hasNext()) { 
			Map.Entry<Object, Object> e = itr.next();
			String key = (String) e.getKey();
			String value = (String) e.getValue();
			
			if (key.equalsIgnoreCase("line.separator")) {
				// Carriage returns and line feeds are shown as escapes so the separator's value
				// prints on one line.
				value = value.replace("\r", "\\r");
				value = value.replace("\n", "\\n");
			}
			
			PrintStream out = System.out;
			out.println("  [" + MString.lZeroPad(++p, 2) + "] - " + key + " = " + value);
		}
	}
}
