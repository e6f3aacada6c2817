/*
 * Stores named string arguments in a lazily created MListMap and fills it from command-line
 * arrays, ini text or name=value word lists. Keys pass through toCase on every set and get, so the
 * case mode should be fixed before any argument is stored. Otherwise lowercase keys stored earlier
 * stop matching mixed-case lookups.
 */
package mlib;

// MArgs is the argument environment for MLogic
// objects. It is keyed by the argument/name and this
// is case-insensitive - all names are set and get in lower case
// but the implementation may set to case-sensitive mode.
// Get returns null if not found.
// Get with arg and default returns defaultValue if arg not found
public class MArgs implements MArgsInterface {
	private MListMap iArgMap;
	private boolean iCaseSensitiveArgs;

	public void setCaseSensitiveArgs(boolean b) {
		iCaseSensitiveArgs = b;
	}
	private String toCase(String name) {
		return iCaseSensitiveArgs ? name : name.toLowerCase();
	}

	/**
	 * Replaces any existing value, whereas setDefaultArg only adds when absent. A null or empty
	 * name is silently ignored.
	 */
	public void setArg(String name, String value) {
		if (name == null || name.equals("")) return;
		if (iArgMap == null) iArgMap = new MListMap();
		iArgMap.put(toCase(name), value);
	}
	public void setDefaultArg(String name, String value) {
		if (name == null || name.equals("")) return;
		if (iArgMap == null) iArgMap = new MListMap();
		if (iArgMap.containsKey(toCase(name)) == false) iArgMap.add(toCase(name), value);
	}
	public void addArg(String name, String value) {
		if (name == null || name.equals("")) return;
		if (iArgMap == null) iArgMap = new MListMap();
		iArgMap.add(toCase(name), value);
	}
	public String removeArg(String name) throws MException {
		if (name == null || name.equals("")) return null;
		if (iArgMap == null) return null;
		return (String)iArgMap.remove(toCase(name)); 
	}
	public boolean hasArg(String name) {
		if (iArgMap == null) return false;
		return iArgMap.containsKey(toCase(name));
	}
	/**
	 * Returns null both when nothing is stored and when the map lookup throws.
	 */
	public String getArg(String name) {
		if (iArgMap == null) return null;
		try {
			return (String)iArgMap.getObject(toCase(name));
		}
		catch (MException e) {
			return null;
		}
	}
	public String getArg(String name, String defaultValue) {
		String v = getArg(name);
		return v != null ? v : defaultValue;
	}
	/**
	 * Goes through setArg, so incoming values override same-named existing ones.
	 */
	public void mergeArgs(MArgs args) {
		if (args == null || args.size() == 0) return;
		if (iArgMap == null) iArgMap = new MListMap();
		MListMap.ListMapIterator itr = args.iterator();
		while (itr.hasNext()) {
			setArg(itr.nextKey(), (String)itr.next());
		}
	}
	public boolean hasArgs() {
		if (iArgMap != null && iArgMap.size() > 0) return true;
		return false;
	}
	public int argsSize() {
		return iArgMap == null ? 0 : iArgMap.size();
	}
	public MListMap getArgs() {
		return iArgMap;
	}
	/**
	 * Hands over the map and leaves this object empty, so later gets return null until something
	 * is set again.
	 */
	public MListMap removeArgs() {
		MListMap map = iArgMap;
		iArgMap = null;
		return map;
	}
	public int size() {
		if (iArgMap == null) return 0;
		return iArgMap.size();
	}
	public MArgs duplicate() {
		MArgs copy = new MArgs();
		copy.iArgMap = iArgMap != null ? iArgMap.duplicate() : null;
		copy.iCaseSensitiveArgs = iCaseSensitiveArgs;
		return copy;
	}
	/**
	 * Each element is split into a trimmed name and value at its '=', as in "home = /x", which
	 * gives "home" and "/x". Elements without '=' get a null name and are dropped by setArg.
	 */
	public void load(String[] args) {
		if (args == null || args.length == 0) return;
		if (iArgMap == null) iArgMap = new MListMap();
		for (int i = 0; i < args.length; i++) {
			setArg(arg(args[i]), val(args[i]));
		}
	}
	public void loadIni(MString ini) {
		if (ini == null || ini.length() == 0) return;
		if (iArgMap == null) iArgMap = new MListMap();
		// Relies on nextLine consuming text from ini, so the caller's MString is used up by the
		// call.
		while (ini.trim().equals("") == false) {
			String arg = MStringReader.nextLine(ini);
			setArg(arg(arg), val(arg));
		}
	}
	public void loadList(String list) throws MException {
		loadList(new MString(list));
	}
	/**
	 * For example, "a=1 b=2" stores a=1 and b=2. Only the next word after '=' is taken, so values
	 * cannot contain spaces.
	 */
	public void loadList(MString list) throws MException {
		// name = value pairs, the value being the next word
		while (list.trim().equals("") == false) {
			String arg = list.cutHeadAtIndexOf("=");
			list.cutHead(1); // =
			String val = MStringReader.nextWord(list);
			setArg(arg, val);
		}
	}
	private String arg(String e) {
		int i = MString.indexOfChar(e, '=');
		if (i == -1) return null;
		return e.substring(0, i).trim();
	}
	private String val(String e) {
		int i = MString.indexOfChar(e, '=');
		if (i == -1) return null;
		return e.substring(i+1).trim();
	}
	public MListMap.ListMapIterator iterator() {
		return iArgMap != null ? iArgMap.iterator() : null;
	}
	public void print() {
		if (iArgMap != null) iArgMap.print();
	}
}
