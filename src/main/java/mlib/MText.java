package mlib;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// use for:
// (1) breakout of strings, preserve them, and restore them
public class MText {
	/**
	 * Keys are the prefix plus a six-digit zero-padded counter, e.g. "&&STR000001".
	 */
	public static final int iSubLength = 6;

	private String iText;
	private TreeMap<String, String> iSubs = new TreeMap<String, String>();

	// --- constructors

	public MText() {
		// empty
	}

	public MText(String s) {
		iText = s;
	}

	// --- get & set

	public void setText(String s) {
		iText = s;
	}

	public String getText() {
		return iText;
	}

	// --- isSub, getSub

	public boolean isSub(String prefix, String s) {
		// A key is the prefix followed by six digits.
		if ((s.length() == prefix.length() + iSubLength) && s.startsWith(prefix) && (iSubs.containsKey(s))) {
			return true;
		}
		return false;
	}

	public String getSub(String s) {
		return iSubs.get(s);
	}

	public TreeMap<String, String> getSubsMap() {
		return iSubs;
	}

	// used for testing:
	public void printSubs() {
		TreeMap<String, String> subs = getSubsMap();
		for (Map.Entry<String, String> e : subs.entrySet()) {
			System.out.println(e.getKey() + " -> " + e.getValue());
		}
	}

	// --- CDATA
	public void breakoutCDATA() {
		// Greedy match: everything from the first CDATA opener to the last "]]>" becomes one sub,
		// so nested or several sections stay one unit.
		Pattern p = Pattern.compile("<!\\[CDATA\\[[\\s\\S]*\\]\\]>");
		iText = breakout(iText, p, "&&DAT", iSubs);
	}

	public void reconstructCDATA(String[] ss) {
		// Rewrites the array elements in place.
		for (int i = 0; i < ss.length; i++) {
			ss[i] = reconstuct(ss[i], "&&DAT", iSubs, true);
		}
	}

	public void reconstructCDATA() {
		iText = reconstuct(iText, "&&DAT", iSubs, true);
	}

	// --- string literals
	// allows escaped strings (e.g. \")

	public void breakoutStringLiterals() {
		// Escaped quotes are hidden as &quot; first, so the reluctant match below stops only at an
		// unescaped quote. Any &quot; already in the text also comes back as \" on reconstruction.
		iText = iText.replaceAll("\\\\\"", "&quot;");
		Pattern p = Pattern.compile("\"[\\s\\S]*?\"");
		iText = breakout(iText, p, "&&STR", iSubs);
	}

	public void reconstructStringLiterals() {
		iText = reconstuct(iText, "&&STR", iSubs, true);
		iText = iText.replaceAll("&quot;", "\\\\\"");
	}

	public String reconstructStringLiterals(String s) {
		String s1 = reconstuct(s, "&&STR", iSubs, true);
		s1 = s1.replaceAll("&quot;", "\\\\\"");
		return s1;
	}

	// --- SQL string literals

	// allows single quotes in strings escaped as '' (e.g. 'it''s')
	public void breakoutSQLStringLiterals() {
		breakoutSQLStringLiterals(false);
	}

	// note: lower-case whole SQL here optionally
	public void breakoutSQLStringLiterals(boolean toLowerCase) {
		// The text is scanned by hand because a doubled quote '' escapes a quote inside a literal.
		// Only text outside literals is lower-cased. The test yields "update publichouse set
		// pubname = &&STR000001".
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (true) {
			int j = iText.indexOf('\'', i);
			if (j == -1) {
				sb.append(toLowerCase ? iText.substring(i).toLowerCase() : iText.substring(i));
				break;
			}
			sb.append(toLowerCase ? iText.substring(i, j).toLowerCase() : iText.substring(i, j));
			int k = j + 1;
			while (true) {
				k = iText.indexOf('\'', k);
				if (k == -1) k = iText.length() - 1; // an unclosed literal runs to the end
				// For 'The King''s Arms' the quote after King is followed by another, so k skips
				// both and searches again for the closing quote.
				if ((iText.length() > k + 1) && (iText.charAt(k + 1) == '\'')) {
					k = k + 2; // jump the escaped quote (and look again)
				} else {
					break;
				}
			}
			String group = iText.substring(j, k + 1);
			String key = "&&STR" + MString.lZeroPad((iSubs.size() + 1), iSubLength);
			iSubs.put(key, group);
			sb.append(key);
			i = k + 1; // set i for next possible literal pair
		}
		iText = sb.toString();
	}

	public void reconstructSQLStringLiterals() {
		iText = reconstuct(iText, "&&STR", iSubs, true);
	}

	public String reconstructSQLStringLiterals(String s) {
		return reconstuct(s, "&&STR", iSubs, true);

	}

	// --- blocks (iterative)

	// string literals are broken out first, so brackets inside them are ignored

	public void breakoutBlocks_parentheses() {
		breakoutStringLiterals();
		// The class excludes nested brackets, so each pass takes only innermost blocks. "(a (b)
		// c)" becomes "(a &&BLK000001 c)" and then "&&BLK000002". Unmatched brackets stay in the
		// text.
		Pattern p = Pattern.compile("\\([^()]*\\)");
		while (true) {
			iText = breakout(iText, p, "&&BLK", iSubs);
			if (!p.matcher(iText).find()) { // if we cannot find any more, then stop
				break;
			}
		}
	}

	public void breakoutBlocks_braces() {
		breakoutStringLiterals();
		Pattern p = Pattern.compile("\\{[^{}]*\\}");
		while (true) {
			iText = breakout(iText, p, "&&BLK", iSubs);
			if (!p.matcher(iText).find()) { // if we cannot find any more, then stop
				break;
			}
		}
	}

	public void reconstructBlocks() {
		// blocks first, as they may reference string literals
		iText = reconstuct(iText, "&&BLK", iSubs, true);
		reconstructStringLiterals();
	}

	public String reconstructBlocks(String s) {
		// blocks first, as they may reference string literals
		s = reconstuct(s, "&&BLK", iSubs, true);
		return reconstructStringLiterals(s);
	}

	/**
	 * Uses the given prefix and, unlike breakoutBlocks_parentheses, does not break out string
	 * literals first.
	 */
	public void breakoutSQLParenthesisBlocks(String prefix) {
		Pattern p = Pattern.compile("\\([^()]*\\)");
		while (true) {
			iText = breakout(iText, p, prefix, iSubs);
			if (!p.matcher(iText).find()) { // if we cannot find any more, then stop
				break;
			}
		}
	}

	/**
	 * Same as breakoutSQLParenthesisBlocks with the "&&BLK" prefix; string literals are not broken
	 * out first.
	 */
	public void breakoutCSLParenthesisBlocks() {
		Pattern p = Pattern.compile("\\([^()]*\\)");
		while (true) {
			iText = breakout(iText, p, "&&BLK", iSubs);
			if (!p.matcher(iText).find()) { // if we cannot find any more, then stop
				break;
			}
		}
	}

	// --- static helper methods

	// --- break out blocks (and record in map of block)

	public static String breakout(String s, Pattern p, String prefix, TreeMap<String, String> subs) {
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// The counter is the map size plus one, and one map serves all prefixes, so numbers
			// never repeat within an instance. After two strings and one block, the next key ends
			// in 000004.
			String key = prefix + MString.lZeroPad((subs.size() + 1), iSubLength);
			subs.put(key, m.group());
			m.appendReplacement(sb, key);
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// --- put replaced blocks back

	public static String reconstuct(String s, String prefix, TreeMap<String, String> subs,
			boolean all) {
		Pattern p = Pattern.compile(prefix + "([0-9]){" + iSubLength + "}");
		int lvl = 0;
		// With all true, rounds repeat while the prefix remains, expanding keys that appear inside
		// restored text. With all false only one round runs.
		while (s.contains(prefix) && ((lvl == 0) || (all == true))) {
			Matcher m = p.matcher(s);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String key = m.group();
				// Every matched key must be present in subs.
				String s2 = subs.get(key);
				// if the string contains "\", then it is turned into "\\"
				if (s2.contains("\\"))
					s2 = s2.replace("\\", "\\\\");
				// appendReplacement would otherwise read $ as a group reference.
				if (s2.contains("$"))
					s2 = s2.replaceAll("\\$", "\\\\\\$");
				m.appendReplacement(sb, s2);
			}
			m.appendTail(sb);
			s = sb.toString();
			lvl++;
		}
		return s;
	}

	// --- get list of subs

	public static ArrayList<String> subs(String s, String prefix) {
		// Keys are listed in order of occurrence; repeats are kept.
		ArrayList<String> ss = new ArrayList<String>();
		Pattern p = Pattern.compile(prefix + "([0-9]){" + MText.iSubLength + "}");
		Matcher m = p.matcher(s);
		while (m.find()) {
			ss.add(m.group());
		}
		return ss;
	}

	// TESTS:

	public static void main(String[] args) {
		SQLStringLiteralTest();
	}

	private static void CDATATest() {
		System.out.println("--- CDATA Test ---");
		String s1 = "An Input String: <![CDATA[ A <![CDATA[ B ]]> ]]>.";
		System.out.println(s1);
		MText mt = new MText(s1);
		mt.breakoutCDATA();
		String s2 = mt.getText();
		System.out.println(s2);
		mt.printSubs();
		mt.reconstructCDATA();
		String s3 = mt.getText();
		System.out.println(s3);
		System.out.println("--- end ---\n");
	}

	private static void stringLiteralTest() {
		System.out.println("--- String Literal Test ---");
		String s1 = "An Input String: \"The quick brown fox \\\"jumped\\\" over the \\\"lazy\\\" dog\", and landed \"in the pond\".";
		System.out.println(s1);
		MText mt = new MText(s1);
		mt.breakoutStringLiterals();
		String s2 = mt.getText();
		System.out.println(s2);
		mt.printSubs();
		mt.reconstructStringLiterals();
		String s3 = mt.getText();
		System.out.println(s3);
		System.out.println("--- end ---\n");
	}

	private static void SQLStringLiteralTest() {
		System.out.println("--- SQL String Literal Test ---");
		String s1 = "An Input String: update PublicHouse set PubName = 'The King''s Arms'";
		System.out.println(s1);
		MText mt = new MText(s1);
		mt.breakoutSQLStringLiterals(true);
		String s2 = mt.getText();
		System.out.println(s2);
		mt.printSubs();
		mt.reconstructSQLStringLiterals();
		String s3 = mt.getText();
		System.out.println(s3);
		System.out.println("--- end ---\n");
	}

	private static void blocksTest_parentheses() {
		System.out.println("--- Blocks Test: Parentheses ---");
		String s1 = "An Input String: (The quick brown \"f()x\" (jumped) over the (lazy) dog), and landed (in the pond).";
		System.out.println(s1);
		MText mt = new MText(s1);
		mt.breakoutBlocks_parentheses();
		String s2 = mt.getText();
		System.out.println(s2);
		mt.printSubs();
		mt.reconstructBlocks();
		String s3 = mt.getText();
		System.out.println(s3);
		System.out.println("--- end ---\n");
	}

	private static void blocksTest_braces() {
		System.out.println("--- Blocks Test: Braces ---");
		String s1 = "An Input String: {The quick brown \"f{}x\" {jumped} over the {lazy} dog}, and landed {in the pond}.";
		System.out.println(s1);
		MText mt = new MText(s1);
		mt.breakoutBlocks_braces();
		String s2 = mt.getText();
		System.out.println(s2);
		mt.printSubs();
		mt.reconstructBlocks();
		String s3 = mt.getText();
		System.out.println(s3);
		System.out.println("--- end ---\n");
	}
}
