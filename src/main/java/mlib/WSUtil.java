/*
 * Walks a directory tree, reporting counts, to replace one host name with another inside ".config"
 * and ".xml" files, and can also delete ".log" files. util reads the arguments into static fields,
 * and walk then recurses through the tree. Each file goes to reps or delete by its extension, and
 * the static counters feed the closing stats line.
 */
package mlib;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/*------------------------------------------------------------------

	params:
	
		arg-0 : startdir
		arg-1 : old-host-new-host
		arg-2.. : --delete-logs, --verbose	(optional)

-------------------------------------------------------------------*/

public class WSUtil {

/**
 * Stays null unless the second argument splits into exactly two parts, and while it is null reps
 * changes nothing.
 */
private static String iOldHost ;
private static String iNewHost ;
private static boolean iDeleteLogFiles ;
private static boolean iVerbose ;
/**
 * The counters are, in order: directories visited, files seen, files rewritten and files deleted.
 */
private static int iC1, iC2, iC3, iC4 ;
private static FileSystemView iFSV ;

	public static void main (String[] zArgs)
	{
		try
		{
			util (zArgs) ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}
	}

	private static void util (String[] zArgs) throws MException
	{
		System.out.println ("--- Starting WebSphere Util ---") ;
		
		if (zArgs.length == 0)
		{
			System.out.println ("java -cp mlib.jar start-dir old-host-new-host --delete-logs --verbose") ;
			return ;
		}
		
		// process command line args
		
		System.out.println ("\nCommand Line args:") ;

		for (int i = 0 ; i < zArgs.length ; i++)
			System.out.println ("  [" + i + "] " + zArgs[i]) ;
		
		System.out.println ("\nUtil Parameters:") ;
		
		// 0: start-dir
		
		String myStartDir = zArgs[0].trim() ;
		File myStartDirFile = new File (myStartDir) ;
		// A bad start directory is still reported with the other parameters, and the run stops
		// only after they are printed.
		boolean myStartDirStatus = myStartDirFile.exists() && myStartDirFile.isDirectory() ;
		System.out.println ("  Start Dir = " + myStartDir + " " + (myStartDirStatus ? "OK" : "- directory not found")) ;
		
		// 1: old-host-new-host
		
		if (zArgs.length > 1)
		{
			// A host name that itself contains a hyphen splits into more than two parts, so the
			// pair is ignored.
			String[] mySS = zArgs[1].split ("-") ;
			if (mySS.length == 2)
			{
				iOldHost = mySS[0].trim() ;
				System.out.println ("  Old Host = " + iOldHost) ;
				iNewHost = mySS[1].trim() ;
				System.out.println ("  New Host = " + iNewHost) ;
			}
		}
		
		// 2: --delete-logs, --verbose
		
		if (zArgs.length > 2)
		{	
			// Flags are matched exactly and in any order from the third argument onward. Unknown
			// words are ignored.
			for (int i = 2 ; i < zArgs.length ; i++)
			{
				iDeleteLogFiles = iDeleteLogFiles || zArgs[i].equals("--delete-logs") ;
				iVerbose = iVerbose || zArgs[i].equals("--verbose") ;
			}
			System.out.println ("  Delete Logs = " + (iDeleteLogFiles ? "Y" : "N")) ;
			System.out.println ("  Verbose = " + (iVerbose ? "Y" : "N")) ;
		}
		
		System.out.println() ;
		
		if (myStartDirStatus == false) return ;

		// getFiles is called with hiding off, so hidden files and directories are walked too.
		iFSV = FileSystemView.getFileSystemView() ;
		
		walk (myStartDirFile) ;
		
		System.out.println ("\n  Stats: " + iC1 + " directories, " + iC2 + " files, " + iC3 + " reps, " + iC4 + " deletes") ;

		System.out.println ("\n--- end ---") ;
	}
	
	private static void walk (File zParent) throws MException
	{
		iC1++ ;
		if (iVerbose)
			System.out.println ("       " + zParent.getPath()) ;
		for (File file : iFSV.getFiles (zParent, false))
		{
			if (file.isDirectory())
				walk (file) ;
			else
			{	
				iC2++ ;
				String path = file.getPath() ;
				// Configuration files are checked first, so a ".log" file is the only kind that
				// can be deleted.
				if (path.endsWith (".config") || path.endsWith (".xml"))
					reps (file) ;
				else if (iDeleteLogFiles && path.endsWith (".log"))
					delete (file) ;
			}
		}
	}
	
	private static void reps (File zFile) throws MException
	{
		// The content is trimmed before the replacement, so a rewritten file loses its leading and
		// trailing whitespace.
		String myContent = MFile.read (zFile).trim() ;
		// Files without the old host are neither rewritten nor counted.
		if (iOldHost == null || myContent.contains (iOldHost) == false) return ;
		iC3++ ;
		// Every occurrence of the old host is replaced, including one inside a longer word.
		myContent = myContent.replace (iOldHost, iNewHost) ;
		MFile.write (zFile.getPath(), myContent) ;
		System.out.println (MString.lPad (iC3+"", 6) + " " + zFile.getName() + " [updated]") ;
	}
	
	private static void delete (File zFile)
	{
		// The delete is counted and reported even if File.delete returns false.
		iC4++ ;
		zFile.delete() ;
		System.out.println (MString.lPad (iC4+"", 6) + " " + zFile.getName() + " [deleted]") ;
	}
	
}
