/*
 * Static helpers for rectangular String matrices: load via MTabReader, render as text, transpose,
 * and reverse row order. Width is read from row 0, so the matrix must be non-empty and every row
 * at least that long.
 */
package mlib;

public class MMatrix {
	public static String[][] load(String fileSpec) throws MException {
		return MTabReader.getMatrix(fileSpec);
	}
	
	public static String print(String[][] m, int padding) {
		int length = m.length;
		int width = m[0].length;

		// Print matrix
		String s = "";

		for(int i = 0; i < length; i++) {
			for(int j = 0; j < width; j++) {
				// Padding 0 gives tab separated cells; otherwise each cell goes through
				// MString.lPad with that padding and no separator.
				if(padding == 0)
					s += (j == 0 ? "" : "\t") + m[i][j] + (j == width - 1 ? "\n" : "");
				else
					s += MString.lPad(m[i][j], padding) + (j == width - 1 ? "\n" : "");
			}
		}

		return s;
	}
	
	public static String[][] flipTLBR(String[][] m) {
		int length = m.length;
		int width = m[0].length;
		
		// Transpose: cell (i, j) moves to (j, i), so a 2 x 3 matrix becomes 3 x 2.
		String[][] r = new String[width][length];
		
		for(int i = 0; i < length; i++)
			for(int j = 0; j < width; j++)
				r[j][i] = m[i][j];
		
		return r;
	}
	
	// Flip the lines of a matrix: TB/BT
	public static String[][] flipLines(String[][] m, boolean hasHeader) {
		int length = m.length;
		int width = m[0].length;
		
		String[][] r = new String[length][width];
		
		for(int i = 0; i < length; i++)
			for(int j = 0; j < width; j++) {
				// With a header, row 0 stays and row i moves to length - i (length 4: rows 1, 2, 3
				// become 3, 2, 1); without one, row i moves to length - 1 - i.
				if(hasHeader && i == 0)
					r[i][j] = m[i][j];
				else if(hasHeader)
					r[length - i][j] = m[i][j];
				else
					r[length - 1 - i][j] = m[i][j];
			}		
	
		return r;
	}
}
