package mlib;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 *  Lists the files in a directory, optionally leaving out hidden files.
 *  <br><br>
 *  See MFileView.view()  
 *  
 */


public class MFileSystemView
{

	/** Provides File-System-related operations for this platform */
	public static MFileSystemView getFileSystemView()
	{
		return new MFileSystemView();
	}


	/**
	 *  Return the files of the given directory; when useFileHiding is set, the files
	 *  that Java reports as hidden are left out.
	 * 
	 */
	public File[] getFiles(File dir, boolean useFileHiding) {
	    // Entries come back in the order the directory stream yields them, unsorted.
	    ArrayList<File> view = new ArrayList<File>();
	    DirectoryStream<Path> dirStream = null;

	    try
	    {
	        dirStream = Files.newDirectoryStream(dir.toPath());
	        for (Path f1 : dirStream)
	        {
	        	if (useFileHiding)
	        	{
	        		// use java's determination of hidden
	        		File f2=f1.toFile();
	        		if (f2.isHidden())
	        			continue;
	        	}
	            view.add(f1.toFile());
	        }
	    }
	    catch (Exception e)
	    {
	    	// Any error is printed and the entries gathered so far are returned, so an unreadable
	    	// directory gives an empty or partial array, never an exception.
	    	System.err.println(e);
	    }
	    finally
	    {
	    	// If opening the stream failed, dirStream is still null and the resulting exception is
	    	// swallowed here.
	    	try { dirStream.close();} catch (Exception e) {}
	    }

	    return view.toArray(new File[view.size()]);
	}
	
}
