/*
 * Static String-array helpers: a membership test by equals, and printing elements joined by ", ".
 */
package mlib;

import java.util.Arrays;

public class MStringArray {

	public static boolean contains(String[] aStrings, String s) {
		return Arrays.asList(aStrings).contains(s); }
	
	public static String print(String[] aStrings) {
		String s = "";
		for (String s1 : aStrings)
			s += (s.equals("") ? "" : ", ") + s1;
		return s; }
}
