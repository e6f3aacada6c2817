/*
 * Holds one String in iV and edits it in place through chainable methods, next to static helpers
 * for padding, trimming, counting, regex edits and quote-aware search. The cut methods remove a
 * prefix, suffix or range and return it, or return null and leave iV alone when their test fails;
 * several instance methods delegate to the static helpers.
 */
package mlib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MString {

	/**
	 * Constructors turn null into ""; setValue stores its argument as given.
	 */
	private String iV;

	public MString() { setValue(""); }

	public MString(String v) { setValue(v == null ? "" : v); }

	/**
	 * init("ab", 3) gives "ababab"; any i below 1 leaves "".
	 */
	public MString init(String s, int i) {
		setValue("");
		for (int j = 0; j < i; j++)
			append(s);
		return this; }

	public void setValue(String v) { iV = v; }

	public String getValue() { return iV; }

	public boolean equals(String s) { return iV.equals(s); }

	public char charAt(int i) { return iV.charAt(i); }

	public MString trim()  { iV = iV.trim();       return this; }

	public MString rTrim() { iV = rTrim(iV);       return this; }

	public MString lTrim() { iV = lTrim(iV);       return this; }

	/**
	 * Each end loses s once if present, so "  'x' " with "'" becomes "x".
	 */
	public MString trimString(String s) {
		trim();
		cutHeadTail(s, s);
		return this; }

	public MString trimTag(String s) {
		trim();
		cutHeadTail("<" + s + ">", "</" + s + ">");
		return this; }

	public boolean startsWith(String s) { return iV.startsWith(s); }

	public boolean endsWith(String s) { return iV.endsWith(s); }

	public int length() { return iV.length(); }

	public boolean isEmpty() { return iV.isEmpty(); }

	public boolean contains(String s) { return iV.contains(s); }
	
	public int indexOf(String s) { return iV.indexOf(s); }

	public int indexOf(String s, int i) { return iV.indexOf(s, i); }

	public int lastIndexOf(String s) { return iV.lastIndexOf(s); }

	public String substring(int b) { return iV.substring(b); }

	public String substring(int b, int e) { return iV.substring(b, e); }

	public String cutHead(int i) {
		String h = iV.substring(0, i);
		iV = iV.substring(i);
		return h; }

	public String cutHead(String s) {
		if (iV.startsWith(s)) {
			return cutHead(s.length()); }
		return null; }

	/**
	 * Only a delimiter after position 0 counts, and it stays in the value: "key=val" with "="
	 * returns "key", leaving "=val".
	 */
	public String cutHeadAtIndexOf(String s) {
		int i = iV.indexOf(s);
		if (i > 0)
			return cutHead(i);
		return null; }

	/**
	 * On "abcdef" with 2, j is 4: returns "ef" and keeps "abcd".
	 */
	public String cutTail(int i) {
		int j = iV.length() - i;
		String t = iV.substring(j);
		iV = iV.substring(0, j);
		return t; }

	public String cutTail(String s) {
		if (iV.endsWith(s)) {
			return cutTail(s.length()); }
		return null; }

	/**
	 * Returns the first delimiter and all after it: "key=val" with "=" calls cutTail(4), returning
	 * "=val" and keeping "key".
	 */
	public String cutTailAtIndexOf(String s) {
		int i = iV.indexOf(s);
		if (i > 0)
			return cutTail(iV.length() - i);
		return null; }

	public int countOccs(String s) { return count(iV, s); }

	public String cut(int b, int e) {
		String s = iV.substring(b, e);
		iV = iV.substring(0, b) + iV.substring(e);
		return s; }

	public MString insert(String s, int i) {
		iV = iV.substring(0, i) + s + iV.substring(i);
		return this; }

	public MString append(String s) {
		iV = iV + s;
		return this; }

	public String[] split(String s) { return iV.split(s); }

	/**
	 * The tail test sees the value after the head cut, so "ab" with "ab" and "b" ends as "".
	 */
	public MString cutHeadTail(String s1, String s2) {
		if (iV.startsWith(s1))
			cutHead(s1.length());
		if (iV.endsWith(s2))
			cutTail(s2.length());
		return this; }

	public MString replace(String s1, String s2) {
		iV = iV.replace(s1, s2);
		return this; }

	public MString replaceAll(String s1, String s2) {
		iV = iV.replaceAll(s1, s2);
		return this; }
	
	public MString replaceFirst(String s1, String s2) {
		iV = iV.replaceFirst(s1, s2);
		return this; }

	public MString delete(String s1) {
		iV = iV.replace(s1, "");
		return this; }

	public static String[] getRX(String s1, String regex) {  // returns the 2 parts: the first is all that does not match the RegEx, and the second is all that matches
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(s1);
		StringBuffer sb = new StringBuffer();
		// the m.appendReplacement methods replace the match with a string (which can be empty) and add it to the StringBuffer sb
		// the m.group methos gives what was matched, if at the time of the call m is showing a match
		if (! m.find()) return new String[] { s1, "" };
		// Only the first match is dropped and group() still reports it, so "abc123def" with \d+
		// gives {"abcdef", "123"}.
		m.appendReplacement(sb, "");
		m.appendTail(sb);
		return new String[] { sb.toString(), m.group() }; }

	/**
	 * innerRegex is applied only inside each outerRegex match, and quoteReplacement inserts its
	 * result literally: "a(b c)d" with \(.*?\), " " and "_" gives "a(b_c)d".
	 */
	public static String replaceRX2(String s1, String outerRegex, String innerRegex, String s2) {
		Pattern p = Pattern.compile(outerRegex);
		Matcher m = p.matcher(s1);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll(innerRegex, s2)));
		m.appendTail(sb);
		return sb.toString(); }

	/**
	 * Walks back from iE, which must be a valid index, to whitespace after iB and cuts there:
	 * "hello big world" with 0 and 11 stops at 9, giving "hello big"; finding none, it cuts at iE.
	 */
	public static String substringOnWord(String s, int iB, int iE) {
		int i = iE;
		while (! Character.isWhitespace(s.charAt(i)) && --i > iB) ;
		if (i == iB) i = iE;
		return s.substring(iB, i); }

	public static String val(Object o) {
		if (o == null) return "";
		return o.toString(); }

	/**
	 * Counts non-overlapping matches by dropping the text through each one, so "aaaa" with "aa"
	 * gives 2.
	 */
	public static int count(String s, String find) {
		int startPos = 0;
		int count = 0;
		while (true) {
			int i = s.indexOf(find, startPos);
			if (i == -1)
				return count;
			i += find.length();
			count++;
			s = s.substring(i); } }

	public static String replace(String s, String find, String replaceWith) {
		return s.replace(find, replaceWith); }

	/** replace every 'find' with 'replaceWith', starting at 'startPos' until 'times' replacements occur (or times = 0 for infinite) */
	public static String replace(String s, int startPos, String find, String replaceWith, int times) {

		if (s == null) return "";
		if (startPos < 0 || startPos > s.length()) return s;
		if (find == null) return s;

		if (replaceWith == null) replaceWith = "";

		if (times < 0) return s;
		// j counts replacements and times 0 means no limit: replace("a-a-a", 0, "a", "b", 2) gives
		// "b-b-a".
		int j = 0;
		do {
			int i = s.indexOf(find, startPos);
			if (i == -1) return s;
			String n = s.substring(0, i);
			// Searching resumes after the inserted text, so replacing "a" with "aa" never rescans
			// it.
			startPos = i + replaceWith.length();
			i += find.length();
			n += replaceWith + s.substring(i);
			s = n;
		} while (times == 0 || times > ++j);
		return s; }

	public static String rPad(String s, int w) { return rPad(s, ' ', w); }

	public static String lPad(String s, int w) { return lPad(s, ' ', w); }

	public static String lZeroPad(int i, int w) { return lPad(i + "", '0', w); }

	public static String lZeroPad(long l, int w) { return lPad(l + "", '0', w); }

	public static String lZeroPad(String s, int w) { return lPad(s, '0', w); }

	/**
	 * Longer input comes back unchanged, as chars gives "" for counts below 1; rPad("ab", '.', 5)
	 * gives "ab...".
	 */
	public static String rPad(String s, char c, int w) {
		if (s == null) s = "";
		int i = w - s.length();
		return s + chars(c, i); }

	public static String lPad(String s, char c, int w) {
		if (s == null) s = "";
		int i = w - s.length();
		return chars(c, i) + s; }

	/**
	 * indent only adds spaces after newlines, so this also prefixes the first line.
	 */
	public static String indentBlock(String s, int i) {
		String spaces = chars(' ', i);
		return spaces + indent(s, i); }

	public static String indent(String s, int i) {
		String spaces = chars(' ', i);
		s = s.trim();
		s = s.replaceAll("\n", "\n" + spaces);
		return s; }

	/**
	 * Left padding only, (w - length) / 2 rounded down: "abc" in 10 gets 3 spaces.
	 */
	public static String center(String s, int w) {
		if (s == null)
			s = "";
		int i = (w - s.length()) / 2;
		return chars(' ', i) + s; }

	public static String chars(char c, int count) {
		return chars(String.valueOf(c), count); }

	public static String chars(String c, int count) {
		String s = "";
		if (count < 1) return s;
		for (int i = 0; i < count; i++)
			s += c;
		return s; }

	public static String trim(Object obj) {
		if (obj == null)
			return "";
		if (obj instanceof String)
			return ((String) obj).trim();
		return obj.toString(); }

	/**
	 * iWidth stops on the last non-whitespace index, or -1 when all is whitespace.
	 */
	public static String rTrim(String s) {
		if (s == null)
			s = "";
		int iWidth = s.length();
		while (--iWidth >= 0 && Character.isWhitespace(s.charAt(iWidth))) ;
		return s.substring(0, iWidth + 1); }

	public static String lTrim(String s) {
		if (s == null) s = "";
		int iStart = 0;
		while (iStart < s.length() && Character.isWhitespace(s.charAt(iStart))) iStart++;
		return s.substring(iStart); }

	/**
	 * Truncates to the first iWidth characters; lTrim with a width keeps the last ones, so
	 * "abcdef" and 2 give "ef".
	 */
	public static String rTrim(String s, int iWidth) {
		if (s == null) s = "";
		if (s.length() > iWidth) return s.substring(0, iWidth);
		return s; }

	public static String lTrim(String s, int iWidth) {
		if (s == null) s = "";
		if (s.length() > iWidth) return s.substring(s.length() - iWidth);
		return s; }

	/**
	 * Double quotes are removed before single ones, so "'x'" wrapped in double quotes becomes x.
	 */
	public static String trimQuotes(String s) {
		if (s.startsWith("\"") && s.endsWith("\""))
			s = s.substring(1, s.length() - 1);
		if (s.startsWith("'") && s.endsWith("'"))
			s = s.substring(1, s.length() - 1);
			return s; }

	public static String lineTrim(String s) {
		while (s.startsWith("\r") || s.startsWith("\n") || s.startsWith("\t"))
			s = s.substring(1);
		while (s.endsWith("\r") || s.endsWith("\n") || s.endsWith("\t"))
			s = s.substring(0, s.length() - 1);
			return s; }

	/** Like indexOf() but ignores instances of 'ch' which are part of a string */
	public static int indexOfChar(String s, char ch) { return indexOfChar(s, ch, 0); }

	/** Like indexOf() but ignores instances of 'ch' which are part of a string */
	public static int indexOfChar(String s, char ch, int start) {
		// j holds the last quote found and carries across outer passes, so quote pairs before i
		// are not rescanned.
		int prevloop = start - 1;
		int i = prevloop;
		int j = prevloop;
		while (!(++i == s.length())) {
			i = s.indexOf(ch, i);
			// A miss, or a hit at 0, is returned with no quote check.
			if (i < 1) return i;
			while (true) {
				j = findQuote(s, ++j);
				if (j == -1 || j > i) return i;
				j = findQuote(s, ++j);
				// An unclosed string around i gives -1.
				if (j == -1) return -1;
				// A string opened before i and closed after it holds ch, so the search resumes
				// past the closing quote: in x "a,b" , y the comma at 4 is skipped and 8 is
				// returned.
				if (j > i) { i = j; break; }
			}
		}
		return -1; }

	public static int findQuote(String s, int i) {  // quotes preceded by a backslash don't count
		int iE = s.length();
		while (i < iE) {
			i = s.indexOf("\"", i);
			if (i == -1) return -1;
			if (i == 0 || s.charAt(i - 1) != '\\')
				return i;
			i++; }
		return -1; }

	/**
	 * The empty string passes.
	 */
	public static boolean isNumeric(String s) {
		for (char c : s.toCharArray())
			if (!Character.isDigit(c))
				return false;
			return true; }

	/**
	 * A parenthesised negative is unwrapped, then each character is checked alone, so "(1,234.50)"
	 * passes.
	 */
	public static boolean isNumeric_Accounting(String s) {
		s = s.trim();
		if (s.startsWith("(") && s.endsWith(")"))
			s = s.substring(1, s.length() - 1);
		for (char c : s.toCharArray())
			if (
				!Character.isDigit(c) &&
				c != '-' &&
				c != '$' &&
				c != ',' &&
				c != '.'
			) return false;
			return true; }

	public static String regex_escape(String s) {  // precede any regex operator in string s with \
		char[] regexchars = new char[] { '\\', '*', '+', '?','|', '{','}', '[',']', '(',')', '^', '$', '.', '#' };
		// Backslash goes first so later escapes are not doubled; $ and \ need an extra escape in
		// the replacement text.
		for (char c : regexchars) s =
				s.replaceAll("\\" + c, (c != '$' && c != '\\' ? "\\\\" : "\\\\\\") + c);
		return s; }

	/**
	 * After lowercasing, the first letter and each letter after a space are uppercased, then " Of
	 * " is lowered: "THE LORD OF RINGS" gives "The Lord of Rings".
	 */
	public static String titleCase(String s) {
		s = s.toLowerCase().trim();
		int i = 0;
		String c = s.charAt(i) + "";
		s = c.toUpperCase() + s.substring(1);
		while ((i = s.indexOf(" ", i)) != -1) {
			i = i + 1;
			c = s.charAt(i) + "";
			s = s.substring(0, i) + c.toUpperCase() + s.substring(i + 1);
		}
		s = s.replaceAll(" Of ", " of ");
		return s; }
	
	/**
	 * Either argument null gives null; "abcd" and "abxy" give "ab".
	 */
	public static String commonPrefix(String s1, String s2) {
		if (s1 == null || s2 == null) return null;
		String cp = "";
		int min = MInteger.min(s1.length(), s2.length());
		for (int i = 0; i < min && s1.charAt(i) == s2.charAt(i); i++)
			cp += s1.charAt(i);
		return cp; }
	
}
