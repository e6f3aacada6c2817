package mlib;

import java.util.ArrayList;

// note: read tab delim files or fixed column w files

public class MTabReader {
	private MString iData;

	// --- static methods

	public static ArrayList<String> getLines(String fileSpec) throws MException {
		return new MTabReader(fileSpec).getLines();
	}

	public static ArrayList<String[]> getParsedLines(String fileSpec) throws MException {
		return new MTabReader(fileSpec).getParsedLines();
	}

	public static String[][] getMatrix(String fileSpec) throws MException {
		ArrayList<String[]> lines = new MTabReader(fileSpec).getParsedLines();
		int x = lines.size();
		int y = 0;
		for (int i = 0; i < x; i++) {
			// Rows are padded to the longest one. Rows of 3 and 5 cells give a 2x5 matrix whose
			// first row holds null in cells 3 and 4.
			y = Math.max(y, lines.get(i).length); // find longest line
		}
		String[][] matrix = new String[x][y];
		for (int i = 0; i < x; i++) {
			for (int j = 0; j < lines.get(i).length; j++) {
				matrix[i][j] = lines.get(i)[j];
			}
		}
		return matrix;
	}

	// --- constructors

	public MTabReader(MString ms) {
		iData = ms;
	}

	public MTabReader(String fileSpec) throws MException {
		iData = new MString(readFile(fileSpec));
	}

	private String readFile(String fileSpec) throws MException {
		// Leading and trailing blank lines are dropped; a leading tab is an empty first cell.
		return new MFile(fileSpec).contents(null, false).replaceAll("^\\s*\n|\\s+$", "");
	}

	// --- general methods

	public boolean hasData() {
		if (iData != null) {
			return true;
		}
		return false;
	}

	public MString getData() {
		return iData;
	}

	// --- get lines (read & store rows)

	public ArrayList<String> getLines() throws MException {
		return lines();
	}

	public ArrayList<String[]> getParsedLines() throws MException {
		return parseLines();
	}

	public ArrayList<String[]> getColumnizedLines(int[] ws) throws MException {
		return columnizedLines(ws);
	}

	private ArrayList<String> lines() throws MException {
		if (!hasData()) {
			return null;
		}
		ArrayList<String> lines = new ArrayList<String>();
		// Each pass consumes iData, so a reader yields its lines only once; later calls get an
		// empty list.
		while (!iData.isEmpty()) {
			String line = MStringReader.nextLine(iData).trim(); // delete leading & trailing
																// whitespace
			lines.add(line);
		}
		return lines;
	}

	private ArrayList<String[]> parseLines() throws MException {
		if (!hasData()) {
			return null;
		}
		ArrayList<String[]> lines = new ArrayList<String[]>();
		while (!iData.isEmpty()) {
			String line = MStringReader.nextLine(iData).replaceAll("^ +|\\s+$", ""); // delete leading
																// spaces & trailing whitespace; a leading tab is an empty cell
			String[] cols = line.split("\t");
			lines.add(cols);
		}
		return lines;
	}

	private ArrayList<String[]> columnizedLines(int[] ws) throws MException {
		if (!hasData()) {
			return null;
		}
		ArrayList<String[]> lines = new ArrayList<String[]>();
		while (!iData.isEmpty()) {
			// The line is not trimmed here, so fixed column positions are kept.
			String line = MStringReader.nextLine(iData);
			StringBuilder sb = new StringBuilder(line);
			int pos = 0;// re-format line to be tab delim, then split
			for (int width : ws) {
				// Each width is followed by one separator character that is overwritten with a
				// tab; ws {3,2} sets positions 3 and 6. The line must be at least the sum of
				// (width+1), or setCharAt throws.
				pos = pos + width + 1;
				sb.setCharAt(pos - 1, '\t');
			}
			String[] cols = sb.toString().split("\t");
			lines.add(cols);
		}
		return lines;
	}
}
