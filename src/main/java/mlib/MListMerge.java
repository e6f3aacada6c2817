package mlib;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each result row is {element, index in l1 or "X", index in l2 or "X"}.
 */
public class MListMerge {
	public static ArrayList<String[]> merge(String[] l1, String[] l2) {
		return merge("M1", l1, l2);
	}
	
	public static ArrayList<String[]> merge(String type, String[] l1, String[] l2) {
		// An unknown type returns null, and a null type throws.
		if(type.equalsIgnoreCase("Zip"))
			return zip(l1, l2);
		else if(type.equalsIgnoreCase("BDI"))
			return bdi(l1, l2);
		else if(type.equalsIgnoreCase("M1"))
			return m1(l1, l2);
		else if(type.equalsIgnoreCase("M2"))
			return m2(l1, l2);
		else
			return null;
	}
	
	private static void match(ArrayList<String[]> m, String e, int index1, int index2) {
		m.add(new String[] { e, 
				index1 == -1 ? "X" : "" + index1,
				index2 == -1 ? "X" : "" + index2 });
	}
	
	private static ArrayList<String[]> zip(String[] l1, String[] l2) {
		ArrayList<String[]> m = new ArrayList<String[]>();
		
		// lcs[i][j] is the longest common subsequence of l1 from i and l2 from j
		int[][] lcs = new int[l1.length + 1][l2.length + 1];
		for(int i = l1.length - 1; i >= 0; i--)
			for(int j = l2.length - 1; j >= 0; j--)
				lcs[i][j] = l1[i].equals(l2[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
		
		// Walk both lists in order; unpaired l1 elements come before unpaired l2 elements
		int i = 0, j = 0;
		while(i < l1.length || j < l2.length) {
			if(i < l1.length && j < l2.length && l1[i].equals(l2[j]))
				match(m, l1[i], i++, j++);
			else if(j == l2.length || (i < l1.length && lcs[i + 1][j] >= lcs[i][j + 1]))
				match(m, l1[i], i++, -1);
			else
				match(m, l2[j], -1, j++);
		}
		
		return m;
	}
	
	// ---- match independent
	// 1. Add all list 1 elements
	// 2. Add all list 2 elements not yet added
	private static ArrayList<String[]> bdi(String[] l1, String[] l2) {
		ArrayList<String[]> m = new ArrayList<String[]>();
		
		// Pairs by position. Each row takes the l1 element and reports i as both indexes, or X past
		// the end of l2.
		for(int i = 0; i < l1.length; i++)
			match(m, l1[i], i, i < l2.length ? i : -1);

		// Add rest from list 2
		for(int i = l1.length; i < l2.length; i++)
			match(m, l2[i], -1, i);
		
		return m;
	}
	
	/**
	 * Each l1 element takes the earliest unmatched equal l2 element, and unmatched l2 entries
	 * follow at the end. Example: l1 {A,B,A}, l2 {A,A,C} gives A 0 0, B 1 X, A 2 1, C X 2.
	 */
	private static ArrayList<String[]> m1(String[] l1, String[] l2) {
		ArrayList<String[]> r = new ArrayList<String[]>();
		
		HashMap<String, ArrayList<Integer>> m2 = new HashMap<String, ArrayList<Integer>>();
		
		// Put L2 elements to map, together with original index
		for(int i = 0; i < l2.length; i++) {
			ArrayList<Integer> list = m2.get(l2[i]);
			
			if(list == null) 
				m2.put(l2[i], list = new ArrayList<Integer>());
			
			list.add(i);
		}
		
		// Try and match list 1 items with list 2
		for(int i = 0; i < l1.length; i++) {
			ArrayList<Integer> list = m2.get(l1[i]);
			
			if(list == null || list.size() == 0)
				match(r, l1[i], i, -1);
			else {
				// Found first!
				int j = list.remove(0);
				
				match(r, l1[i], i, j);
				
				// Marks the entry as used so the final pass skips it. This changes the caller's l2
				// array.
				l2[j] = null;
			}
		}
		
		// Add rest from list 2
		for(int j = 0; j < l2.length; j++)
			if(l2[j] != null)
				match(r, l2[j], -1, j);
		
		return r;
	}
	
	/**
	 * Like m1, but an l2 entry may list alternatives separated by '|', and any of them matches.
	 * Null l2 entries match nothing.
	 */
	private static ArrayList<String[]> m2(String[] l1, String[] l2) {
		ArrayList<String[]> r = new ArrayList<String[]>();
		
		HashMap<String, ArrayList<Integer>> m2 = new HashMap<String, ArrayList<Integer>>();
		ArrayList<Integer> multi = new ArrayList<Integer>();
		
		// Put L2 elements to map, together with original index
		for(int i = 0; i < l2.length; i++) {
			String[] elements = l2[i] == null ? 
					new String[] {} : l2[i].split("\\|");
			
			if(elements.length > 1) multi.add(i);
			
			for(String e : elements) {
				ArrayList<Integer> list = m2.get(e);
				
				if(list == null) 
					m2.put(e, list = new ArrayList<Integer>());
				
				list.add(i);
			}
		}
		
		// Try and match list 1 items with list 2
		for(int i = 0; i < l1.length; i++) {
			ArrayList<Integer> list = m2.get(l1[i]);
			
			if(list == null || list.size() == 0)
				match(r, l1[i], i, -1);
			else {
				// Found first!
				int j = list.remove(0);
				
				// An entry matched through one alternative must leave its other alternatives'
				// lists too, or it could match a second time.
				if(multi.contains(j)) {
					// Clear element from multi's map items!
					for(String e : l2[j].split("\\|")) {
						// Boxing makes this remove(Object), dropping the value j rather than the
						// element at position j.
						m2.get(e).remove(new Integer(j));
					}
				}
				
				match(r, l1[i], i, j);
				
				l2[j] = null;
			}
		}
		
		// Add rest from list 2
		for(int j = 0; j < l2.length; j++)
			if(l2[j] != null)
				match(r, l2[j], -1, j);
		
		return r;
	}
	
	public static void main(String[] args) {
		String[] left = new String[] { "1000", "1100", "1100", "1001", "1002", "1002",
				"1003", "1012", "1004", "1005" };
		String[] right = new String[] { "1100", "1100", "2001", "1002", "1002", "1012",
				"1003", "1004", "1006" };
		
		print(left, right);
	}
	
	private static void print(String[] left, String[] right) {
		ArrayList<String[]> m = merge("Zip", left, right);
		
		for(String[] row : m)
			System.out.println(row[0] + " ---> " + row[1] + " -- " + row[2]);
	}
}
