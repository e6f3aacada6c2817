package mlib;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MDataString {

	private static final List<String> CHARS    = Arrays.asList("&", "<", ">", "\"", "~", ";", "\r", "\n", "\t");
	private static final List<String> ENTITIES = Arrays.asList("&amp;", "&lt;", "&gt;", "&quot;", "&tilde;", "&#59;", "&#13;", "&#10;", "&#9;");

	private static final Pattern ENCODED = Pattern.compile("&(amp|lt|gt|quot|tilde);|&#(\\d+);");
	private static final Pattern XML     = Pattern.compile("&(amp|lt|gt|quot|apos);|&#(\\d+);");

	/**
	 * Doubles single quotes so the value fits an SQL string literal.
	 */
	public static String toSQL(String s) {
		return s.replace("'", "''");
	}

	/**
	 * Makes a value safe inside XML text and the '~'/';'-separated rows; null stays null.
	 */
	public static String encode(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			int i = CHARS.indexOf(String.valueOf(c));
			sb.append(i == -1 ? String.valueOf(c) : ENTITIES.get(i));
		}
		return sb.toString();
	}

	/**
	 * The inverse of encode, in one pass.
	 */
	public static String decode(String s) {
		return unescape(s, ENCODED);
	}

	/**
	 * Undoes XML's own escaping only, in one pass: "&amp;lt;" becomes "&lt;".
	 */
	public static String decxml(String s) {
		return unescape(s, XML);
	}

	private static String unescape(String s, Pattern p) {
		if (s == null)
			return null;
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String c;
			if (m.group(2) != null)
				c = String.valueOf((char) Integer.parseInt(m.group(2)));
			else if (m.group(1).equals("apos"))
				c = "'";
			else
				c = CHARS.get(ENTITIES.indexOf(m.group()));
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
