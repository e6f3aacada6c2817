package mlib;

// write to tab/ colum separated file given a matrix of values

public class MTabWriter {
	public static void write(String fileSpec, String[][] m) throws MException {
		MFile mf = new MFile(fileSpec);
		String s = MMatrix.print(m, 0);
		// The text is only staged here; nothing is written until save.
		mf.print(s);
		mf.save();
	}
}
