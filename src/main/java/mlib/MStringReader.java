package mlib;

import java.util.HashMap;

/** breakoutStringLiterals() & reconst() work together to replace String literals in arbitrary source with a code that can later be reconstructed, to simplify parsing */

public class MStringReader {
	
	/**
	 * Keys are the prefix plus a counter zero-padded to this width, e.g. "&&STR000001". The fixed
	 * width lets reconst cut each key exactly.
	 */
	public final static int SUBLEN = 6;
	
	private HashMap<String, String> iSubs;

	/** returns a string similar to s, but with all strings replaced with a substitution value */
	public String breakoutStringLiterals(String s) { return breakout(s, '"', '"', "&&STR"); }

	public String breakoutParenthesisBlocks(String s) { return breakout(s, '(', ')', "&&BLK"); }

	/**
	 * Each call replaces iSubs, so only the latest breakout can be reconstructed. Scanning resumes
	 * after each closing character, and an unclosed opener leaves the rest of s as it is.
	 */
	public String breakout(String s, char c1, char c2, String prefix) {
		// replace each c1...c2 block with a special code
		iSubs = new HashMap<String, String>();
		String v = "";
		int i = 0;
		int k = 0;
		while (true) {
			int j = s.indexOf(c1, i);
			if (j == -1) break;
			int q = findChar(s, c2, j);
			if (q == -1) break;
			String key = prefix + MString.lZeroPad(++k, SUBLEN);
			// The stored text includes both enclosing characters.
			iSubs.put(key, s.substring(j, q + 1));
			v += s.substring(i, j) + key;
			i = q + 1; }
		v += s.substring(i);
		return v; }

	private static int findChar(String s, char c, int start) {
		// start is the opening quote, so the search begins after it.
		if (c == '"')
			return MString.findQuote(s, start + 1);
		if (c == ')') {
			// Index of the ')' that closes the block starting at start, or -1 when it is unclosed.
			return nextParenthesis(s, start, 0); }
		return -1; }

	public HashMap<String, String> getSubsMap() { return iSubs; }

	/**
	 * Every occurrence of prefix in s must be followed by the digits of a key in subs.
	 */
	public static String reconst(String s, String prefix, HashMap<String, String> subs) {
		// replace all special codes with the String literals they represent
		int sublength = prefix.length() + SUBLEN;
		int i;
		while ((i = s.indexOf(prefix)) != -1)
			s = s.substring(0, i) + subs.get(s.substring(i, i + sublength)) + s.substring(i + sublength);
		return s; }
	
	public static final String DELIM = ":\"\\ -;,.'=+|/`~!@#$%^&*()[]{}<>|?";
	
	//
	//  Tokens
	//

	public static String nextToken(MString s) {
		return nextToken(s, MStringReader.DELIM); }

	/**
	 * Any op other than '+' or '-' returns null.
	 */
	public static String nextToken(MString s, String delimiters, char op) {
		// '+' adds the given delimiters to DELIM, '-' removes them from it
		if (op == '+') return nextToken(s, MStringReader.DELIM + delimiters);
		if (op == '-') {
			String d2 = MStringReader.DELIM;
			for(int i = 0; i < delimiters.length(); i++) d2 = MString.replace(d2, delimiters.charAt(i) + "", "");
			return nextToken(s, d2); }
		return null; }

	/**
	 * A word ends before the next delimiter, which is left for the next call. A leading delimiter
	 * is returned alone, and a run of spaces is returned as one token. E.g. "ab,c" gives "ab".
	 */
	public static String nextToken(MString ms, String delimiters) { // Returns the next token in the string and removes it from the string
		// white space is returned as tokens (until the last white space before a non-white space)
		String v = ms.getValue();
		String s = "";
		int i = 0;
		while (i < v.length()) {
			char c = v.charAt(i++);
			s += c;
			if (c == '\\' && i < v.length() && v.charAt(i) == '"') {
				s += v.charAt(i++);
				break; }
			if (delimiters.indexOf(c) <= -1) continue;
			if (!s.trim().equals("")) { if (i > 1) i--; break; }
			if (i != v.length() && v.charAt(i) != ' ') break; }
		ms.cutHead(i);
		return s.substring(0, i); }

	public static String nextWord(MString ms) throws MException {
		return nextWord(ms, true); }

	public static String nextWord(MString ms, boolean trimQuotes) throws MException {
		// Returns the next word in the string and removes it from the string
		ms.trim();
		String v = getWordAt(ms, 0);
		int i = v.length();
		if (i == 0) return "";
		ms.cutHead(i);
		if (trimQuotes) v = MString.trimQuotes(v);
		return v; }

	public static String lastWord(MString ms) throws MException {
		return lastWord(ms, true); }

	public static String lastWord(MString ms, boolean trimQuotes) throws MException {
		// returns the last word in the string and removes it from the string
		ms.trim();
		int i = ms.lastIndexOf(" ");
		String v = getWordAt(ms, i + 1);
		ms.cutTail(v.length());
		if (trimQuotes) v = MString.trimQuotes(v);
		return v; }

	/**
	 * A word opening with a double quote runs through its closing quote; any other word runs up to
	 * the next space, or to the end of the string when there is none.
	 */
	public static String getWordAt(MString ms, int start) throws MException {
		String v = ms.getValue();
		if (start == v.length()) return "";
		if (start >= v.length())
			throw new MException("&Exception;");
		if (Character.isWhitespace(v.charAt(start)))
			throw new MException("&Exception;");
		int i;
		char c = v.charAt(start);
		if (c == '"') { i = MString.findQuote(v, start + 1); if (i != -1) i++; }
		else i = endOfNextWord(v, start);
		if (i == -1) { if (v.length() > 0) v = v.substring(start); else v = ""; }
		else v = v.substring(start, i);
		return v; }

	private static int endOfNextWord(String v, int start) {
		return v.indexOf(' ', start); }

	/**
	 * Returns null on null or blank input. A leading comma is dropped, and the comma after an
	 * unquoted field stays in ms for the next call.
	 */
	public static String nextWord_commaDelimitedList(MString ms) throws MException {
		// like nextWord but interprets the string as a comma delimited list (e.g. for CSV)
		if (ms == null) return null;
		ms.trim();
		if (ms.length() == 0) return null;
		if (ms.charAt(0) == ',') ms.cutHead(1);
		if (ms.length() == 0) return null;
		if (ms.charAt(0) == '"') return nextWord(ms, true);
		int i = ms.indexOf(",");
		if (i == -1) i = ms.length();
		String v = ms.cutHead(i);
		return v; }

	/**
	 * Removes the line and its '\n' from s; the returned line has no '\n' but keeps any '\r'.
	 */
	public static String nextLine(MString s) {
		int i = s.indexOf("\n");
		String v;
		if (i == -1) { if (s.length() > 0) { v = s.getValue(); s.setValue(""); } else v = ""; }
		else {
			v = s.cutHead(i + 1);
			v = v.substring(0, v.length() - 1); }
		return v; }

	/** Returns the next full block, possibly enclosed in parentheses */
	public static String nextBlock(MString ms) throws MException {
		ms.trim();
		if (!ms.startsWith("(")) return nextWord(ms);
		int i = nextParenthesis(ms.getValue(), 0, 0);
		return ms.cutHead(i + 1); }

	/**
	 * j is the nesting depth of the parentheses already opened.
	 */
	private static int nextParenthesis(String s, int i, int j) {
		int p = s.indexOf('(', i);
		int q = s.indexOf(')', i);
		if (p != -1 && p < q)
			return nextParenthesis(s, i = p + 1, ++j);
		if (j > 1) return nextParenthesis(s, i = q + 1, --j);
		return q; }
	
}
