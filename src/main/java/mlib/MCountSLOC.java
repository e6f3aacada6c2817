package mlib;

import java.io.File;

public class MCountSLOC
{
	// ===== Main Entry
	static public void main(String[] pArg) {
		new MCountSLOC("C:\\mdk\\darkstar\\src;C:\\mdk\\m23\\src;C:\\mdk\\mlib\\src;C:\\mdk\\v7\\src;C:\\mdk\\v8\\src;C:\\mdk\\viper\\src;C:\\mdk\\xf\\src;C:\\mdk\\xfcb\\src;") ;
	}

	// ===== Properties =========================================================================== 
	private int iLines ;
	
	// ===== MCountSLOC(String)
	public MCountSLOC(String pPathList) {
		try {
			// split drops trailing empty strings, so the trailing ';' adds no extra path.
			String[] s = pPathList.split(";") ;
			for (String p : s)
				sloc(p) ;
		} catch(Exception e) {
			// One failing path stops all the paths after it.
			System.out.println(e) ;
		}
	}


	// ===== sloc(String)
	public void sloc(String pPath)
	throws MException {
		// Don't crash if this is causing problems
		File file[] = MFileView.view(pPath) ;
		if (file == null)
			return ;

		// Loop through all the files in the directory
		for (File f : file) {

			// If it is a source file, count its lines
			if (!f.isDirectory()) {
				String filespec = f.getAbsolutePath() ;
				// The extension test ignores case. Every other file type is skipped.
				if ( (filespec.toLowerCase().endsWith(".java")) || (filespec.toLowerCase().endsWith(".xml")) ) {
					MFile sf = new MFile(filespec) ;
					String s = sf.contents(null,false) ;
					// Trailing empty lines are not counted because split drops trailing empty
					// strings.
					String[] list = s.split("\n") ;
					iLines += list.length ;
					// Prints the running total across all paths, then this file's own count.
					System.out.println(MString.lPad(""+iLines,10)+MString.lPad(""+list.length,6)+" -- "+filespec) ;
				}
				
			// Otherwise, recurr into the subdir
			} else {
				sloc(f.getAbsolutePath()) ;
			}
		}
	}

}
